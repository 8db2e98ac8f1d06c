/*
 * Parcelable product record with points, flags, a creation date and an EarlyRedeemValues. The
 * voucher timestamps are boxed Long so they can be null, which the parcel code writes as a -1
 * marker.
 */
package com.nordedex.curio.model;

import java.util.Date;

import org.parceler.Parcel;

@Parcel
public class Product {
    public String id;
    public String voucher;
    public String name;
    public String description;
    public String imageURL;
    public int pointsPremium;
    public int points;
    public boolean premiumOnly;
    public boolean soon;
    public int type;
    public Date createdOnDate;
    public boolean earlyRedeem;
    public EarlyRedeemValues earlyRedeemValues;
    public boolean refund;

    public int spentPoints;

    public Long voucherValidatedOn;
    public Long voucherExpiresOn;
}
