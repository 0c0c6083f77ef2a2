package jp.co.zalralor.iot.droom.data.source.remote.response

import com.google.gson.annotations.SerializedName

/** The AWS IoT thing that a new Wi-Fi remote is attached to. */
class AwsThingResponse(@SerializedName("thing") val thing: String = "") : BaseResponse()
