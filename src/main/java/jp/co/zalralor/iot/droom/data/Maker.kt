/*
 * Groups a maker name with its devices, read from the JSON "maker" and "device" keys. It parcels
 * the whole list by handing each element to Device's own Parcelable code.
 */
package jp.co.zalralor.iot.droom.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class Maker(@SerializedName("maker") val maker: String,
            @SerializedName("device") val devices: List<Device>?) : Parcelable {
    /**
     * createTypedArrayList reads back what writeTypedList wrote, element by element through
     * Device.CREATOR. A list written as null comes back null, and a null maker name becomes an
     * empty string.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.createTypedArrayList(Device.CREATOR)) {
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Maker) return false

        if (maker != other.maker) return false
        // List equality relies on Device.equals, so both the order and every device field matter.
        if (devices != other.devices) return false

        return true
    }

    override fun hashCode(): Int {
        var result = maker.hashCode()
        result = 31 * result + (devices?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Maker(maker=$maker, devices=$devices)"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(maker)
        parcel.writeTypedList(devices)
    }

    companion object CREATOR : Parcelable.Creator<Maker> {
        override fun createFromParcel(parcel: Parcel): Maker {
            return Maker(parcel)
        }

        override fun newArray(size: Int): Array<Maker?> {
            return arrayOfNulls(size)
        }
    }
}
