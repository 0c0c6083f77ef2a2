/*
 * Holds no logic of its own; it only passes the Application to BaseViewModel and keeps the
 * Repository.
 */
package jp.co.zalralor.iot.droom.features.connectremote.scanqrcode

import android.app.Application

import jp.co.zalralor.iot.droom.base.BaseViewModel
import jp.co.zalralor.iot.droom.data.source.Repository

class ConnectRemoteScanQRCodeViewModel(
    private val context: Application, private val repository: Repository
) : BaseViewModel(context) {

}
