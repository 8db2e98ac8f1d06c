/*
 * Writes a Product to an Android Parcel and rebuilds it, including its nested EarlyRedeemValues,
 * which goes through that type's own static write and read with the same IdentityCollection.
 * CREATOR and writeToParcel start a fresh collection, while the static methods let a whole object
 * graph share one. The wrapped Product is kept for getParcel.
 */
package com.nordedex.curio.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Product$$Parcelable
    implements Parcelable, ParcelWrapper<Product>
{

  private Product product$$0;
  public static final Parcelable.Creator<Product$$Parcelable> CREATOR = new Creator<Product$$Parcelable>() {


    @Override
    public Product$$Parcelable createFromParcel(Parcel parcel) {
      return new Product$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override
    public Product$$Parcelable[] newArray(int size) {
      return new Product$$Parcelable[size] ;
    }

  };

  public Product$$Parcelable(Product product) {
    product$$0 = product;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    write(product$$0, parcel, flags, new IdentityCollection());
  }

  /**
   * Fields follow the identity key in a fixed order that read mirrors, with the nested
   * EarlyRedeemValues written in place between voucherExpiresOn and id.
   */
  public static void write(Product product, Parcel parcel, int flags, IdentityCollection identityCollection) {
    int identity = identityCollection.getKey(product);
    if (identity != -1) {
       parcel.writeInt(identity);
    } else {
      parcel.writeInt(identityCollection.put(product));
      // A nullable Long is written as -1 when null, otherwise as 1 followed by the value. For
      // example, a voucherValidatedOn of 5 writes 1 then 5, and null writes only -1.
      if (product.voucherValidatedOn == null) {
        parcel.writeInt(-1);
      } else {
        parcel.writeInt(1);
        parcel.writeLong(product.voucherValidatedOn.longValue());
      }
      parcel.writeString(product.voucher);
      parcel.writeInt(product.pointsPremium);
      parcel.writeString(product.description);
      parcel.writeInt(product.type);
      parcel.writeInt(((product.soon)?1:0));
      // The Date goes through writeSerializable, which also accepts null and reads it back as
      // null.
      parcel.writeSerializable(product.createdOnDate);
      parcel.writeInt(product.points);
      parcel.writeInt(product.spentPoints);
      parcel.writeString(product.imageURL);
      parcel.writeString(product.name);
      if (product.voucherExpiresOn == null) {
        parcel.writeInt(-1);
      } else {
        parcel.writeInt(1);
        parcel.writeLong(product.voucherExpiresOn.longValue());
      }
      EarlyRedeemValues$$Parcelable.write(product.earlyRedeemValues, parcel, flags, identityCollection);
      parcel.writeString(product.id);
      parcel.writeInt(((product.earlyRedeem)?1:0));
      parcel.writeInt(((product.premiumOnly)?1:0));
      parcel.writeInt(((product.refund)?1:0));
    }
  }

  @Override
  public int describeContents() {
    return  0;
  }

  @Override
  public Product getParcel() {
    return product$$0;
  }


  public static Product read(Parcel parcel, IdentityCollection identityCollection) {
    int identity = parcel.readInt();
    if (identityCollection.containsKey(identity)) {
        if (identityCollection.isReserved(identity)) {
            throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        }
        return (Product) identityCollection.get(identity);
    } else {
        int key = identityCollection.reserve();
        Product product = new Product();
        identityCollection.put(key, product);
        // The marker int is read before the long, and any negative marker means null. The long is
        // read only when the marker is non-negative.
        product.voucherValidatedOn = parcel.readInt() < 0 ? null :  parcel.readLong();
        product.voucher = parcel.readString();
        product.pointsPremium = parcel.readInt();
        product.description = parcel.readString();
        product.type = parcel.readInt();
        product.soon = parcel.readInt()==1;
        product.createdOnDate = (Date) parcel.readSerializable();
        product.points = parcel.readInt();
        product.spentPoints = parcel.readInt();
        product.imageURL = parcel.readString();
        product.name = parcel.readString();
        product.voucherExpiresOn = parcel.readInt() < 0 ? null :  parcel.readLong();
        // The nested object is resolved against the same collection, so an EarlyRedeemValues
        // instance already met in this pass comes back as the same object.
        product.earlyRedeemValues = EarlyRedeemValues$$Parcelable.read(parcel, identityCollection);
        product.id = parcel.readString();
        product.earlyRedeem = parcel.readInt()==1;
        product.premiumOnly = parcel.readInt()==1;
        product.refund = parcel.readInt()==1;
        identityCollection.put(identity, product);
        return product;
    }
  }

}
