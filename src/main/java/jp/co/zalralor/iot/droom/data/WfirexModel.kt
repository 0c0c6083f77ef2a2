/*
 * Carries a device's IP and MAC addresses with an AWS certificate and private key as a Parcelable,
 * so the four strings can move between Android components. The parcel constructor and
 * writeToParcel must keep the same field order, and equals and hashCode both cover all four
 * fields.
 */
package jp.co.zalralor.iot.droom.data

import android.os.Parcel
import android.os.Parcelable

class WfirexModel(val ipAddress: String,
                  val macAddress: String,
                  val awsCertificate: String,
                  val awsPrivateKey: String) : Parcelable {

    /**
     * Reads ipAddress, macAddress, awsCertificate and awsPrivateKey in the order writeToParcel
     * wrote them; a null read becomes an empty string.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "") {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(ipAddress)
        parcel.writeString(macAddress)
        parcel.writeString(awsCertificate)
        parcel.writeString(awsPrivateKey)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WfirexModel) return false

        if (ipAddress != other.ipAddress) return false
        if (macAddress != other.macAddress) return false
        if (awsCertificate != other.awsCertificate) return false
        if (awsPrivateKey != other.awsPrivateKey) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the four field hashes with the multiplier 31 and matches equals, so equal
        // models get equal hashes.
        var result = ipAddress.hashCode()
        result = 31 * result + macAddress.hashCode()
        result = 31 * result + awsCertificate.hashCode()
        result = 31 * result + awsPrivateKey.hashCode()
        return result
    }


    override fun toString(): String {
        return "WfirexModel(ipAddress=$ipAddress, macAddress=$macAddress, awsCertificate=$awsCertificate, awsPrivateKey=$awsPrivateKey)"
    }

    /**
     * Lets Parcel rebuild single instances and arrays; newArray leaves every slot null.
     */
    companion object CREATOR : Parcelable.Creator<WfirexModel> {
        override fun createFromParcel(parcel: Parcel): WfirexModel {
            return WfirexModel(parcel)
        }

        override fun newArray(size: Int): Array<WfirexModel?> {
            return arrayOfNulls(size)
        }
    }

}
