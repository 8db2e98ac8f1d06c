/*
 * Writes an EarlyRedeemValues and both its lists to an Android Parcel and rebuilds it. Each list
 * element is passed to EarlyRedeemValue$$Parcelable with the same IdentityCollection.
 * Product$$Parcelable calls the static write and read the same way for its earlyRedeemValues
 * field, while CREATOR and writeToParcel start a fresh collection. Each list is framed by a count,
 * so premium is fully written or read before base.
 */
package com.nordedex.curio.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class EarlyRedeemValues$$Parcelable
    implements Parcelable, ParcelWrapper<EarlyRedeemValues>
{

  private EarlyRedeemValues earlyRedeemValues$$0;
  public static final Parcelable.Creator<EarlyRedeemValues$$Parcelable> CREATOR = new Creator<EarlyRedeemValues$$Parcelable>() {


    @Override
    public EarlyRedeemValues$$Parcelable createFromParcel(Parcel parcel) {
      return new EarlyRedeemValues$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override
    public EarlyRedeemValues$$Parcelable[] newArray(int size) {
      return new EarlyRedeemValues$$Parcelable[size] ;
    }

  };

  public EarlyRedeemValues$$Parcelable(EarlyRedeemValues earlyRedeemValues) {
    earlyRedeemValues$$0 = earlyRedeemValues;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    write(earlyRedeemValues$$0, parcel, flags, new IdentityCollection());
  }

  /**
   * Each list is stored as -1 when null, otherwise as its size followed by its elements. For
   * example, premium null and base of two new values writes key, -1, 2, then key, price and points
   * for each value. A value that appears in both lists is written in full once and afterwards as
   * its key.
   */
  public static void write(EarlyRedeemValues earlyRedeemValues, Parcel parcel, int flags, IdentityCollection identityCollection) {
    int identity = identityCollection.getKey(earlyRedeemValues);
    if (identity != -1) {
       parcel.writeInt(identity);
    } else {
      parcel.writeInt(identityCollection.put(earlyRedeemValues));
      if (earlyRedeemValues.premium == null) {
        parcel.writeInt(-1);
      } else {
        parcel.writeInt(earlyRedeemValues.premium.size());
        for ( EarlyRedeemValue earlyRedeemValue : earlyRedeemValues.premium) {
          EarlyRedeemValue$$Parcelable.write(earlyRedeemValue, parcel, flags, identityCollection);
        }
      }
      if (earlyRedeemValues.base == null) {
        parcel.writeInt(-1);
      } else {
        parcel.writeInt(earlyRedeemValues.base.size());
        for ( EarlyRedeemValue earlyRedeemValue : earlyRedeemValues.base) {
          EarlyRedeemValue$$Parcelable.write(earlyRedeemValue, parcel, flags, identityCollection);
        }
      }
    }
  }

  @Override
  public int describeContents() {
    return  0;
  }

  @Override
  public EarlyRedeemValues getParcel() {
    return earlyRedeemValues$$0;
  }


  /**
   * Any negative count reads back as null, so null and empty lists stay distinct: a count of 0
   * yields an empty ArrayList. A non-negative count also presizes the list.
   */
  public static EarlyRedeemValues read(Parcel parcel, IdentityCollection identityCollection) {
    int identity = parcel.readInt();
    if (identityCollection.containsKey(identity)) {
        if (identityCollection.isReserved(identity)) {
            throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        }
        return (EarlyRedeemValues) identityCollection.get(identity);
    } else {
        // The object is registered under a reserved key before its lists are read, and those lists
        // are read with the same collection.
        int key = identityCollection.reserve();
        EarlyRedeemValues earlyRedeemValues = new EarlyRedeemValues();
        identityCollection.put(key, earlyRedeemValues);
        List<EarlyRedeemValue> premiumList;
        int premiumSize = parcel.readInt();
        if (premiumSize < 0) {
          premiumList = null;
        } else {
          premiumList = new ArrayList<com.nordedex.curio.model.EarlyRedeemValue>(premiumSize);
          for (int i = 0; i < premiumSize; i++) {
            EarlyRedeemValue earlyRedeemValue;
            earlyRedeemValue = (EarlyRedeemValue) EarlyRedeemValue$$Parcelable.read(parcel, identityCollection);
            premiumList.add(earlyRedeemValue);
          }
        }
        earlyRedeemValues.premium = premiumList;
        List<EarlyRedeemValue> baseList;
        int baseSize = parcel.readInt();
        if (baseSize < 0) {
          baseList = null;
        } else {
          baseList = new ArrayList<com.nordedex.curio.model.EarlyRedeemValue>(baseSize);
          for (int i = 0; i < baseSize; i++) {
            EarlyRedeemValue earlyRedeemValue;
            earlyRedeemValue = (EarlyRedeemValue) EarlyRedeemValue$$Parcelable.read(parcel, identityCollection);
            baseList.add(earlyRedeemValue);
          }
        }
        earlyRedeemValues.base = baseList;
        // Mapping the key read from the parcel to the finished object lets later references to it
        // resolve to this instance.
        identityCollection.put(identity, earlyRedeemValues);
        return earlyRedeemValues;
    }
  }

}
