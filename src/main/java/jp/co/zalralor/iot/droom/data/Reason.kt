/*
 * Holds a title and its params string, parsed from the JSON keys "title" and "params". Equality
 * and hash use both, and throw if either was never set.
 */
package jp.co.zalralor.iot.droom.data

import com.google.gson.annotations.SerializedName

class Reason {
    @SerializedName("title")
    lateinit var title: String
        private set

    @SerializedName("params")
    lateinit var param: String
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Reason) return false

        if (title != other.title) return false
        if (param != other.param) return false

        return true
    }

    override fun hashCode(): Int {
        // The hash is 31 times the title hash plus the param hash.
        var result = title.hashCode()
        result = 31 * result + param.hashCode()
        return result
    }

    override fun toString(): String {
        return "Reason(title=$title, param=$param)"
    }
}
