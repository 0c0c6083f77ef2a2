/*
 * Loads the makers for one device type and publishes them, a loading flag and an error message as
 * LiveData for a screen to observe. handleIntent must run before fetchMakers, because deviceType
 * is lateinit and is set only when the "extra_args" bundle is present; otherwise reading it
 * throws.
 */
package jp.co.zalralor.iot.droom.features.selectmaker

import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import jp.co.zalralor.iot.droom.base.BaseViewModel
import jp.co.zalralor.iot.droom.data.Maker
import jp.co.zalralor.iot.droom.data.source.Repository
import jp.co.zalralor.iot.droom.utils.async
import jp.co.zalralor.iot.droom.utils.loading

class SelectMakerViewModel(context: Application, val repository: Repository) : BaseViewModel(context) {
    val makers = MutableLiveData<List<Maker>>()
    val loading = MutableLiveData<Boolean>()
    val error = MutableLiveData<String?>()

    lateinit var deviceType: String
    var devicePos = 1
    lateinit var roomName: String
    var positionRoom = 0

    fun fetchMakers() {
        rx {
            repository.getMakers(deviceType)
                .async()
                .loading(loading)
                .subscribe({
                    // An empty result leaves makers untouched, so observers keep the previous list
                    // and are not notified.
                    if (it.isEmpty()) return@subscribe
                    makers.value = it
                },
                    {
                        // localizedMessage may be null, which the nullable error type allows.
                        error.value = it.localizedMessage
                    })
        }
    }

    fun handleIntent(intent: Intent) {
        intent.getBundleExtra("extra_args")?.let {
            // Missing strings become "", so later reads of these lateinit fields cannot throw.
            deviceType = it.getString("extra_type_device") ?: ""
            roomName = it.getString("extra_list_room") ?: ""
            // With no key, getInt returns 0, which replaces the initial 1.
            devicePos = it.getInt("extra_device_position")
            positionRoom = it.getInt("extra_position_room", 0)
        }
    }
}
