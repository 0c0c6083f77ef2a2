/*
 * Keeps the device-list selection for its activity.
 */
package jp.co.zalralor.iot.droom.features.connectremote.devicelist

import android.app.Application
import jp.co.zalralor.iot.droom.base.BaseViewModel
import jp.co.zalralor.iot.droom.data.source.Repository

class ConnectRemoteDeviceListViewModel (context: Application
                                        , private val repository: Repository

                                        ) : BaseViewModel(context) {

    /**
     * Stays null until a row is tapped; while it is null the Next button is disabled and
     * onNextButtonClicked returns without navigating.
     */
    var selectedMacAddress: Pair<String, String>? = null // first:  model, second mac address

}
