/*
 * Parcelable pair of ints: a price and a points value.
 */
package com.nordedex.curio.model;

import org.parceler.Parcel;

@Parcel
public class EarlyRedeemValue {
    public int price;
    public int points;
}
