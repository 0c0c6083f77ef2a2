/*
 * Backs the infrared model selection screen: handleIntent unpacks the room, device type, positions
 * and a maker's device list from the launching intent. The screen then reads devices by position,
 * sends test signals and registers the chosen one. Results reach it only through LiveData:
 * isLoading during requests, testSignalId after a test, nextScreen after registration and
 * messageError on failure.
 */
package jp.co.zalralor.iot.droom.features.selectinfrared

import android.app.Application
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.MutableLiveData

import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.BaseViewModel
import jp.co.zalralor.iot.droom.data.Device
import jp.co.zalralor.iot.droom.data.Maker
import jp.co.zalralor.iot.droom.data.source.Repository
import jp.co.zalralor.iot.droom.features.home.HomeActivity
import jp.co.zalralor.iot.droom.features.wifiremote.DeviceType
import jp.co.zalralor.iot.droom.utils.async
import jp.co.zalralor.iot.droom.utils.loading

import kotlin.reflect.KClass

class SelectInfraredViewModel(context: Application, private val repository: Repository) :
    BaseViewModel(context) {

    internal val devices = MutableLiveData<List<Device>>()

    internal lateinit var roomName: String
    internal var devicePos = 1
        private set
    internal lateinit var deviceType: String
    internal lateinit var labelDevice: String

    internal val isLoading = MutableLiveData<Boolean>()
    internal val messageError = MutableLiveData<Throwable>()
    internal val testSignalId = MutableLiveData<String>()
    internal val nextScreen = MutableLiveData<KClass<*>>()

    private var positionRoom = 0

    internal lateinit var deviceName: String

    /**
     * Packs the values handleIntent read back under the same keys; deviceType is lateinit, so
     * handleIntent must have run with an args bundle first.
     */
    internal fun getBundle(): Bundle {
        return Bundle().also {
            it.putString("extra_type_device", deviceType)
            it.putInt("extra_device_position", devicePos)
            it.putInt("extra_position_room", positionRoom)
        }
    }

    // Returns the id of the device at the position and remembers its label
    fun getDeviceId(position: Int): String? = devices.value?.let {
        it[position]?.let { device ->
            device.deviceId
        }
    }.also {
        // labelDevice changes only when the device has a non-null label; otherwise it keeps the
        // value from an earlier call.
        devices.value?.let {
            it[position]?.let { device ->
                device.label?.let { label ->
                    labelDevice = label
                }
            }
        }
    }

    /**
     * Any other type, including null or an empty string, falls back to the light bulb name.
     */
    fun getDeviceName(deviceType: String?) =
        when (deviceType) {
            DeviceType.AIR_CONDITION.value -> getString(R.string.air_condition)
            DeviceType.TELEVISION.value -> getString(R.string.television)
            else -> getString(R.string.light_bulb)
        }

    /**
     * Without an extra_args bundle nothing is set and the lateinit fields stay uninitialised;
     * missing strings become empty and missing ints 0.
     */
    fun handleIntent(intent: Intent) = intent.getBundleExtra("extra_args")?.let { bundle ->
        roomName = bundle.getString("extra_list_room") ?: ""
        deviceType = bundle.getString("extra_type_device") ?: ""
        deviceName = getDeviceName(deviceType)
        devicePos = bundle.getInt("extra_device_position")
        positionRoom = bundle.getInt("extra_position_room")
        devices.value = (bundle.getParcelable<Maker>("extra_marker"))?.devices
    }

    fun registerHomeElectronic(
        deviceId: String,
        type: String,
        roomName: String,
        sequenceNumber: Int
    ) {
        // loading toggles isLoading around the request; doOnSuccess logs the analytics event
        // before the subscriber moves on to HomeActivity, and an error skips both and goes to
        // messageError.
        rx {
            repository.registerHomeElectronic(
                deviceId,
                type,
                roomName,
                sequenceNumber
            ).async()
                .loading(isLoading)
                .map { it.rooms }
                .doOnSuccess {
                    mAnalytics.logModelSelectionComplete(
                        roomName,
                        type,
                        sequenceNumber
                    )
                }
                .subscribe({
                    nextScreen.value = HomeActivity::class
                }, {
                    messageError.value = it
                })
        }
    }

    /**
     * Uses the roomName field set by handleIntent; on success the id is echoed through
     * testSignalId so the screen knows which device was tested.
     */
    fun sendTestSignal(deviceId: String) {
        rx {
            repository.sendTestSignal(deviceId, roomName).async().loading(isLoading).subscribe({
                testSignalId.value = deviceId
            }, {
                messageError.value = it
            })
        }
    }
}
