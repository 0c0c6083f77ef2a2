package jp.co.zalralor.iot.droom.data.source.remote.response

import com.google.gson.annotations.SerializedName

import jp.co.zalralor.iot.droom.data.Room

/** The user's rooms with their appliances. Gson fills rooms with an ArrayList. */
class HomeElectronicResponse(
        @SerializedName("user_id")
        val userId: String? = null,
        @SerializedName("contract_number")
        val contractNumber: String? = null,
        @SerializedName("rooms")
        val rooms: List<Room> = ArrayList()
) : BaseResponse()
