package jp.co.zalralor.iot.droom.features.wifiremote

import io.reactivex.Completable
import io.reactivex.Single

interface IRemoteManager {
    fun connectWFirexDevice(ssid: String, password: String,data: String,httpsUrl: String, timeOut: Int = 60, isAutoAp: Boolean): Single<*>
    fun tryToAttachToCloud(token: String, data: String, id: String): Completable
    fun getConnectedRouterSSIDName(): String
    fun updateWifi(ssid: String, password: String, token: String): Completable
    fun updateFirmware(token: String, registerId: String, httpsUrl: String): Completable
}
