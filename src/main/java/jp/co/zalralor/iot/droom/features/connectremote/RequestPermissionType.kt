package jp.co.zalralor.iot.droom.features.connectremote

/** Which way of connecting a remote the pending permission request is for. */
enum class RequestPermissionType {
    NONE, QRCODE, SCANSSID
}
