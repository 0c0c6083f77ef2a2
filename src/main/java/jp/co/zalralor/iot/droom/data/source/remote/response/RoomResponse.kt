/*
 * Response carrying the list of Room items under the "rooms" key, which may be null.
 */
package jp.co.zalralor.iot.droom.data.source.remote.response

import com.google.gson.annotations.SerializedName

import jp.co.zalralor.iot.droom.data.Room

class RoomResponse(
        @SerializedName("rooms")
        val listRoom: List<Room>? = null
) : BaseResponse()
