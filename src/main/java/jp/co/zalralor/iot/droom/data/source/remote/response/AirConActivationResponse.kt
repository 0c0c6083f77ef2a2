package jp.co.zalralor.iot.droom.data.source.remote.response

import com.google.gson.annotations.SerializedName

/** Whether the air conditioner is running, as the code_ac_on / code_ac_off value. */
class AirConActivationResponse(@SerializedName("aircon") val aircon: String? = null) : BaseResponse()
