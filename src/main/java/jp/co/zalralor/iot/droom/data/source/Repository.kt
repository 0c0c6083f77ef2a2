/*
 * Repository sits between the app and two back ends: most methods pass straight through to mApi,
 * and a few add local side effects to the returned Rx streams. Those side effects store the access
 * token after activation or login, wipe SharedPrefs after logout or account deletion, cache the
 * user location and save user id and contract number whenever rooms load. Like any Rx side effect,
 * they run only when a caller subscribes and the call succeeds. FCM token sync runs after each
 * login and activation, and it keeps a pending push state in prefs when the server can't be told
 * yet. Each new instance registers itself with the header interceptor while it is being
 * constructed.
 */
package jp.co.zalralor.iot.droom.data.source

import android.text.TextUtils

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId

import io.reactivex.Completable
import io.reactivex.Single

import jp.co.zalralor.iot.droom.data.PushState
import jp.co.zalralor.iot.droom.data.Room
import jp.co.zalralor.iot.droom.data.ScenarioDevice
import jp.co.zalralor.iot.droom.data.UserLocation
import jp.co.zalralor.iot.droom.data.source.local.SharedPrefs
import jp.co.zalralor.iot.droom.data.source.remote.HouseRentApi
import jp.co.zalralor.iot.droom.data.source.remote.middleware.AddHeaderInterceptor
import jp.co.zalralor.iot.droom.features.wifiremote.DeviceType
import jp.co.zalralor.iot.droom.utils.async

/**
 * Holds no network state of its own; apart from settingPositionRoom, everything persistent lives
 * in SharedPrefs.
 */
class Repository(private val mSharedPrefs: SharedPrefs
                 , private val mApi: HouseRentApi
                 , interceptor: AddHeaderInterceptor) {

    /**
     * Kept only in memory, starting at 0, so it resets whenever a new Repository is created,
     * unlike the values stored in SharedPrefs.
     */
    private var settingPositionRoom = 0

    fun getSettingPositionRoom() = settingPositionRoom

    fun setSettingPositionRoom(position: Int) {
        settingPositionRoom = position
    }

    init {
        // Hands this instance to the interceptor, so every Repository built, cached or not,
        // becomes the interceptor's repository.
        interceptor.setRepository(this)
    }

    companion object {
        private var cachedInstance: Repository? = null

        /**
         * The first call builds and caches the instance; later calls return it and ignore the
         * arguments passed to them.
         */
        fun getInstance(sharedPrefs: SharedPrefs, api: HouseRentApi, itc: AddHeaderInterceptor): Repository {
            return cachedInstance ?: Repository(sharedPrefs, api, itc).also {
                cachedInstance = it
            }
        }
    }


    fun sendCommand(code: String, sequenceNumber: Int, testSignal: Boolean = false): Completable {
        // The API takes the test flag as the strings "yes" or "no", not as a boolean.
        return mApi.sendCommand(code, sequenceNumber, if (testSignal) "yes" else "no")
    }

    /**  API Calls */

    fun register(email: String, password: String): Completable {
        return mApi.register(email, password)
    }

    fun activate(contractNumber: String, phoneNumber: String, authenticationCode: String, email: String, password: String): Completable {
        return mApi.activate(contractNumber, phoneNumber, authenticationCode, email, password)
                .doOnSuccess {
                    // The token is saved before syncFcmToken runs. That way syncFcmToken sees a
                    // non-blank accessToken and sends the FCM token to the server instead of only
                    // recording a pending state.
                    mSharedPrefs.accessToken = it.accessToken
                    mSharedPrefs.contractNumber = contractNumber
                    // Sync fcm token
                    syncFcmToken()
                }
                .toCompletable()
    }

    fun login(account: String, password: String) = mApi.login(account, password)
            .doOnSuccess {
                // Same order as in activate: store the token first, then sync. The caller still
                // receives the login response.
                mSharedPrefs.accessToken = it.accessToken
                // Sync fcm token
                syncFcmToken()
            }

    fun logout(): Completable {
        val token = mSharedPrefs.fcmToken
        // With a stored FCM token, the server is first told to turn push OFF, and logout happens
        // only after that succeeds. If that update fails, the whole Completable errors and the
        // server logout and clearing of prefs never happen.
        return if (token.isNotEmpty())
            mApi.updateFcmToken(token, "android", PushState.OFF.lowerName)
                    .flatMapCompletable { logoutComplete() }
        else logoutComplete()
    }

    fun logoutComplete(): Completable = mApi.logout()
            .doOnComplete {
                // Prefs are wiped only after the server logout completes. An error leaves the
                // access token, so isLogin stays true.
                clearPrefs()
            }

    fun clearPrefs() {
        mSharedPrefs.clear()
    }

    fun resetPassword(email: String) = mApi.resetPassword(email)

    fun changePassword(password: String) = mApi.changePassword(password)

    fun getHomeElectronics(): Single<List<Room>> {
        return mApi.getHomeElectronics()
                .map {
                    // Each successful load overwrites the stored user id and contract number, with
                    // nulls saved as empty strings.
                    saveUserInformation(it.userId, it.contractNumber)
                    it.rooms
                }
    }

    fun getVersion(): Single<String> {
        return mApi.getVersion().map { it.version }
    }

    fun registerWfirexDevice(macAddress: String, room: Room): Completable {
        return mApi.registerWfirexDevice(macAddress, room.roomName)
    }

    fun registerHomeElectronic(deviceId: String, type: String, roomName: String, rentRoomId: Int) = mApi.registerHomeElectronic(deviceId, type, roomName, rentRoomId)

    fun getLatestHomeElectronic(rentRoomId: Int) = mApi.getLatestHomeElectronic(rentRoomId)

    fun getTimer(id: Int) = mApi.getTimer(id)

    fun setTimer(id: Int, hour: Int?, weekEveryDay: String?, isConstantTime: String?, execDay: String?) = mApi.setTimer(id, hour, weekEveryDay, isConstantTime, execDay)

    fun readNotification(id: Int) = mApi.readNotification(id)

    fun getListRoom() = mApi.getListRoom().map { it.listRoom }

    fun deleteAccount(): Completable {
        val token = mSharedPrefs.fcmToken
        // Same two-step flow as logout: push OFF first, then delete. A failed push update stops
        // the deletion.
        return if (token.isNotEmpty())
            mApi.updateFcmToken(token, "android", PushState.OFF.lowerName)
                    .flatMapCompletable {
                        deleteAccountComplete()
                    }
        else deleteAccountComplete()
    }

    fun deleteAccountComplete(): Completable = mApi.deleteAccount()
            .doOnComplete {
                clearPrefs()
            }

    fun getNotifications() = mApi.getNotifications()

    fun pushGoHome() = mApi.pushGoHome()

    fun getNotification(userNoticeId: Int) = mApi.getNotification(userNoticeId)

    fun getDialog() = mApi.getDialog()

    fun userCheck(contractNumber: String, phoneNumber: String) = mApi.userCheck(contractNumber, phoneNumber)

    fun getElectrics(from: String, to: String, type: String) = mApi.getElectrics(from, to, type)

    fun sendTestSignal(deviceId: String, roomName: String): Completable {
        return mApi.getMacAddress()
                .flatMapCompletable { macResponse ->
                    val macAddress = macResponse.listMac.firstOrNull { host -> host.roomName == roomName }?.macAddress
                            ?: ""
                    mApi.sendTestSignal(deviceId, macAddress)
                }
    }

    fun sendFileNameWifiUpdate(fileName: String, roomName: String) = mApi.sendFileWifiUpdate(fileName, roomName)

    fun checkWifiFirmware(roomName: String) = mApi.checkWifiFirmware(roomName)

    fun getDeviceSerials() = mApi.getDeviceSerials()

    fun checkFirmware(roomName: String) = mApi.checkFirmware(roomName)

    fun getMakers(type: String) = mApi.getMakers(type).map { it.listMaker }

    fun getAwsThing() = mApi.getAwsThing().map { it.thing }

    fun getMacAddress() = mApi.getMacAddress()

    fun saveUserInformation(userId: String?, contractNumber: String?) {
        mSharedPrefs.userId = userId ?: ""
        mSharedPrefs.contractNumber = contractNumber ?: ""
    }

    val userId: String
    get() = mSharedPrefs.userId

    val accessToken
    get() = mSharedPrefs.accessToken

    val contractNumber
    get() = mSharedPrefs.contractNumber

    fun getUserLocation(): Single<UserLocation> {
        val location = mSharedPrefs.userLocation
        // Once a location is cached, later calls return it without calling the API. The first
        // successful fetch fills the cache.
        return if (location == null)
            mApi.getUserLocation()
                    .doOnSuccess {
                        mSharedPrefs.userLocation = it
                    }
        else
            Single.just(location)
    }

    fun seenTutorial() {
        mSharedPrefs.tutorialShowed = true
    }

    fun saveIRRemoteSkiped() {
        mSharedPrefs.isIRRemoteSkiped = true
    }

    fun saveShouldGoToSettingForPermission() {
        mSharedPrefs.shouldGoToSettingForPermission = true
    }

    fun saveGoogleHomeTutorialSeen() {
        mSharedPrefs.googleHomeTut = true
    }

    fun getGoogleHomeTutSeen() = mSharedPrefs.googleHomeTut

    fun getTutorialShowed() = mSharedPrefs.tutorialShowed

    fun isIRRemoteSkiped() = mSharedPrefs.isIRRemoteSkiped

    /**
     * Logged in means only that a non-empty access token is stored.
     */
    fun isLogin() = !TextUtils.isEmpty(mSharedPrefs.accessToken)

    fun getShouldGoToSettingForPermission() = mSharedPrefs.shouldGoToSettingForPermission

    fun getScenario(scenarioCode: String, room: Room): Single<List<ScenarioDevice>> {
        // An empty scenario list from the server is replaced with defaults.
        // "scenario_good_morning" gives both devices on, and any other code gives both off.
        return mApi.getScenario(scenarioCode, room.roomName)
                .flattenAsObservable { list ->
                    if (list.isEmpty()) initScenarioData(scenarioCode == "scenario_good_morning") else list
                }
                .map {
                    // Each returned device is mutated in place. It is enabled only if the room has
                    // a device of the same type whose sequenceNumber is 1. For example, a room
                    // with a light at sequence 1 and an air conditioner only at sequence 2 yields
                    // light enabled and air conditioner disabled.
                    it.enable = room.devices?.firstOrNull { device -> (it.name == device.type && device.sequenceNumber == 1) } != null
                    it
                }
                .toList()
    }

    fun initScenarioData(morning: Boolean): List<ScenarioDevice> {
        // The default pair is always air conditioner then light, both with the same on/off value.
        return listOf(
                ScenarioDevice(DeviceType.AIR_CONDITION.value, if (morning) "on" else "off"),
                ScenarioDevice(DeviceType.LIGHT_BULB.value, if (morning) "on" else "off"))
    }

    fun saveScenario(scenarioCode: String, roomName: String, aircon: String, light: String) = mApi.saveScenario(scenarioCode, roomName, aircon, light)

    fun savePowerWebViewVisibility(visibility: Boolean) {
        mSharedPrefs.powerWebViewIsShow = visibility
    }

    val powerWebViewConfig get() = mSharedPrefs.powerWebViewConfig

    fun savePowerWebViewConfig(url: String?) {
        mSharedPrefs.powerWebViewConfig = url
    }

    val powerWebViewIsShow
    get() = mSharedPrefs.powerWebViewIsShow

    fun checkAirconActivation() = mApi.checkAirconActivation().map { it.aircon ?: "" }

    fun checkPowerWebViewVisibility() = mApi.checkAuthorize()
            .map {
                // Uses the first map in authElectric that has a "webview" key. Both a missing key
                // and a null value result in false.
                val elems = it.authElectric.firstOrNull { it.containsKey("webview") }
                elems?.get("webview") as Boolean? ?: false
            }

    fun checkChartVisible() = mApi.checkAuthorize()
            .map {
                // Same lookup as checkPowerWebViewVisibility, but for the "electrics" key.
                val elems = it.authElectric.firstOrNull { it.containsKey("electrics") }
                elems?.get("electrics") as Boolean? ?: false
            }

    fun saveMode(mode: String, temp: String, currentStateTable: Boolean) {
        mSharedPrefs.currentMode = mode
        mSharedPrefs.currentTemp = temp
        mSharedPrefs.currentStateTable = currentStateTable
    }

    fun getCurrentMode() = mSharedPrefs.currentMode
    fun getCurrentTemp() = mSharedPrefs.currentTemp
    fun getCurrentStateTable() = mSharedPrefs.currentStateTable


    fun saveRoomUpdateFirmwareError(roomName: String, clear: Boolean = false) {
        // When clear is true, clearRoomError runs before the new room name is stored. Otherwise
        // the previous value is simply overwritten.
        if(clear) {
            mSharedPrefs.clearRoomError()
        }
        mSharedPrefs.roomUpdateError = roomName
    }
    fun getRoomError() = mSharedPrefs.roomUpdateError
    /** fcm token related. */

    /**
     * Update latest fcm token to server.
     */
    fun syncFcmToken(newToken: String? = null, forcedState: PushState? = null) {
        // A token passed in, for example the one fetched from Firebase below, is persisted before
        // anything else so later syncs can reuse it.
        if (newToken != null) mSharedPrefs.fcmToken = newToken
        // If token is empty
        val token = newToken ?: mSharedPrefs.fcmToken
        // With no token known, it asks Firebase asynchronously and recurses with the result,
        // forcing the state to ON. A failed task or empty token ends the sync silently.
        if (token.isBlank()) {
            FirebaseInstanceId.getInstance().instanceId
                    .addOnCompleteListener(OnCompleteListener { task ->
                        if (!task.isSuccessful) return@OnCompleteListener
                        // Get new Instance ID token
                        if (!task.result?.token.isNullOrEmpty())
                            syncFcmToken(task.result?.token, PushState.ON)
                    })
        } else {
            // forcedState wins. Otherwise the pending state saved in prefs is parsed, and when
            // PushState.of returns null nothing is sent.
            val pushState = forcedState ?: PushState.of(mSharedPrefs.pushState)
            // If token is updated or push notification state is not record in server.
            if (!token.isBlank() && pushState != null) {
                // If user is log out
                if (accessToken.isBlank()) mSharedPrefs.pushState = pushState.name
                else mApi.updateFcmToken(token,
                        "android",
                        pushState.lowerName)
                        .async()
                        .subscribe({
                            // Clear the pending state when success.
                            mSharedPrefs.pushState = ""
                        }, {
                            // Retain state when error.
                            mSharedPrefs.pushState = pushState.name
                        })
            }
        }
    }

    fun getSensor(roomName: String) = mApi.getSensor(roomName)
}
