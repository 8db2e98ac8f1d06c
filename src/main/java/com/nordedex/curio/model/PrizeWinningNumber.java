/*
 * Parcelable record of one prize number: ids, voucher, winning and used flags, fallback points and
 * dates held as longs.
 */
package com.nordedex.curio.model;

import org.parceler.Parcel;

@Parcel
public class PrizeWinningNumber {

    public int PrizeWinningNumbersID;
    public int PrizeID;
    public int BPrizeID;
    public String VoucherNumber;
    public int Number;
    public long CreatedOn;
    public boolean IsWinning;
    public boolean Used;
    public long UsedDate;
    public int FallbackPointsWon;
    public int UsedByUserID;
    public long ExpireDate;
    public long VoucherValidationDate;
}
