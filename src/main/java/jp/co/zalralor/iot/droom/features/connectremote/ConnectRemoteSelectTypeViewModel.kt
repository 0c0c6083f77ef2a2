/*
 * Holds the screen state for choosing a remote type. handleIntent must run first: it copies the
 * "extra_args" bundle into the room name, the two origin flags, the room list and a previous room
 * position, and canSkip reads that list afterwards. The location check asks the system
 * LocationManager, while the permission and skip flags are read from and saved to the Repository.
 */
package jp.co.zalralor.iot.droom.features.connectremote

import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Parcelable
import androidx.lifecycle.MutableLiveData
import jp.co.zalralor.iot.droom.base.BaseViewModel
import jp.co.zalralor.iot.droom.data.source.Repository

class ConnectRemoteSelectTypeViewModel(private val context: Application, private val mRepository: Repository) : BaseViewModel(context) {
    val roomName = MutableLiveData<String>()
    val isRegisterForHome = MutableLiveData<Boolean>()

    var isFromSetting = false
        private set
    var rooms: ArrayList<Parcelable> = arrayListOf()
        private set
    var prevPositionRoomRegister: Int = 0
        private set

    /**
     * Starts as NONE and, unlike the fields above, can be set from outside the class.
     */
    var requestPermissionType: RequestPermissionType = RequestPermissionType.NONE

    fun handleIntent(intent: Intent) {
        // With no "extra_args" bundle, every field keeps its default (empty list, false, 0) and
        // both LiveData stay unset.
        intent.getBundleExtra("extra_args")?.apply {
            roomName.value = getString("extra_list_room", "")
            isFromSetting = getBoolean("extra_from_setting")
            isRegisterForHome.value = getBoolean("extra_from_home")
            rooms = getParcelableArrayList<Parcelable>("extra_list_room") ?: arrayListOf()
            prevPositionRoomRegister = getInt("extra_position_room", 0)
        }
    }

    /**
     * Skipping is allowed only when no rooms were passed in, so it is also true when handleIntent
     * found no bundle.
     */
    val canSkip: Boolean
        get() {
            return rooms.isEmpty()
        }

    /**
     * Returns false when the location service cannot be obtained; otherwise true if either the
     * network or the GPS provider is enabled.
     */
    fun isLocationServiceTurnOn(): Boolean {
        val locationManager: LocationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * Reads through to the repository on every access, so it reflects the latest saved value.
     */
    val shouldGoToSettingForPermission: Boolean get() = mRepository.getShouldGoToSettingForPermission()

    fun saveShouldGoToSettingForPermission() {
        mRepository.saveShouldGoToSettingForPermission()
    }

    fun saveSkipIRRemote() {
        mRepository.saveIRRemoteSkiped()
    }
}
