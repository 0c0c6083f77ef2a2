/*
 * Backs the room-selection screen by loading rooms from the repository into LiveData the view
 * observes, tracking the chosen room and passing it on in a Bundle. selectedRoom must be assigned
 * before getBundle or savePositionRoom, since both read it.
 */
package jp.co.zalralor.iot.droom.features.selectroom

import android.app.Application
import android.os.Bundle

import androidx.lifecycle.MutableLiveData

import io.reactivex.Completable
import io.reactivex.disposables.Disposable

import jp.co.zalralor.iot.droom.base.BaseViewModel
import jp.co.zalralor.iot.droom.data.Room
import jp.co.zalralor.iot.droom.data.source.Repository
import jp.co.zalralor.iot.droom.utils.async
import jp.co.zalralor.iot.droom.utils.loading
import jp.co.zalralor.iot.droom.utils.removeColonsMacAddress

class SelectRoomViewModel(context: Application, val repository: Repository) :
    BaseViewModel(context) {

    lateinit var selectedRoom: Room
    val isLoading = MutableLiveData<Boolean>()
    val listRoom = MutableLiveData<List<Room>>()
    val isError = MutableLiveData<Boolean>()
    var isRegisterForHome: Boolean = false
    var rooms = ArrayList<Room>()


    fun getBundle(): Bundle {
        val bundle = Bundle()
        bundle.apply {
            // Sends the chosen room as a one-element list, beside a flag telling the next screen
            // it came from room selection.
            putParcelableArrayList("extra_list_room", mutableListOf(selectedRoom) as ArrayList<Room>)
            putBoolean("extra_from_select_room", isRegisterForHome)
        }
        return bundle
    }

    // Renamed on the JVM so it does not clash with the getter of listRoom
    @JvmName("getListRoomDisposable")
    fun getListRoom(): Disposable =
        repository.getListRoom()
            .async()
            .loading(isLoading)
            .subscribe({ listRoom.value = it },
                { isError.value = true })

    fun onRoomRegistered(roomName: String) {
        // The new-room event is logged only when registering for home, while the room-setting
        // event is logged in every case.
        if (isRegisterForHome) mAnalytics.logAddNewRoom(roomName)
        mAnalytics.logRegisterRmRoomSetting(roomName)
    }

    fun registerWfireDevice(macAddress: String, selectedRoom: Room): Completable {
        // Colons are stripped from the MAC first, and the returned Completable does nothing until
        // subscribed.
        return repository.registerWfirexDevice(
            macAddress.removeColonsMacAddress(),
            selectedRoom
        ).async()
    }

    fun savePositionRoom() {
        val index =
            rooms.indexOfFirst { it.roomName == selectedRoom.roomName }
        // A name missing from rooms saves rooms.size, the slot after the last, so three rooms give
        // 3.
        repository.setSettingPositionRoom(if(index == -1) rooms.size else index)
    }

}
