/*
 * Loads the four scenario device lists for one room and lets the user toggle and save entries,
 * publishing everything through LiveData. getScenario fetches every home electronics room, keeps
 * those whose name matches, remembers that name in roomName and zips four repository scenario
 * queries into one Scenario. saveScenario flips one device in a list, gathers the air-conditioner
 * and light statuses from that list and sends them to the repository, undoing the flip if saving
 * fails. roomName is shared state: saveScenario skips saving while it is null, and onSavedScenario
 * requires it to be non-null.
 */
package jp.co.zalralor.iot.droom.features.settings.scenario

import android.app.Application

import androidx.lifecycle.MutableLiveData

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function4
import io.reactivex.schedulers.Schedulers

import jp.co.zalralor.iot.droom.base.BaseViewModel
import jp.co.zalralor.iot.droom.data.Room
import jp.co.zalralor.iot.droom.data.ScenarioDevice
import jp.co.zalralor.iot.droom.data.source.Repository
import jp.co.zalralor.iot.droom.features.wifiremote.DeviceType
import jp.co.zalralor.iot.droom.utils.async
import jp.co.zalralor.iot.droom.utils.loading

class ScenarioSettingViewModel(context: Application,
                               private val repository: Repository): BaseViewModel(context) {

    /**
     * Set by getScenario for the matched room or by setRoomName; used as the room key when saving
     * and logging.
     */
    private var roomName: String?= null
    val morningScenario = MutableLiveData<List<ScenarioDevice>>()
    val nightScenario = MutableLiveData<List<ScenarioDevice>>()
    val goodNightScenario = MutableLiveData<List<ScenarioDevice>>()
    val goodMorningScenario = MutableLiveData<List<ScenarioDevice>>()
    val error = MutableLiveData<Throwable>()
    /**
     * Each scenario has its own loading flag so a save shows progress only for its list, while a
     * full load drives all four together.
     */
    val morningScenarioLoading = MutableLiveData<Boolean>()
    val nightScenarioLoading = MutableLiveData<Boolean>()
    val goodNightScenarioLoading = MutableLiveData<Boolean>()
    val goodMorningScenarioLoading = MutableLiveData<Boolean>()

    fun getScenario(currentRoomName: String) {
        rx {
            repository.getHomeElectronics()
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe {
                        // Raises all four loading flags for the whole fetch; postValue lets this
                        // run off the main thread.
                        loading(true)
                    }
                    .doAfterTerminate {
                        loading(false)
                    }
                    .toObservable()
                    .flatMap {
                        // Flattens the room list so each room is filtered and queried on its own.
                        Observable.fromIterable(it)
                    }
                    .filter {
                        it.roomName == currentRoomName
                    }
                    .flatMapSingle {
                        // If several rooms share the name, each one is queried and roomName keeps
                        // the last one mapped.
                        roomName = it.roomName
                        getSingleScenario(it)
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Empty lists are skipped, so a list already shown stays as it was rather
                        // than being cleared.
                        if (it.morningScenario.isNotEmpty()) {
                            morningScenario.value = it.morningScenario
                        }
                        if (it.nightScenario.isNotEmpty()) {
                            nightScenario.value = it.nightScenario
                        }
                        if (it.goodMorningScenario.isNotEmpty()) {
                            goodMorningScenario.value = it.goodMorningScenario
                        }
                        if (it.goodNightScenario.isNotEmpty()) {
                            goodNightScenario.value = it.goodNightScenario
                        }
                    }, {
                        error.value = it
                    })
        }
    }

    fun getSingleScenario(room: Room): Single<Scenario> {
        // Arguments are zipped in this order, so morning is "scenario_see_you", night is
        // "scenario_at_home", then good night and good morning; any failing query fails the whole
        // Single.
        return Single.zip(repository.getScenario("scenario_see_you", room),
                repository.getScenario("scenario_at_home", room),
                repository.getScenario("scenario_good_night", room),
                repository.getScenario("scenario_good_morning", room),
                Function4<List<ScenarioDevice>, List<ScenarioDevice>, List<ScenarioDevice>, List<ScenarioDevice>, Scenario> { morning, night, goodNight, goodMorning ->
                    Scenario(morning, night, goodNight, goodMorning) })
    }

    fun loading(isLoading: Boolean) {
        morningScenarioLoading.postValue(isLoading)
        nightScenarioLoading.postValue(isLoading)
        goodNightScenarioLoading.postValue(isLoading)
        goodMorningScenarioLoading.postValue(isLoading)
    }

    /**
     * Picks one of four analytics events from two flags, for example isAircon true and
     * isHomeScenario false logs the off-home air-con event.
     */
    fun onSavedScenario(isAircon: Boolean, isHomeScenario: Boolean) {
        if (isAircon) {
            if (isHomeScenario) {
                mAnalytics.logScenarioBackHomeAcOn(roomName!!)
            } else {
                mAnalytics.logScenarioOffHomeAcOn(roomName!!)
            }
        } else {
            if (!isAircon) {
                if (isHomeScenario) {
                    mAnalytics.logScenarioBackHomeLightOn(roomName!!)
                } else {
                    mAnalytics.logScenarioOffHomeLightOn(roomName!!)
                }
            }
        }
    }

    fun saveScenario(scenarioCode: String, position: Int, isOn: Boolean) {
        val scenario: MutableLiveData<List<ScenarioDevice>>
        val loadingData: MutableLiveData<Boolean>

        // Maps the repository code to its list and loading flag; an unknown code returns without
        // changing anything.
        when (scenarioCode) {
            "scenario_at_home" -> {
                scenario = nightScenario
                loadingData = nightScenarioLoading
            }
            "scenario_good_night" -> {
                scenario = goodNightScenario
                loadingData = goodNightScenarioLoading
            }
            "scenario_see_you" -> {
                scenario = morningScenario
                loadingData = morningScenarioLoading
            }
            "scenario_good_morning" -> {
                scenario = goodMorningScenario
                loadingData = goodMorningScenarioLoading
            }
            else -> return
        }
        var airCon = ""
        var light = ""
        scenario.value?.let {
            // Changes the device inside the current list; position must be a valid index into that
            // list.
            it[position].setActive(isOn)
            it.forEach {
                if (it.name == DeviceType.AIR_CONDITION.value) {
                    // If a type appears more than once, the last matching device's status is the
                    // one sent.
                    airCon = it.status
                } else if (it.name == DeviceType.LIGHT_BULB.value) {
                    light = it.status
                }
            }
        }
        // Saves only when the room is known and both an air conditioner and a light were found in
        // the list.
        if (roomName != null && airCon.isNotEmpty() && light.isNotEmpty()) {
            rx {
                repository.saveScenario(scenarioCode, getRoomName()!!, airCon, light).async()
                        .loading(loadingData)
                        .subscribe({
                            // Analytics is logged only when a device was switched on, and its type
                            // picks air-con or light.
                            if (isOn) {
                                scenario.value?.let {
                                    onSavedScenario(it[position].name == DeviceType.AIR_CONDITION.value, scenarioCode == "scenario_at_home")
                                }
                            }
                        }, {
                            error.value = it
                            val changeScenario = scenario.value?.get(position)
                            // Reverts the local toggle so the list matches what was stored.
                            changeScenario?.setActive(!isOn)
                            // Reassigns the same list so observers are notified of the reverted
                            // state.
                            scenario.value = scenario.value
                        })
            }
        }
    }

    fun getRoomName(): String? {
        return roomName
    }

    fun setRoomName(roomName: String?) {
        this.roomName = roomName
    }
}
