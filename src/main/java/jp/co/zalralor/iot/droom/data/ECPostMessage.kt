/*
 * Holds an action name and an optional JSON config, and can be parcelled to pass between Android
 * components. Only the action crosses a parcel: writeToParcel writes just that string, and the
 * parcel constructor sets config to null.
 */
package jp.co.zalralor.iot.droom.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

class ECPostMessage(@SerializedName("action") val action: String?,
                    @SerializedName("config") val config: JsonObject?) : Parcelable {
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            null) {
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ECPostMessage) return false

        if (action != other.action) return false
        // JsonObject compares by its members, so two messages built from the same JSON config are
        // equal.
        if (config != other.config) return false

        return true
    }

    override fun hashCode(): Int {
        var result = action?.hashCode() ?: 0
        result = 31 * result + (config?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ECPostMessage(action=$action, config=$config)"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This must write only what the parcel constructor reads, which is a single string.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(action)
    }

    companion object CREATOR : Parcelable.Creator<ECPostMessage> {
        override fun createFromParcel(parcel: Parcel): ECPostMessage {
            return ECPostMessage(parcel)
        }

        override fun newArray(size: Int): Array<ECPostMessage?> {
            return arrayOfNulls(size)
        }
    }

}
