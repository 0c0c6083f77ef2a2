package jp.co.zalralor.iot.droom.data.source.remote.response

import com.google.gson.annotations.SerializedName

/**
 * The features this user may see, one map per entry ("webview", "electrics"). Declared as HashMap
 * so that Gson builds HashMaps, which the Repository reads.
 */
class AuthResponse(
        @SerializedName("authorizations")
        val authElectric: List<HashMap<String, Any?>> = emptyList()
) : BaseResponse()
