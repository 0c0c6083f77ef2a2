/*
 * Gson-mapped response carrying a threshold value, the Electric items under the "electrics" key,
 * and a title and message, each of which may be null.
 */
package jp.co.zalralor.iot.droom.data.source.remote.response

import com.google.gson.annotations.SerializedName

import jp.co.zalralor.iot.droom.data.Electric

class ElectricResponse(
        @SerializedName("threshold")
        val threshold: Int? = null,
        @SerializedName("electrics")
        val listElectric: List<Electric>? = null,
        @SerializedName("title")
        val title: String? = "",
        @SerializedName("message")
        val message: String? = ""
) : BaseResponse()
