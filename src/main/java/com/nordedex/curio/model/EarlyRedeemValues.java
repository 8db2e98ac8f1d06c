/*
 * Parcelable pair of EarlyRedeemValue lists, premium and base.
 */
package com.nordedex.curio.model;

import java.util.List;

import org.parceler.Parcel;

@Parcel
public class EarlyRedeemValues {
    public List<EarlyRedeemValue> premium;
    public List<EarlyRedeemValue> base;
}
