/*
 * Request body pairing a home electronic's id, serialized as home_electronic_id, with a command
 * code.
 */
package jp.co.zalralor.iot.droom.data.source.remote.request

import com.google.gson.annotations.SerializedName

data class CommandRequest(
        @SerializedName("home_electronic_id") private val homeElectronicId: Int = 0,
        var code: String = ""
): BaseRequest()
