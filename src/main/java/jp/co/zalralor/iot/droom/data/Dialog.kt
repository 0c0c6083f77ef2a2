/*
 * Carries the optional parts of a dialog from JSON. isHasContent is true as soon as any of the
 * four is non-null, even an empty string.
 */
package jp.co.zalralor.iot.droom.data

import com.google.gson.annotations.SerializedName

class Dialog(@SerializedName("title") val title: String? = null,
             @SerializedName("message") val message: String? = null,
             @SerializedName("url") val url: String? = null,
             @SerializedName("image_url") val imageUrl: String? = null) {
    val isHasContent: Boolean
        get() = title != null || message != null || imageUrl != null || url != null
}
