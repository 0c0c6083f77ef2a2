package jp.co.zalralor.iot.droom.data.source.remote.response

import com.google.gson.annotations.SerializedName

/** An air conditioner's timer: "HH:mm" times, or null where unset. */
class TimerResponse(
        @SerializedName("timer_id") val timerId: Int? = null,
        @SerializedName("on") val on: String? = null,
        @SerializedName("off") val off: String? = null,
        @SerializedName("at_home") val atHome: String? = null
) : BaseResponse()
