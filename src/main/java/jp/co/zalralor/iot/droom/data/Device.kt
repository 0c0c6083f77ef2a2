/*
 * Describes one device read from JSON and lets it pass between Android components as a Parcelable.
 * The parcel constructor reads the five fields in the same order that writeToParcel writes them,
 * and CREATOR hands that constructor to the framework. Equality and hash cover all five fields, so
 * devices compare by value inside lists such as the one Maker holds.
 */
package jp.co.zalralor.iot.droom.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class Device(@SerializedName("device_id") val deviceId: String,
             @SerializedName("label") val label: String?,
             @SerializedName("home_electronic_id") val homeElectronicId: Int,
             @SerializedName("type") val type: String?,
             @SerializedName("sequence_number") val sequenceNumber: Int) : Parcelable {
    /**
     * Each read must mirror writeToParcel field by field. A null device id becomes an empty
     * string, because deviceId is non-null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readInt()) {
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Device) return false

        if (deviceId != other.deviceId) return false
        if (label != other.label) return false
        if (homeElectronicId != other.homeElectronicId) return false
        if (type != other.type) return false
        if (sequenceNumber != other.sequenceNumber) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses the usual 31-multiplier hash, where a null label or type adds 0. For example, with
        // both null the result is (31*31*h + homeElectronicId)*31*31 + sequenceNumber, where h is
        // the device id hash.
        var result = deviceId.hashCode()
        result = 31 * result + (label?.hashCode() ?: 0)
        result = 31 * result + homeElectronicId
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + sequenceNumber
        return result
    }

    override fun toString(): String {
        return "Device(deviceId=$deviceId, label=$label, homeElectronicId=$homeElectronicId, type=$type, sequenceNumber=$sequenceNumber)"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(deviceId)
        parcel.writeString(label)
        parcel.writeInt(homeElectronicId)
        parcel.writeString(type)
        parcel.writeInt(sequenceNumber)
    }

    companion object CREATOR : Parcelable.Creator<Device> {
        override fun createFromParcel(parcel: Parcel): Device {
            return Device(parcel)
        }

        override fun newArray(size: Int): Array<Device?> {
            return arrayOfNulls(size)
        }
    }
}
