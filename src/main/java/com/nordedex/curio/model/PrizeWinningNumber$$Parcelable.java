/*
 * Writes a PrizeWinningNumber to an Android Parcel and rebuilds it through a static write and read
 * that track instances in a Parceler IdentityCollection. An instance met twice in one pass is
 * written in full only once. CREATOR and writeToParcel each start a new collection, and the
 * wrapped object is kept for getParcel.
 */
package com.nordedex.curio.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class PrizeWinningNumber$$Parcelable
    implements Parcelable, ParcelWrapper<PrizeWinningNumber>
{

  private PrizeWinningNumber prizeWinningNumber$$0;
  public static final Parcelable.Creator<PrizeWinningNumber$$Parcelable> CREATOR = new Creator<PrizeWinningNumber$$Parcelable>() {


    @Override
    public PrizeWinningNumber$$Parcelable createFromParcel(Parcel parcel) {
      return new PrizeWinningNumber$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override
    public PrizeWinningNumber$$Parcelable[] newArray(int size) {
      return new PrizeWinningNumber$$Parcelable[size] ;
    }

  };

  public PrizeWinningNumber$$Parcelable(PrizeWinningNumber prizeWinningNumber) {
    prizeWinningNumber$$0 = prizeWinningNumber;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    write(prizeWinningNumber$$0, parcel, flags, new IdentityCollection());
  }

  /**
   * After the identity key, the thirteen fields go out in a fixed order that read repeats exactly:
   * four dates as longs, two flags as 1 or 0 ints, VoucherNumber as a string and six ints.
   * Reordering one side alone shifts every later field.
   */
  public static void write(PrizeWinningNumber prizeWinningNumber, Parcel parcel, int flags, IdentityCollection identityCollection) {
    int identity = identityCollection.getKey(prizeWinningNumber);
    // Only the key is written for an instance seen earlier in this pass.
    if (identity != -1) {
       parcel.writeInt(identity);
    } else {
      parcel.writeInt(identityCollection.put(prizeWinningNumber));
      parcel.writeLong(prizeWinningNumber.UsedDate);
      parcel.writeInt(prizeWinningNumber.BPrizeID);
      parcel.writeInt(prizeWinningNumber.FallbackPointsWon);
      parcel.writeLong(prizeWinningNumber.ExpireDate);
      parcel.writeInt(prizeWinningNumber.UsedByUserID);
      parcel.writeString(prizeWinningNumber.VoucherNumber);
      parcel.writeInt(prizeWinningNumber.PrizeWinningNumbersID);
      parcel.writeInt(((prizeWinningNumber.IsWinning)?1:0));
      parcel.writeInt(prizeWinningNumber.Number);
      parcel.writeInt(((prizeWinningNumber.Used)?1:0));
      parcel.writeInt(prizeWinningNumber.PrizeID);
      parcel.writeLong(prizeWinningNumber.VoucherValidationDate);
      parcel.writeLong(prizeWinningNumber.CreatedOn);
    }
  }

  @Override
  public int describeContents() {
    return  0;
  }

  @Override
  public PrizeWinningNumber getParcel() {
    return prizeWinningNumber$$0;
  }


  /**
   * A key already in the collection returns the existing instance, unless the key is only
   * reserved, which marks a loop back to an object still being built and throws
   * ParcelerRuntimeException. A new key gets a fresh instance that is registered before its fields
   * are read, and each boolean is true only when its int is 1.
   */
  public static PrizeWinningNumber read(Parcel parcel, IdentityCollection identityCollection) {
    int identity = parcel.readInt();
    if (identityCollection.containsKey(identity)) {
        if (identityCollection.isReserved(identity)) {
            throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        }
        return (PrizeWinningNumber) identityCollection.get(identity);
    } else {
        int key = identityCollection.reserve();
        PrizeWinningNumber prizeWinningNumber = new PrizeWinningNumber();
        identityCollection.put(key, prizeWinningNumber);
        prizeWinningNumber.UsedDate = parcel.readLong();
        prizeWinningNumber.BPrizeID = parcel.readInt();
        prizeWinningNumber.FallbackPointsWon = parcel.readInt();
        prizeWinningNumber.ExpireDate = parcel.readLong();
        prizeWinningNumber.UsedByUserID = parcel.readInt();
        prizeWinningNumber.VoucherNumber = parcel.readString();
        prizeWinningNumber.PrizeWinningNumbersID = parcel.readInt();
        prizeWinningNumber.IsWinning = parcel.readInt()==1;
        prizeWinningNumber.Number = parcel.readInt();
        prizeWinningNumber.Used = parcel.readInt()==1;
        prizeWinningNumber.PrizeID = parcel.readInt();
        prizeWinningNumber.VoucherValidationDate = parcel.readLong();
        prizeWinningNumber.CreatedOn = parcel.readLong();
        // Mapping the parcel's key to the finished object lets later references resolve to it.
        identityCollection.put(identity, prizeWinningNumber);
        return prizeWinningNumber;
    }
  }

}
