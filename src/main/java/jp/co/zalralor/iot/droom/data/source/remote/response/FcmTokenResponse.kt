/*
 * Response holding a single active field, read as a string.
 */
package jp.co.zalralor.iot.droom.data.source.remote.response

data class FcmTokenResponse(var active: String = "") : BaseResponse()
