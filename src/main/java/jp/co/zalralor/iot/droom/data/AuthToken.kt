/*
 * Holds the access token read from the JSON "access_token" key; equality, hash and text form all
 * use that single value, so each of them throws if it was never set.
 */
package jp.co.zalralor.iot.droom.data

import com.google.gson.annotations.SerializedName

class AuthToken {
    @SerializedName("access_token")
    lateinit var accessToken: String
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AuthToken) return false

        if (accessToken != other.accessToken) return false

        return true
    }

    override fun hashCode() = accessToken.hashCode()

    override fun toString() = "AuthToken(accessToken=$accessToken)"
}
