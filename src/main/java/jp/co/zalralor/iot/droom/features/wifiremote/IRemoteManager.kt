/*
 * Declares remote-device operations as RxJava streams. Connecting a device with router credentials
 * yields a WfirexModel, while cloud attachment, Wi-Fi update and firmware update only signal
 * completion or error.
 */
package jp.co.zalralor.iot.droom.features.wifiremote

import io.reactivex.Completable
import io.reactivex.Single
import jp.co.zalralor.iot.droom.data.WfirexModel

interface IRemoteManager {
    fun connectWFirexDevice(model: String, macAddress: String, routerSsid: String, routerPassword: String, timeOut: Int = 60, isWfirex3: Boolean): Single<WfirexModel>
    fun tryToAttachToCloud(macAddress: String, ipAddress: String, thingName: String): Completable
    val connectedRouterSSIDName: String?
    fun updateWifi(macAddress: String, mainFilePath: String, subFilePath: String): Completable
    fun updateFirmware(macAddress: String, fileName: String, phoneIpAddress: String): Completable
}
