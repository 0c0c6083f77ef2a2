/*
 * Backs a settings screen that signs out, deletes the account, reports chart visibility and tracks
 * which room is selected. Logout and account deletion share one path: the repository call feeds
 * its own loading flag, failures go to error, and success turns off the timer notification and
 * sets nextScreen to LoginActivity. handleIntent builds listRoomRegister from the intent's room
 * list and must run before isNextScreenConnectRemoteSelectType is read. savePositionRoom stores
 * the chosen index.
 */
package jp.co.zalralor.iot.droom.features.settings

import android.app.Application
import android.content.Intent

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData

import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.BaseViewModel
import jp.co.zalralor.iot.droom.data.Room
import jp.co.zalralor.iot.droom.data.source.Repository
import jp.co.zalralor.iot.droom.features.login.LoginActivity
import jp.co.zalralor.iot.droom.features.pushnotification.local.LocalNotification
import jp.co.zalralor.iot.droom.utils.async
import jp.co.zalralor.iot.droom.utils.loading

import kotlin.reflect.KClass

class SettingsViewModel(
    context: Application,
    private val mRepository: Repository,
    private val mLocalNotification: LocalNotification
) : BaseViewModel(context) {
    val mSignOutLoading = MutableLiveData<Boolean>()
    val mDeleteAccountLoading = MutableLiveData<Boolean>()
    val isRegister = MutableLiveData<Boolean>()
    val error = MutableLiveData<Throwable>()
    val nextScreen = MutableLiveData<KClass<*>>()

    // Room names followed by the "add new" entry; the flag marks the "add new" entry
    var listRoomRegister = ArrayList<Pair<String, Boolean>>()
        private set

    var isShowChart = MediatorLiveData<Boolean>()
        private set
    var rooms: List<Room>? = null
        private set
    /**
     * Index into listRoomRegister, and into rooms for every entry except the last one; its setter
     * is public so the screen can update it.
     */
    var positionRoomRegister: Int = 0

    fun logout() {
        rx {
            mRepository.logout().async()
                .loading(mSignOutLoading)
                .subscribe(
                    {
                        //disable notify
                        mLocalNotification.setupNotifyUserForSettingTimer(isActive = false)
                        nextScreen.value = LoginActivity::class
                    },
                    {
                        error.value = it
                    }
                )
        }
    }

    fun checkAuthorize() {
        rx {
            mRepository.checkChartVisible().async()
                .subscribe(
                    {
                        // Although this is a MediatorLiveData, no sources are added here; it is
                        // set directly.
                        isShowChart.value = it
                    },
                    {
                        error.value = it
                    }
                )
        }
    }

    fun deleteAccount() {
        rx {
            mRepository.deleteAccount().async()
                .loading(mDeleteAccountLoading)
                .subscribe(
                    {
                        //disable notify
                        mLocalNotification.setupNotifyUserForSettingTimer(isActive = false)
                        nextScreen.value = LoginActivity::class
                    },
                    {
                        error.value = it
                    }
                )
        }
    }

    fun handleIntent(intent: Intent) {
        // With no extras at all, only the "add new" entry is appended and isRegister becomes
        // false; the list is not cleared first.
        if (intent.extras == null) {
            listRoomRegister.add(getString(R.string.add_new_remote) to true)
            isRegister.value = false
            return
        }
        // If extras exist but carry no "extra_args" bundle, rooms and the position keep their
        // earlier values, which are null and 0 at first.
        val intentDataBundle = intent.getBundleExtra("extra_args")
        if (intentDataBundle != null) {
            rooms = intentDataBundle.getParcelableArrayList("extra_list_room")
            positionRoomRegister = intentDataBundle.getInt("extra_position_room", 0)
        }
        // For example, rooms "A" and "B" give [("A", false), ("B", false), ("add new", true)], so
        // index 2 selects the "add new" entry.
        listRoomRegister.clear()
        rooms?.forEach { listRoomRegister.add(it.roomName to false) }
        listRoomRegister.add(getString(R.string.add_new_remote) to true)
    }

    fun savePositionRoom() {
        mRepository.setSettingPositionRoom(positionRoomRegister)
    }

    val currentRoom: Room?
        // Null when no room list came with the intent, or on the trailing "add new" entry.
        get() = rooms?.getOrNull(positionRoomRegister)

    /**
     * True only for the trailing "add new" entry; an empty list, as before handleIntent runs,
     * makes index 0 throw.
     */
    val isNextScreenConnectRemoteSelectType: Boolean
        get() = listRoomRegister[positionRoomRegister].second
}
