/*
 * Holds the air conditioner's on, off and at-home timer strings and loads and saves them through
 * the repository. Assigning homeViewModel resolves the device id, so it must come before
 * loadTimer. selectedTimer must also be assigned before a load succeeds or setTime runs. A load or
 * save copies the timer values into the *Current snapshots. setTime and checkMode compare a picked
 * time with the matching snapshot to decide whether the config button is disabled.
 */
package jp.co.zalralor.iot.droom.features.home.timer

import android.app.Application

import androidx.lifecycle.MutableLiveData

import java.util.Calendar

import jp.co.zalralor.iot.droom.base.BaseViewModel
import jp.co.zalralor.iot.droom.data.source.Repository
import jp.co.zalralor.iot.droom.features.home.HomeViewModel
import jp.co.zalralor.iot.droom.features.wifiremote.DeviceType
import jp.co.zalralor.iot.droom.utils.async
import jp.co.zalralor.iot.droom.utils.loading
import jp.co.zalralor.iot.droom.utils.notifyValueChanged

class TimerViewModel (context: Application, val repository: Repository): BaseViewModel(context) {
    val onTimer = MutableLiveData<String>()
    val offTimer = MutableLiveData<String>()
    val atHomeTimer = MutableLiveData<String>()
    val loading = MutableLiveData<Boolean>()
    val isDisableBtnConfig = MutableLiveData<Boolean>()
    private var timerId: Int? = null
    var modeCurrent: Int = MODE_ON

    var onTimerCurrent: String? = null
    var offTimerCurrent: String? = null
    var atHomeTimerCurrent: String? = null
    lateinit var selectedTimer: MutableLiveData<String>

    var homeViewModel: HomeViewModel? = null
        set(value) {
            field = value
            // Falls back to -1 when homeViewModel is null or it returns no id.
            homeElectronicId = value?.getHomeElectronicId(DeviceType.AIR_CONDITION) ?: -1
        }

    private var homeElectronicId: Int = -1
    fun loadTimer() {
        rx { repository.getTimer(homeElectronicId).async()
            .doOnSubscribe { loading(true) }
            .doOnEvent { _, _ -> loading(false) }
            .subscribe({
                atHomeTimer.value = it.atHome
                offTimer.value = it.off
                onTimer.value = it.on
                // Kept so that setTimer can send it back; it is null until a load succeeds.
                timerId = it.timerId
                onTimerCurrent = it.on
                offTimerCurrent = it.off
                atHomeTimerCurrent = it.atHome
                selectedTimer.notifyValueChanged()
            }, {
                // A failed load leaves the config button enabled.
                isDisableBtnConfig.value = false
                error(it.message)
            }) }
    }

    fun setTimer() {
        rx { repository.setTimer(homeElectronicId,
                timerId, onTimer.value, offTimer.value, atHomeTimer.value).async()
                .loading { loading(it)}
                .subscribe({
                    // After a save, the snapshots match the values that were sent, so the button
                    // stays disabled until the time is edited again.
                    onTimerCurrent = onTimer.value
                    offTimerCurrent = offTimer.value
                    atHomeTimerCurrent = atHomeTimer.value
                    isDisableBtnConfig.value = true
                }, {
                    error(it.message)
                })}
    }

    fun setTime(mode: Int, h: Int, m: Int) {
        // For example, h=7 and m=5 give "07:05".
        selectedTimer.value = String.format("%02d", h)+ ":" + String.format("%02d", m)
        checkMode(mode, selectedTimer.value)
    }

    fun checkMode(mode: Int, value: String?) {
        val result = when (mode) {
            MODE_ON -> {
                onTimerCurrent == value
            }
            MODE_OFF -> {
                offTimerCurrent == value
            }
            else -> {
                //MODE_ATHOME
                atHomeTimerCurrent == value
            }
        }
        // True means the picked time equals the saved one. Any mode other than MODE_ON or MODE_OFF
        // is compared with the at-home snapshot.
        isDisableBtnConfig.value = result
    }

    fun error(message: String?) {
        homeViewModel?.error?.value = message
    }

    fun loading(data: Boolean) {
        homeViewModel?.loading?.value = data
        loading.value = data
    }

    fun convertCurrentTimer(tenOfHourStr: String, hourStr: String, tenOfMinuteStr: String, minuteStr: String): Pair<Int, Int> {
        val h: Int
        val m: Int
        // For example, "1", "9", "3", "0" give 19:30. If any string is not a number, such as "-",
        // the current time is used instead. Results are not range-checked.
        if (tenOfHourStr.toIntOrNull() != null && hourStr.toIntOrNull() != null && tenOfMinuteStr.toIntOrNull() != null && minuteStr.toIntOrNull() != null ) {
            h  = tenOfHourStr.toInt() * 10 + hourStr.toInt()
            m = tenOfMinuteStr.toInt() * 10 + minuteStr.toInt()
        } else {
            h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            m = Calendar.getInstance().get(Calendar.MINUTE)
        }

        return Pair(h, m)
    }

    companion object {
        /**
         * These mode values select which snapshot checkMode compares against.
         */
        val MODE_ON = 0
        val MODE_OFF = 1
        val MODE_ATHOME = 2
    }
}
