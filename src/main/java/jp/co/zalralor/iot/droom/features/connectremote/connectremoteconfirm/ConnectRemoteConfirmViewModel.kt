/*
 * Supplies the confirm screen with the router's current SSID and records the start of a remote
 * connection through the analytics object inherited from BaseViewModel.
 */
package jp.co.zalralor.iot.droom.features.connectremote.connectremoteconfirm

import android.app.Application
import jp.co.zalralor.iot.droom.base.BaseViewModel
import jp.co.zalralor.iot.droom.data.source.Repository
import jp.co.zalralor.iot.droom.features.wifiremote.IRemoteManager

class ConnectRemoteConfirmViewModel (context: Application,
                                     private val repository: Repository,
                                     private val remoteManager: IRemoteManager
) : BaseViewModel(context) {

    fun connectedRouterSSIDName(): String {
        return remoteManager.connectedRouterSSIDName?.let {
            // The non-local return makes the sentinel "<unknown ssid>" yield an empty string, just
            // as a null name does.
            if (it == "<unknown ssid>") return ""
            it
        } ?: ""
    }

    fun onStartConnect() { mAnalytics.logRegisterRmConnectStart() }
}
