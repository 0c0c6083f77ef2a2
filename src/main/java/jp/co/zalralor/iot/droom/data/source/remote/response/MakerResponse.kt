package jp.co.zalralor.iot.droom.data.source.remote.response

import com.google.gson.annotations.SerializedName

import jp.co.zalralor.iot.droom.data.Maker

/** The makers of one appliance type with their IR code sets. */
class MakerResponse(@SerializedName("makers") val listMaker: List<Maker> = emptyList()) : BaseResponse()
