/*
 * Writes an EarlyRedeemValue's price and points to an Android Parcel and rebuilds it through a
 * static read and write that share a Parceler IdentityCollection. EarlyRedeemValues$$Parcelable
 * calls them for each list element with its own collection. A value repeated across its lists is
 * therefore written once and read back as one instance.
 */
package com.nordedex.curio.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class EarlyRedeemValue$$Parcelable
    implements Parcelable, ParcelWrapper<EarlyRedeemValue>
{

  private EarlyRedeemValue earlyRedeemValue$$0;
  public static final Parcelable.Creator<EarlyRedeemValue$$Parcelable> CREATOR = new Creator<EarlyRedeemValue$$Parcelable>() {


    @Override
    public EarlyRedeemValue$$Parcelable createFromParcel(Parcel parcel) {
      return new EarlyRedeemValue$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override
    public EarlyRedeemValue$$Parcelable[] newArray(int size) {
      return new EarlyRedeemValue$$Parcelable[size] ;
    }

  };

  public EarlyRedeemValue$$Parcelable(EarlyRedeemValue earlyRedeemValue) {
    earlyRedeemValue$$0 = earlyRedeemValue;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    write(earlyRedeemValue$$0, parcel, flags, new IdentityCollection());
  }

  /**
   * Writes the identity key, then price and points only if this instance is new to the collection.
   * For example, a new value with price 10 and points 50 writes key, 10, 50, while a repeat writes
   * just its key.
   */
  public static void write(EarlyRedeemValue earlyRedeemValue, Parcel parcel, int flags, IdentityCollection identityCollection) {
    int identity = identityCollection.getKey(earlyRedeemValue);
    if (identity != -1) {
       parcel.writeInt(identity);
    } else {
      parcel.writeInt(identityCollection.put(earlyRedeemValue));
      parcel.writeInt(earlyRedeemValue.price);
      parcel.writeInt(earlyRedeemValue.points);
    }
  }

  @Override
  public int describeContents() {
    return  0;
  }

  @Override
  public EarlyRedeemValue getParcel() {
    return earlyRedeemValue$$0;
  }


  /**
   * The reserved key is filled before the fields are read. The key read from the parcel is then
   * mapped to the finished object, so later repeats resolve to it.
   */
  public static EarlyRedeemValue read(Parcel parcel, IdentityCollection identityCollection) {
    int identity = parcel.readInt();
    if (identityCollection.containsKey(identity)) {
        if (identityCollection.isReserved(identity)) {
            throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        }
        return (EarlyRedeemValue) identityCollection.get(identity);
    } else {
        int key = identityCollection.reserve();
        EarlyRedeemValue earlyRedeemValue = new EarlyRedeemValue();
        identityCollection.put(key, earlyRedeemValue);
        earlyRedeemValue.price = parcel.readInt();
        earlyRedeemValue.points = parcel.readInt();
        identityCollection.put(identity, earlyRedeemValue);
        return earlyRedeemValue;
    }
  }

}
