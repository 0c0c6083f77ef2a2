/*
 * Pairs a device name with its serial, read from the JSON "name" and "serial" keys, and passes the
 * pair between Android components as a Parcelable.
 */
package jp.co.zalralor.iot.droom.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class DeviceSerial(@SerializedName("name") val deviceName: String,
                   @SerializedName("serial") val serial: String) : Parcelable {
    /**
     * Reads the two strings back in the order that writeToParcel writes them. A null read becomes
     * an empty string, because both properties are non-null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString() ?: ""
    ) {
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(deviceName)
        parcel.writeString(serial)
    }

    companion object CREATOR : Parcelable.Creator<DeviceSerial> {
        override fun createFromParcel(parcel: Parcel): DeviceSerial {
            return DeviceSerial(parcel)
        }

        override fun newArray(size: Int): Array<DeviceSerial?> {
            return arrayOfNulls(size)
        }
    }
}
