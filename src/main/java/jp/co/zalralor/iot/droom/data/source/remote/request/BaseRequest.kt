package jp.co.zalralor.iot.droom.data.source.remote.request

/** Base of the bodies sent to the back end. */
open class BaseRequest
