/*
 * Backs the home screen: it keeps the room list, the selected room index and the air conditioner
 * mode and temperature as LiveData, and runs repository calls as Rx chains. handleIntent reads the
 * launch extras to set the rooms, position and tab, or fetches the rooms first, and
 * fetchHomeElectronics then starts the latest-state fetch for the current room. That fetch loads
 * the sensor, then zips the latest appliance state with the activation check and applies either
 * the stored mode or the response. The firmware path runs checkFirmwares, fetchMacAddresses and
 * updateFirmware, which downloads into filesDir and passes fileName, the room's MAC and the device
 * IP to the remote manager. The Wi-Fi path runs checkWifiFirmware, which saves, unzips and picks
 * the .bin files, then updateWifi, which sends them, deletes them and reports the file name.
 * positionRoomRegister indexes both rooms and listRoomRegister, so changing it changes every
 * current-room lookup.
 */
package jp.co.zalralor.iot.droom.features.home

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.SparseBooleanArray

import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean

import jp.co.zalralor.iot.droom.Constants
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.BaseViewModel
import jp.co.zalralor.iot.droom.data.Dialog
import jp.co.zalralor.iot.droom.data.ECPostMessage
import jp.co.zalralor.iot.droom.data.MacAddress
import jp.co.zalralor.iot.droom.data.Room
import jp.co.zalralor.iot.droom.data.ScreenType
import jp.co.zalralor.iot.droom.data.Sensor
import jp.co.zalralor.iot.droom.data.source.Repository
import jp.co.zalralor.iot.droom.data.source.remote.errors.WfireErrorCode
import jp.co.zalralor.iot.droom.data.source.remote.errors.WfireException
import jp.co.zalralor.iot.droom.data.source.remote.response.LatestHomeElectronicResponse
import jp.co.zalralor.iot.droom.features.notification.NotificationActivity
import jp.co.zalralor.iot.droom.features.pushnotification.local.LocalNotification
import jp.co.zalralor.iot.droom.features.settings.SettingsActivity
import jp.co.zalralor.iot.droom.features.wifiremote.DeviceType
import jp.co.zalralor.iot.droom.features.wifiremote.IRemoteManager
import jp.co.zalralor.iot.droom.utils.async
import jp.co.zalralor.iot.droom.utils.deleteDirectory
import jp.co.zalralor.iot.droom.utils.loading
import jp.co.zalralor.iot.droom.utils.notifyValueChanged
import jp.co.zalralor.iot.droom.utils.presence
import jp.co.zalralor.iot.droom.utils.reset
import jp.co.zalralor.iot.droom.utils.splitMode
import jp.co.zalralor.iot.droom.utils.takeNumeric
import jp.co.zalralor.iot.droom.utils.unzip

import kotlin.math.max
import kotlin.reflect.KClass

import okhttp3.ResponseBody

import okio.buffer
import okio.sink

import retrofit2.Response

/**
 * Resources, file directories and system services all come from the application context, and
 * stored and remote data come from the repository. Firmware and Wi-Fi payloads go to the remote
 * manager, and the local notification is set up in handleTimer.
 */
class HomeViewModel(
    private val context: Application,
    private val mRepository: Repository,
    private val mLocalNotification: LocalNotification,
    private val remoteManager: IRemoteManager
) : BaseViewModel(context) {
    /**
     * Holds presence() of the last activation check and stays null until one succeeds;
     * checkAirconActivation maps it to on or off and otherwise falls back to the caller's value.
     */
    private var airconActivation: String? = null
    /**
     * Set only by downloadFirmware from the Content-Disposition header and read by updateFirmware
     * once the download succeeds; it keeps its previous value when a response has no usable file
     * name.
     */
    var fileName: String? = null
        private set
    val rooms = MutableLiveData<List<Room>>()
    /**
     * Index into both rooms and listRoomRegister; getCurrentRoom returns null when it is -1 or
     * past the end.
     */
    var positionRoomRegister: Int = 0
    /**
     * One (roomName, false) entry per room plus a trailing (add-new label, true) entry, so rooms A
     * and B give [(A,false),(B,false),(add,true)].
     */
    val listRoomRegister = arrayListOf<Pair<String?, Boolean>>()
    /**
     * Taken from extra_from_select_room; when true, setNameRoomRegistered moves the position to
     * roomRegister.
     */
    private var isRegister: Boolean = false
    /**
     * Only written by setCurrentStateTable and persisted with the mode in saveMode.
     */
    private var currentStateTable: Boolean = false
    /**
     * Starts with an empty SparseBooleanArray, so the first value observers read is never null.
     */
    val tabStates: MutableLiveData<SparseBooleanArray> by lazy {
        MutableLiveData<SparseBooleanArray>().apply {
            value = SparseBooleanArray()
        }
    }
    val registerStates: MutableLiveData<SparseBooleanArray> by lazy {
        MutableLiveData<SparseBooleanArray>().apply {
            value = SparseBooleanArray()
        }
    }
    val currentTab = MutableLiveData<Int>()
    val error = MutableLiveData<String>()
    val loading = MutableLiveData<Boolean>()
    val sensor = MutableLiveData<Sensor>()
    val mode = MutableLiveData<String>()
    val currentTempAC = MutableLiveData<String>()
    val nextFragment = MutableLiveData<Fragment>()
    val loadingUpdateFirmware = MutableLiveData<Boolean>()
    val isUpdateFirmwareSuccess = MutableLiveData<Boolean>()
    val isNewFirmware = MutableLiveData<Boolean>()
    var shouldRequestNotificationOrStoragePermission: Boolean = false
    /**
     * Raw code of the last applied latest-state response; left untouched when stored values win
     * instead.
     */
    val latestCode = MutableLiveData<String>()
    val isActiveMode = MutableLiveData<Boolean>()
    val sleepAppLauncher = MutableLiveData<Intent>()
    /**
     * Absolute paths of the main and sub .bin files, with "" for a missing one; updateWifi sends
     * them as its second and third arguments.
     */
    val showDialogUpdateWifi = MutableLiveData<Pair<String, String>>()
    val nextScreen = MutableLiveData<Pair<KClass<*>, Bundle?>>()
    val registerIRScreen = MutableLiveData<Bundle>()
    /**
     * Name of the room to select after registration, taken from the first room in the intent's
     * list.
     */
    private var roomRegister: String = ""
    val airconAfterCommand = MutableLiveData<Any>()
    val serverDialog = MutableLiveData<Dialog>()
    /**
     * Replaced as a whole by fetchMacAddresses and updateWifi; getMacAddress looks an entry up by
     * the current room name.
     */
    private var listMacAddress: MutableList<MacAddress> = arrayListOf()
    /**
     * Saved archive name without .zip, set in saveFile and reported by sendFileNameWifiUpdate.
     */
    private var fileNameWifiUpdate: String = ""
    /**
     * Absolute path of the saved zip; after a successful updateWifi the zip and the folder named
     * without .zip are deleted.
     */
    private var filePathWifiUpdate: String = ""
    /**
     * Lets only one latest-state fetch run; fetchLatestHomeElectronic sets it, and it is cleared
     * in doFinally or in the branch that has nothing to fetch.
     */
    private val isFetchingLatest = AtomicBoolean()

    /**
     * Builds "mode_temp" with the temperature clamped to the mode's range, 20..27 for heat and
     * 22..29 otherwise. With no current temperature the minimum is used. Example: heat with
     * currentTempAC "30" gives minOf(30,27)=27, then max(27,20)=27, so "<heat>_27". A non-numeric
     * currentTempAC makes toInt throw.
     */
    fun handleCodeMode(modeTag: String): String {
        val mode = modeTag.splitMode(0)
        val max = if (mode == getString(R.string.code_heat)) 27 else 29
        val min = if (mode == getString(R.string.code_heat)) 20 else 22
        val temp = if (currentTempAC.value != null) {
            currentTempAC.value?.toInt()
        } else {
            min
        }
        return "${mode}_${max(minOf(temp!!, max), min)}"
    }

    /**
     * Null values are stored as "". fetchLatestHEAtomicity reads these back through
     * getCurrentMode, getCurrentTemp and getCurrentStateTable.
     */
    fun saveMode() {
        mRepository.saveMode(
            mode.value ?: "", currentTempAC.value ?: "", currentStateTable
        )
    }

    /**
     * Turns a latest-state response into mode and currentTempAC. A code with a numeric part keeps
     * its mode only if it is cool, heat or dry, and otherwise takes the mode of the default code.
     * Without a number the mode is auto when the code equals the auto code, and stop otherwise.
     */
    private fun handleModeResponse(response: LatestHomeElectronicResponse) {
        val responseCode = response.getCode().takeNumeric()
        var origin = response.getCode().splitMode(0)
        when {
            responseCode != null -> {
                when (origin) {
                    getString(R.string.code_cool), getString(R.string.code_heat), getString(R.string.code_dry) -> {}
                    else -> {
                        origin = getString(R.string.code_default_last_electronic).splitMode(0)
                    }
                }
                mode.value = origin
            }
            response.getCode() == getString(R.string.code_ac_auto) -> {
                mode.value = getString(R.string.code_ac_auto)
            }
            else -> {
                mode.value = getString(R.string.code_ac_stop)
            }
        }
        // The range is chosen from mode.value set just above, so a fallback to the default mode
        // also changes the clamp; heat with 31 gives 27, and cool with 18 gives 22. Without a
        // numeric part the temperature is the second part of the default code.
        if (responseCode != null) {
            val maxTemp = if (mode.value == getString(R.string.code_heat)) 27 else 29
            val minTemp = if (mode.value == getString(R.string.code_heat)) 20 else 22
            currentTempAC.value = max(minOf(responseCode.toInt(), maxTemp), minTemp).toString()
        } else {
            currentTempAC.value = getString(R.string.code_default_last_electronic).splitMode(1)
        }
    }

    @SuppressLint("CheckResult")
    private fun fetchLatestHEAtomicity(homeElectronicId: Int?) {
        rx {
            val roomName = getRoomName()
            // Needs both an appliance id and a non-empty room name; otherwise the guard must be
            // cleared here, because no doFinally will run.
            if (homeElectronicId != null && !roomName.isNullOrEmpty()) {
                mRepository.getSensor(roomName)
                    .subscribeOn(Schedulers.io())
                    .flatMap { sensorResponse ->
                        sensor.postValue(sensorResponse)
                        fetchLatestHEWithAcActivation(homeElectronicId)
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally {
                        isFetchingLatest.set(false)
                    }
                    .subscribe({ latestHomeElectronic ->
                        if (latestHomeElectronic.first.getCode().takeNumeric() == null
                            && mRepository.getCurrentMode().isNotEmpty()
                            && mRepository.getCurrentMode() != latestHomeElectronic.first.getCode()
                            || latestHomeElectronic.first.getCode().takeNumeric() == null
                            && latestHomeElectronic.first.getCode() == getString(R.string.code_ac_auto)
                            && mRepository.getCurrentTemp().isNotEmpty()
                        ) {
                            mode.value = mRepository.getCurrentMode()
                            currentTempAC.value = mRepository.getCurrentTemp()
                            isActiveMode.value = mRepository.getCurrentStateTable()
                        } else {
                            handleModeResponse(latestHomeElectronic.first)
                            airconActivation = latestHomeElectronic.second?.presence()
                            latestCode.value = latestHomeElectronic.first.getCode()
                        }
                    }, {
                        error(it.message)
                        setDefaultData()
                        sensor.reset()
                    })
            } else {
                // Nothing to fetch, so release the guard for the next request
                isFetchingLatest.set(false)
                null
            }
        }
    }

    /**
     * compareAndSet drops calls made while a fetch is in flight; they are not queued.
     */
    fun fetchLatestHomeElectronic(homeElectronicId: Int?) {
        if (isFetchingLatest.compareAndSet(false, true)) {
            fetchLatestHEAtomicity(homeElectronicId)
        }
    }

    /**
     * Waits for both sources and fails if either fails; the activation string in the pair may be
     * null.
     */
    private fun fetchLatestHEWithAcActivation(id: Int):
        Single<Pair<LatestHomeElectronicResponse, String?>> =
        Single.zip(
            mRepository.getLatestHomeElectronic(id),
            mRepository.checkAirconActivation(),
            { resp1, resp2 -> resp1 to resp2 }
        )

    /**
     * The tag is posted in doFinally, so the observer of airconAfterCommand gets it whether the
     * check succeeded or failed.
     */
    fun fetchAirconActivation(tag: Any) {
        rx {
            mRepository.checkAirconActivation()
                .async()
                .loading(loading)
                .doFinally { airconAfterCommand.postValue(tag) }
                .subscribe({
                    airconActivation = it?.presence()
                }, {
                    error(it.message)
                })
        }
    }

    @SuppressLint("CheckResult")
    fun onChangedRoom(roomName: String) {
        mAnalytics.logChangeRoom(roomName)
    }

    /**
     * Rebuilds listRoomRegister from scratch, and a null list leaves only the add-new entry. When
     * isRegister is true the position becomes the index of roomRegister. That is -1 if the name is
     * absent, and then getCurrentRoom gives null. Rooms observers are then notified again.
     */
    private fun setNameRoomRegistered(rooms: List<Room>?) {
        listRoomRegister.clear()
        rooms?.forEach {
            listRoomRegister.add(Pair(it.roomName, false))
        }
        listRoomRegister.add(Pair(getString(R.string.add_new_remote), true))
        if (isRegister) {
            positionRoomRegister = (listRoomRegister.indexOfFirst {
                it.first == roomRegister
            })
            this.rooms.notifyValueChanged()
        }
    }

    /**
     * Unlike fetchHomeElectronics, this shows no loading state and does not start the latest-state
     * fetch. The list is rebuilt before rooms is set, so rooms observers already see the new
     * position.
     */
    fun fetchRoomRegistered() {
        rx {
            mRepository.getHomeElectronics()
                .async()
                .subscribe({
                    setNameRoomRegistered(it)
                    rooms.value = it
                }, { error(it.message) })
        }
    }

    /**
     * The order matters: rooms must be set before nextAction, whose handlers build bundles from
     * the current room, and before the latest-state fetch looks up the current room's air
     * conditioner id.
     */
    fun fetchHomeElectronics(nextAction: () -> Unit) {
        rx {
            mRepository.getHomeElectronics()
                .async()
                .loading(loading)
                .subscribe({
                    setNameRoomRegistered(it)
                    rooms.value = it
                    nextAction()
                    fetchLatestHomeElectronic(getHomeElectronicId(DeviceType.AIR_CONDITION))
                }, { error(it.message) })
        }
    }

    /**
     * A Content-Disposition header is the sign that firmware exists; only then are MAC addresses
     * fetched, and that fetch sets isNewFirmware.
     */
    fun checkFirmwares() {
        rx {
            mRepository.checkFirmware(getCurrentRoom()?.roomName.orEmpty())
                .async()
                .subscribe({
                    if (it.headers()["Content-Disposition"] == null) return@subscribe
                    fetchMacAddresses()
                }, {
                    error(it.message)
                })
        }
    }

    /**
     * Downloads with HttpURLConnection, sending the access token in a "token" header and the
     * URL-encoded room name. The file name starts 10 characters after "filename=", past the
     * opening quote, and the last character is dropped. Example: attachment; filename="fw.bin"
     * gives fw.bin. File(...).name strips any directory part, and an older file of that name is
     * deleted first. The body is copied in 4096-byte chunks until read returns 0 or less. A status
     * other than 200 emits DOWNLOAD_FIRMWARE_FAIL. The connection emitted on success has already
     * been disconnected in finally.
     */
    fun downloadFirmware(): Single<HttpURLConnection> {
        return Single.create { emitter ->
            val newURL =
                Constants.firmwareBaseUrl() + "/api/v2/app/firmwares/" +
                    "?room_name=${URLEncoder.encode(getRoomName().toString(), "UTF-8")}"
            val connection = URL(newURL).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "GET"
                connection.setRequestProperty(
                    "token", mRepository.accessToken
                )
                connection.connect()
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val contentDisposition =
                        connection.getHeaderField("Content-Disposition")
                    if (contentDisposition != null) {
                        val index = contentDisposition.indexOf("filename=")
                        if (index > 0) {
                            fileName = File(
                                contentDisposition.substring(
                                    index + 10, contentDisposition.length - 1
                                )
                            ).name
                            File("${context.filesDir}/$fileName").delete()
                        }
                    }
                    // fileName!! throws when no download ever set a name, and the catch below
                    // turns that into an error.
                    val file = File(context.filesDir, fileName!!)
                    val outputStream = FileOutputStream(file)
                    val inputStream = connection.inputStream
                    var read: Int
                    val buf = ByteArray(4096)
                    while (true) {
                        read = inputStream.read(buf)
                        if (read > 0) {
                            outputStream.write(buf, 0, read)
                        } else break
                    }
                    outputStream.close()
                    inputStream.close()
                    emitter.onSuccess(connection)
                } else {
                    emitter.tryOnError(WfireException(WfireErrorCode.DOWNLOAD_FIRMWARE_FAIL))
                }
            } catch (e: Exception) {
                emitter.tryOnError(e)
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * The download runs on io and the remote manager call on main. The MAC defaults to "" when the
     * current room has none, and the IP is read from the Wi-Fi manager. On success a room marked
     * as failed has its "name/" entries removed and the result is saved with true; on failure the
     * room name is saved. Loading is cleared on both paths.
     */
    fun updateFirmware() {
        rx {
            downloadFirmware()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { loadingUpdateFirmware.value = true }
                .flatMapCompletable {
                    remoteManager.updateFirmware(
                        getMacAddress() ?: "", fileName ?: "",
                        getIPAddress()
                    )
                }.subscribe({
                    getRoomName()?.let {
                        if (isRoomUpdateFirmwareError) {
                            mRepository.saveRoomUpdateFirmwareError(
                                mRepository.getRoomError()
                                    .replace("${getRoomName()}/", ""), true
                            )
                        }
                    }
                    isUpdateFirmwareSuccess.postValue(true)
                    loadingUpdateFirmware.postValue(false)
                }, {
                    getRoomName()?.let {
                        mRepository.saveRoomUpdateFirmwareError(it)
                    }
                    isUpdateFirmwareSuccess.postValue(false)
                    loadingUpdateFirmware.postValue(false)
                })
        }
    }

    /**
     * The Wi-Fi manager's int holds the first octet in its lowest byte, so 0x0101A8C0 becomes
     * 192.168.1.1.
     */
    private fun getIPAddress(): String {
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val ip = wifiManager.connectionInfo.ipAddress
        return String.format(
            "%d.%d.%d.%d",
            ip and 0xff,
            ip shr 8 and 0xff,
            ip shr 16 and 0xff,
            ip shr 24 and 0xff
        )
    }

    /**
     * Uses setValue, which LiveData allows only on the main thread.
     */
    private fun error(message: String?) {
        error.value = message
    }

    /**
     * Only a dialog with content is published, and errors are ignored.
     */
    fun getDialog() {
        rx {
            mRepository
                .getDialog()
                .async()
                .subscribe({ dialog ->
                    if (dialog.isHasContent) {
                        serverDialog.value = dialog
                    }
                }, {})
        }
    }

    /**
     * Returns null when there is no current room. When there is one, rooms.value is non-null at
     * the cast, which then requires the list to be an ArrayList.
     */
    fun getRoomsBundle() = getCurrentRoom()?.let {
        Bundle().apply {
            putInt("extra_position_room", positionRoomRegister)
            putParcelableArrayList("extra_list_room", rooms.value as ArrayList<Room>)
        }
    }

    /**
     * Any other action, or a null message, leaves nextScreen unchanged.
     */
    fun handleElectronicConsumptionMessage(ecPostMessage: ECPostMessage?) {
        when (ecPostMessage?.action) {
            "moveToNotifications" ->
                nextScreen.value =
                    NotificationActivity::class to getRoomsBundle()
            "moveToSettings" ->
                nextScreen.value = SettingsActivity::class to getRoomsBundle()
            else -> Unit
        }
    }

    /**
     * Tells the notification setup whether the current room has an air conditioner.
     * extra_next_screen holds a class name that is built by reflection through its no-arg
     * constructor. A missing class or a failed constructor throws here.
     */
    private fun handleTimer(intent: Intent?) {
        mLocalNotification.setupNotifyUserForSettingTimer(
            getCurrentRoom()?.homeElectronicId(DeviceType.AIR_CONDITION) != null
        )
        intent?.getStringExtra("extra_next_screen")?.let {
            nextFragment.value = Class.forName(it).newInstance() as Fragment
        }
    }

    /**
     * A missing or unknown extra_next_activity sets nextScreen to null. The four settings
     * subscreens also pass their screen value on, but only when a rooms bundle exists.
     */
    private fun handleNextScreen(intent: Intent?) {
        intent?.let {
            val extraNext = intent.getIntExtra(
                "extra_next_activity", ScreenType.UNKNOWN.getValue()
            )
            nextScreen.value = when (extraNext) {
                ScreenType.SETTING.getValue() -> SettingsActivity::class to getRoomsBundle()
                ScreenType.SETTING_SCENARIO.getValue(),
                ScreenType.TERMS_OF_USE.getValue(),
                ScreenType.QUESTION_AND_ANSWER.getValue(),
                ScreenType.CHANGE_PASSWORD.getValue() -> {
                    SettingsActivity::class to getRoomsBundle()?.apply {
                        putInt("extra_next_activity", extraNext)
                    }
                }
                ScreenType.NOTIFICATION.getValue() -> {
                    NotificationActivity::class to getRoomsBundle()
                }
                else -> {
                    null
                }
            }
        }
    }

    /**
     * Uses postValue, so it may be called off the main thread. A rooms list that is not an
     * ArrayList is sent as an empty list.
     */
    fun handleRegisterIR(position: Int) {
        registerIRScreen.postValue(
            Bundle().apply {
                putBoolean("extra_from_setting", false)
                putBoolean("extra_from_home", true)
                putParcelableArrayList(
                    "extra_list_room",
                    rooms.value as? ArrayList<Room>
                        ?: arrayListOf()
                )
                putInt("extra_position_room", position)
            }
        )
    }

    /**
     * devicePosition is null without a bundle and 0 when the key is missing. isRegister changes
     * only when a bundle exists, and when it is true the rooms are fetched again so that
     * setNameRoomRegistered can move the position to roomRegister.
     */
    private fun handleRegisterElectronic(bundle: Bundle?) {
        val devicePosition = bundle?.getInt("extra_device_position")
        bundle?.let {
            isRegister = bundle.getBoolean("extra_from_select_room", false)
            if (isRegister) fetchRoomRegistered()
        }
        bundle?.getString("extra_type_device")?.let {
            currentTab.value =
                DeviceType.AIR_CONDITION.fromDeviceType(it, devicePosition, powerWebViewIsShow)
        }
    }

    /**
     * An electricity-consumption message takes priority. Otherwise the rooms and position come
     * from the bundle, and only the room-selection case keeps the current position. The tab is
     * then resolved and rooms are fetched if still unknown. handleRegisterElectronic runs last in
     * every case.
     */
    fun handleIntent(intent: Intent?) {
        val bundle = intent?.getBundleExtra("extra_args")
        if (bundle != null) {
            when {
                bundle.getParcelable<ECPostMessage?>(
                    "extra_electronic_consumption_message"
                ) != null -> {
                    handleElectronicConsumptionMessage(
                        bundle.getParcelable(
                            "extra_electronic_consumption_message"
                        )
                    )
                }
                // Not from room selection: the position defaults to the stored setting position,
                // and roomRegister becomes the first room's name, or "" if there is none.
                !bundle.getBoolean("extra_from_select_room", false) -> {
                    positionRoomRegister = bundle.getInt(
                        "extra_position_room",
                        mRepository.getSettingPositionRoom()
                    )
                    rooms.value = bundle.getParcelableArrayList("extra_list_room")
                    roomRegister = rooms.value?.firstOrNull()?.roomName.orEmpty()
                }
                else -> {
                    val selectedRooms =
                        bundle.getParcelableArrayList<Room>("extra_list_room")
                    if (!selectedRooms.isNullOrEmpty()) {
                        roomRegister = selectedRooms[0].roomName
                    }
                    rooms.value = bundle.getParcelableArrayList("extra_list_room")
                }
            }
            // Senders name the tab by its index with the electricity tab shown.
            val tab = Tab.values().firstOrNull { it.getRealIndex(true) == bundle.getInt("extra_tab_selector", -1) }
            // The received index is matched with the electricity tab shown, then re-expressed for
            // the current setting; no match, or a missing extra (-1), falls back to AIR_CONDITION.
            currentTab.value =
                (tab ?: Tab.AIR_CONDITION).getRealIndex(powerWebViewIsShow)
        }
        // Without rooms, the timer and next-screen handling wait until the fetch sets them, since
        // both need the current room.
        if (rooms.value == null) {
            fetchHomeElectronics {
                handleTimer(intent)
                handleNextScreen(intent)
            }
        } else {
            handleTimer(intent)
            handleNextScreen(intent)
            setNameRoomRegistered(rooms.value)
        }
        handleRegisterElectronic(bundle)
    }

    /**
     * Applied when the latest-state fetch fails.
     */
    fun setDefaultData() {
        currentTempAC.value = getString(R.string.code_scenario_off).splitMode(1)
        mode.value = getString(R.string.code_scenario_off).splitMode(0)
    }

    /**
     * With a blank stored mode and temperature, neither stored-value condition in
     * fetchLatestHEAtomicity can hold, so the next response is always applied.
     */
    fun clearMode() {
        mRepository.saveMode("", "", false)
    }

    /**
     * Returns null for a null appliance type.
     */
    fun getTextRegister(applianceType: String?): String? {
        return applianceType?.let {
            getString(
                DeviceType.AIR_CONDITION
                    .asRegisterState(it)
            )
        }
    }

    /**
     * Read from the repository on every access, and tab indices in handleIntent depend on it.
     */
    val powerWebViewIsShow get() = mRepository.powerWebViewIsShow

    /**
     * Refreshes the MAC list, then sends the current room's MAC with the main and sub paths, using
     * "" when no dialog pair was set. doOnSubscribe sits above subscribeOn and so runs on io,
     * hence postValue; doFinally runs after observeOn on main. On success the files are removed
     * and the name is reported; on failure the update is marked unsuccessful.
     */
    fun updateWifi() {
        rx {
            mRepository.getMacAddress()
                .doOnSubscribe { loadingUpdateFirmware.postValue(true) }
                .subscribeOn(Schedulers.io())
                .flatMapCompletable {
                    listMacAddress.run {
                        clear()
                        addAll(it.getListMac())
                    }
                    remoteManager.updateWifi(
                        getMacAddress() ?: "",
                        showDialogUpdateWifi.value?.first ?: "",
                        showDialogUpdateWifi.value?.second ?: ""
                    )
                }.observeOn(AndroidSchedulers.mainThread())
                .doFinally { loadingUpdateFirmware.value = false }
                .subscribe({
                    File(filePathWifiUpdate).delete()
                    File(filePathWifiUpdate.replace(".zip", "")).deleteDirectory()
                    sendFileNameWifiUpdate()
                }, {
                    isUpdateFirmwareSuccess.value = false
                })
        }
    }

    /**
     * Saves the archive into the downloads directory and unzips it there, expecting a folder with
     * the zip's name minus .zip. Of its .bin files, a name starting with 1 becomes main and one
     * starting with 2 becomes sub; with duplicates the last one listed wins. Errors are ignored.
     */
    fun checkWifiFirmware() {
        rx {
            mRepository.checkWifiFirmware(getRoomName() ?: "")
                .async()
                .loading(loadingUpdateFirmware)
                .flatMap { saveFile(it) }
                .map { file ->
                    file.unzip(getExternalFileDir())
                    file
                }
                .subscribe({
                    val files =
                        File(it.absolutePath.replace(".zip", "")).listFiles()
                    filePathWifiUpdate = it.absolutePath
                    var main = ""
                    var sub = ""
                    files?.forEach { file ->
                        if (file.absolutePath.endsWith(".bin")) {
                            val name =
                                file.absolutePath
                                    .substring((file.absolutePath.lastIndexOf("/") + 1))
                            when {
                                name.first().toString() == "1" ->
                                    main = file.absolutePath
                                name.first().toString() == "2" ->
                                    sub = file.absolutePath
                                else -> Unit
                            }
                        }
                    }
                    showDialogUpdateWifi.value =
                        Pair(first = main, second = sub)
                }, {})
        }
    }

    /**
     * The header loses "inline; filename=" and all quotes, and .name drops any path. Example:
     * inline; filename="wifi.zip" gives wifi.zip and fileNameWifiUpdate "wifi". A missing header
     * or body emits UPDATE_FIRMWARE_FAIL.
     */
    private fun saveFile(response: Response<ResponseBody>): Single<File> {
        return Single.create { emitter ->
            try {
                val contentDisposition = response.headers()["Content-Disposition"]
                val body = response.body()
                if (contentDisposition != null && body != null) {
                    val fileName = File(
                        contentDisposition.replace("inline; filename=", "")
                            .replace("\"", "")
                    ).name
                    val file = File(getExternalFileDir(), fileName)
                    fileNameWifiUpdate = file.name.replace(".zip", "")
                    file.sink().buffer().use { buffer ->
                        buffer.writeAll(body.source())
                    }
                    emitter.onSuccess(file)
                } else {
                    emitter.onError(WfireException(WfireErrorCode.UPDATE_FIRMWARE_FAIL))
                }
            } catch (e: IOException) {
                e.printStackTrace()
                emitter.onError(e)
            }
        }
    }

    /**
     * Above Android P this uses the app's own downloads directory, and on P and below the public
     * Downloads directory. The result is null when the directory is unavailable.
     */
    private fun getExternalFileDir(): File? {
        return (
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            } else {
                @Suppress("DEPRECATION")
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                // deprecated in API 29
            }
            )?.absoluteFile
    }

    /**
     * Final Wi-Fi step: the server's answer decides isUpdateFirmwareSuccess.
     */
    private fun sendFileNameWifiUpdate() {
        rx {
            mRepository.sendFileNameWifiUpdate(fileNameWifiUpdate, getRoomName() ?: "")
                .async()
                .loading(loadingUpdateFirmware)
                .subscribe({
                    isUpdateFirmwareSuccess.value = true
                }, {
                    isUpdateFirmwareSuccess.value = false
                })
        }
    }

    /**
     * Unknown or null activation defers to ac.
     */
    fun checkAirconActivation(ac: Boolean): Boolean {
        return when (airconActivation) {
            getString(R.string.code_ac_off) -> false
            getString(R.string.code_ac_on) -> true
            else -> ac
        }
    }

    /**
     * Null without a current room; offset is passed through unchanged.
     */
    fun getHomeElectronicId(deviceType: DeviceType, offset: Int = 1) =
        getCurrentRoom()?.homeElectronicId(deviceType, offset)

    fun getCurrentRoom(): Room? {
        return rooms.value?.getOrNull(positionRoomRegister)
    }

    /**
     * First MAC entry whose room name matches the current room; null when none match or the list
     * is empty.
     */
    fun getMacAddress(): String? {
        return listMacAddress.firstOrNull {
            it.getRoomName() == getRoomName()
        }?.getMacAddress()
    }

    /**
     * On success isNewFirmware is set and the MAC list is replaced entirely.
     */
    fun fetchMacAddresses() {
        rx {
            mRepository.getMacAddress()
                .async()
                .subscribe({
                    isNewFirmware.value = true
                    listMacAddress.clear()
                    listMacAddress.addAll(it.getListMac())
                }, {
                    error(it.message)
                })
        }
    }

    fun setCurrentStateTable(currentStateTable: Boolean) {
        this.currentStateTable = currentStateTable
    }

    /**
     * The stored string is split on "/" and only checked when there are at least two pieces. "A/"
     * gives [A, ""], so room A counts as failed, while a plain "A" never matches.
     */
    val isRoomUpdateFirmwareError: Boolean get() {
        val room: MutableList<String> = mRepository.getRoomError().split("/") as MutableList<String>
        if (room.size >= 2) {
            room.forEachIndexed { _, s ->
                if (getRoomName() == s) return true
            }
        }
        return false
    }

    fun getRoomName(): String? {
        return getCurrentRoom()?.roomName
    }

    /**
     * True when the list holds at least one room besides the trailing add-new entry.
     */
    val irRemoteRegistered: Boolean get() {
        return listRoomRegister.any { !it.second }
    }

    fun onSwitchPowerLight() {
        mAnalytics.logWorkingTimeLight(getRoomName() ?: "")
    }

    fun onSwitchPowerAc() {
        mAnalytics.logWorkingTimeAc(getRoomName() ?: "")
    }

    fun onSwitchPowerTv() {
        mAnalytics.logWorkingTimeTv(getRoomName() ?: "")
    }

    /**
     * False when the manager is unavailable; either the network or the GPS provider is enough.
     */
    fun isLocationServiceTurnOn(): Boolean {
        val locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        return locationManager?.run {
            isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                isProviderEnabled(LocationManager.GPS_PROVIDER)
        } == true
    }

    /**
     * True when the position points at the add-new entry; get throws when the position is -1 or
     * out of range.
     */
    fun isNextScreenConnectRemoteSelectType(): Boolean {
        return listRoomRegister.run { get(positionRoomRegister).second }
    }

    fun onLaunchedSleepApp() {
        mAnalytics.logAlarmWidgetLaunched()
    }

    fun onPowerWebViewLaunched() {
        mAnalytics.logPowerWebViewLaunch()
    }

    fun onGoToSetting() {
        mAnalytics.logEnterSettingScreen()
    }

    fun onSendingCommand(applianceType: String, temp: Int, homeElectronicLog: String) {
        mAnalytics.logHomeApplianceControl(
            getRoomName() ?: "",
            applianceType,
            temp.toString(),
            homeElectronicLog
        )
    }

    /**
     * Index 0 is cool, 1 is heat and 3 is auto without a temperature; every other index, 2
     * included, is dry. Example: 1 with "25" gives the heat code followed by 25.
     */
    fun codeSendCommand(index: Int, temp: String): String {
        return when (index) {
            0 -> getString(R.string.code_ac_cool) + temp
            1 -> getString(R.string.code_ac_heat) + temp
            3 -> getString(R.string.code_ac_auto)
            else -> getString(R.string.code_ac_dry) + temp
        }
    }

    @SuppressLint("CheckResult")
    fun sendCommand(code: String, position: Int): Completable {
        return mRepository
            .sendCommand(code, position)
            .async()
            .loading(loading)
    }

    /**
     * Converts a temperature to its offset in the mode's range, so heat 23 gives 3 and cool 29
     * gives 7. A value outside the range makes first() throw NoSuchElementException.
     */
    fun currentPositionTemp(position: Int): Int {
        return if (mode.value == getString(R.string.code_heat)) {
            (20..27).first { it == position } - 20
        } else (22..29).first { it == position } - 22
    }

    fun isSeenShowGoogleHome() = mRepository.getGoogleHomeTutSeen()

    fun seenGoogleHomeTutorial() {
        mRepository.saveGoogleHomeTutorialSeen()
    }

    /**
     * Defaults to the current position.
     */
    fun saveSettingPositionRoom(position: Int = positionRoomRegister) {
        mRepository.setSettingPositionRoom(position)
    }

    /**
     * Returns true only when it adopts a stored position that differs from the current one, as
     * stored 2 with current 0 sets 2. Coming from room selection keeps the current position and
     * returns false.
     */
    fun checkSettingChooseRoom(intent: Intent): Boolean {
        val bundle = intent.getBundleExtra("extra_args")
        if (bundle != null && bundle.getBoolean("extra_from_select_room")) {
            return false
        } else if (positionRoomRegister != mRepository.getSettingPositionRoom()) {
            positionRoomRegister = mRepository.getSettingPositionRoom()
            return true
        }
        return false
    }

    companion object
}
