/*
 * Describes an app user as mutable fields that can be turned into JSON with Gson or passed between
 * Android components as a Parcelable. The parcel constructor reads fields in exactly the order
 * writeToParcel writes them, and the CREATOR companion rebuilds instances through that
 * constructor.
 */
package com.nordedex.curio.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

class User() : Parcelable {
    var id:String? = null
    var email:String? = null
    var name:String? = null
    var cpf:String? = null
    var sex:String? = null
    var birthDate:Long = 0
    var points:Int = 0
    var pushToken:String? = null
    var imageURL:String? = null
    var phone:String? = null
    var verified = false
    var isPremium = false

    /**
     * Must read the same types in the same order as writeToParcel; any mismatch shifts every later
     * field.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        email = parcel.readString()
        name = parcel.readString()
        cpf = parcel.readString()
        sex = parcel.readString()
        birthDate = parcel.readLong()
        points = parcel.readInt()
        pushToken = parcel.readString()
        imageURL = parcel.readString()
        phone = parcel.readString()
        // Booleans travel as one byte, 1 or 0, so any nonzero byte reads back as true.
        verified = parcel.readByte() != 0.toByte()
        isPremium = parcel.readByte() != 0.toByte()
    }

    fun toJson(): String{
        // Builds a new Gson on each call; by Gson's default, null fields are left out of the
        // output.
        return Gson().toJson(this)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(email)
        parcel.writeString(name)
        parcel.writeString(cpf)
        parcel.writeString(sex)
        parcel.writeLong(birthDate)
        parcel.writeInt(points)
        parcel.writeString(pushToken)
        parcel.writeString(imageURL)
        parcel.writeString(phone)
        parcel.writeByte(if (verified) 1 else 0)
        parcel.writeByte(if (isPremium) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the Android framework finds it when unparceling User values.
     */
    companion object CREATOR : Parcelable.Creator<User> {
        override fun createFromParcel(parcel: Parcel): User {
            return User(parcel)
        }

        override fun newArray(size: Int): Array<User?> {
            return arrayOfNulls(size)
        }
    }
}
