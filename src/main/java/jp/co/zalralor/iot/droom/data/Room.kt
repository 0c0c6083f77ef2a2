/*
 * Holds a named room and its optional device list, read from the JSON keys room_name and devices,
 * and passed between Android components as a Parcelable. Lookups match a device by its type
 * against a DeviceType value plus a sequence number.
 */
package jp.co.zalralor.iot.droom.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import jp.co.zalralor.iot.droom.features.wifiremote.DeviceType

class Room(@SerializedName("room_name") val roomName: String,
           @SerializedName("devices") val devices: List<Device>?) : Parcelable {

    /**
     * Reads the fields in the same order writeToParcel writes them; a null name becomes an empty
     * string.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.createTypedArrayList(Device.CREATOR))

    /**
     * Takes the first device that matches both type and sequence number. A missing list, no match
     * or a stored id of -1 all give null, so -1 counts as not set.
     */
    fun homeElectronicId(deviceType: DeviceType, sequenceNumber: Int = 1): Int? {
        val id = devices?.find { it.type == deviceType.value && it.sequenceNumber == sequenceNumber }?.homeElectronicId
        return if (id == null) return null else if (id == -1) return null else id
    }

    fun checkDevicePosition(deviceType: DeviceType, sequenceNumber: Int): Boolean {
        // True when at least one device matches type and sequence number; false when none match or
        // the list is null.
        return devices?.let { devices ->
            (0 until devices.size)
                    .find { index -> devices[index].type == deviceType.value && devices[index].sequenceNumber == sequenceNumber }
                    ?.let { true } ?: false
        } ?: false
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Room) return false

        if (roomName != other.roomName) return false
        if (devices != other.devices) return false

        return true
    }

    override fun hashCode(): Int {
        var result = roomName.hashCode()
        result = 31 * result + (devices?.hashCode() ?: 0)
        return result
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(roomName)
        parcel.writeTypedList(devices)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "Room(roomName=$roomName, devices=$devices)"
    }

    companion object CREATOR : Parcelable.Creator<Room> {
        override fun createFromParcel(parcel: Parcel): Room {
            return Room(parcel)
        }

        override fun newArray(size: Int): Array<Room?> {
            return arrayOfNulls(size)
        }
    }
}
