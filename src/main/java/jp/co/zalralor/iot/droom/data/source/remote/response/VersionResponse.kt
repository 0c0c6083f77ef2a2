package jp.co.zalralor.iot.droom.data.source.remote.response

import com.google.gson.annotations.SerializedName

/** The app version that the back end expects. */
class VersionResponse(@SerializedName("version") val version: String = "") : BaseResponse()
