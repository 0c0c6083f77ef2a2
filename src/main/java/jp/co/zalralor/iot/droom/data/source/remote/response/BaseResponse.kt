package jp.co.zalralor.iot.droom.data.source.remote.response

/** Base of the back end's JSON replies. */
open class BaseResponse
