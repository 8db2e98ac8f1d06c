/*
 * Writes an AdContent to an Android Parcel and rebuilds it, using Parceler's IdentityCollection so
 * each instance is written in full only once per pass. CREATOR and writeToParcel each start a
 * fresh collection and delegate to the static read and write, which other wrappers can call with a
 * shared collection. The wrapped object is kept for getParcel.
 */
package com.nordedex.curio.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class AdContent$$Parcelable
    implements Parcelable, ParcelWrapper<AdContent>
{

  private AdContent adContent$$0;
  public static final Parcelable.Creator<AdContent$$Parcelable> CREATOR = new Creator<AdContent$$Parcelable>() {


    @Override
    public AdContent$$Parcelable createFromParcel(Parcel parcel) {
      return new AdContent$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override
    public AdContent$$Parcelable[] newArray(int size) {
      return new AdContent$$Parcelable[size] ;
    }

  };

  public AdContent$$Parcelable(AdContent adContent) {
    adContent$$0 = adContent;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    write(adContent$$0, parcel, flags, new IdentityCollection());
  }

  /**
   * Writes the instance's identity key first. An instance already in the collection is written as
   * that key alone; otherwise all twelve fields follow, booleans as 1 or 0, in an order that read
   * must match exactly.
   */
  public static void write(AdContent adContent, Parcel parcel, int flags, IdentityCollection identityCollection) {
    int identity = identityCollection.getKey(adContent);
    if (identity != -1) {
       parcel.writeInt(identity);
    } else {
      parcel.writeInt(identityCollection.put(adContent));
      parcel.writeInt(adContent.contentIndex);
      parcel.writeInt(adContent.maxFrequency);
      parcel.writeString(adContent.campaignId);
      parcel.writeString(adContent.sex);
      parcel.writeInt(((adContent.viewed)?1:0));
      parcel.writeString(adContent.name);
      parcel.writeInt(adContent.index);
      parcel.writeInt(adContent.type);
      parcel.writeString(adContent.url);
      parcel.writeInt(adContent.points);
      parcel.writeInt(((adContent.ValidTime)?1:0));
      parcel.writeInt(adContent.frequency);
    }
  }

  @Override
  public int describeContents() {
    return  0;
  }

  @Override
  public AdContent getParcel() {
    return adContent$$0;
  }


  /**
   * Reads the leading key. A key seen earlier returns the instance already built, but a key that
   * is only reserved means an object refers back to itself mid-build, which throws. Otherwise
   * fields are read in write's order, and a boolean is true only when its int is 1.
   */
  public static AdContent read(Parcel parcel, IdentityCollection identityCollection) {
    int identity = parcel.readInt();
    if (identityCollection.containsKey(identity)) {
        if (identityCollection.isReserved(identity)) {
            throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        }
        return (AdContent) identityCollection.get(identity);
    } else {
        int key = identityCollection.reserve();
        AdContent adContent = new AdContent();
        identityCollection.put(key, adContent);
        adContent.contentIndex = parcel.readInt();
        adContent.maxFrequency = parcel.readInt();
        adContent.campaignId = parcel.readString();
        adContent.sex = parcel.readString();
        adContent.viewed = parcel.readInt()==1;
        adContent.name = parcel.readString();
        adContent.index = parcel.readInt();
        adContent.type = parcel.readInt();
        adContent.url = parcel.readString();
        adContent.points = parcel.readInt();
        adContent.ValidTime = parcel.readInt()==1;
        adContent.frequency = parcel.readInt();
        identityCollection.put(identity, adContent);
        return adContent;
    }
  }

}
