/*
 * Loads electricity chart data for a week, month or year window and publishes the result, errors
 * and loading state through MediatorLiveData. `typeChart` picks the window kind, and `weekMinus`,
 * `monthMinus` and `yearMinus` hold how far back from `dateTime` that window sits. Next and
 * previous navigation change the offset, fetch the data and return a title. Room data loaded by
 * `getHomeElectrics` fills `listRoom`, which `sendCommandAircon` then scans to send
 * air-conditioner commands while `request` and `totalRequest` track how many are still pending.
 */
package jp.co.zalralor.iot.droom.features.chartelectric

import android.app.Application

import androidx.lifecycle.MediatorLiveData

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.BaseViewModel
import jp.co.zalralor.iot.droom.data.Room
import jp.co.zalralor.iot.droom.data.source.Repository
import jp.co.zalralor.iot.droom.data.source.remote.response.ElectricResponse
import jp.co.zalralor.iot.droom.features.wifiremote.DeviceType
import jp.co.zalralor.iot.droom.utils.async
import jp.co.zalralor.iot.droom.utils.getDay
import jp.co.zalralor.iot.droom.utils.getMonth
import jp.co.zalralor.iot.droom.utils.getYear
import jp.co.zalralor.iot.droom.utils.loading
import jp.co.zalralor.iot.droom.utils.replacePrefix

import org.joda.time.DateTime

class ChartElectricViewModel(
    context: Application,
    private val repository: Repository
) : BaseViewModel(context) {

    /**
     * Created once on first access and never refreshed, so every window and title is measured from
     * that same moment for the life of the ViewModel.
     */
    val dateTime: DateTime by lazy { DateTime() }
    /**
     * 0 selects week, 1 month and 2 year; any other value makes navigation return null or ""
     * without fetching, and makes `isCurrentDate` return true.
     */
    var typeChart: Int = 0
    /**
     * Counted in days and stepped by 7, so 14 means two weeks back; zero means the current period.
     */
    private var weekMinus: Int = 0
    private var monthMinus: Int = 0
    private var yearMinus: Int = 0
    val isBackScreen: MediatorLiveData<Boolean> = MediatorLiveData()
    val listRoom: MutableList<Room> by lazy { mutableListOf<Room>() }
    /**
     * Set once an air conditioner is found and never cleared here, so later calls that find none
     * will not raise `isBackScreen`.
     */
    private var isObtainHomeElectricId = false
    /**
     * Number of commands not yet answered, mirrored into `totalRequest` on each change.
     */
    private var request = 0
    val totalRequest: MediatorLiveData<Int> = MediatorLiveData()

    val electricResponse: MediatorLiveData<ElectricResponse> = MediatorLiveData()
    val onError: MediatorLiveData<Throwable> = MediatorLiveData()
    val loading: MediatorLiveData<Boolean> = MediatorLiveData()

    var timeNotification: MediatorLiveData<String?> = MediatorLiveData()
        private set

    /**
     * Each success replaces `electricResponse`; the default type "day" is used by the week and
     * month loaders.
     */
    fun getElectrics(from: String, to: String, type: String = "day") {
        rx {
            repository.getElectrics(from, to, type).async().loading(loading)
                .subscribe({
                    electricResponse.value = it
                }, {
                    onError.value = it
                })
        }
    }

    fun getElectricsOfMonth() {
        // Spans the first through last day of the month `monthMinus` months back; with
        // `monthMinus` 1, both ends fall in the previous month.
        getElectrics(
            dateTime.withDayOfMonth(1).toLocalDate().minusMonths(monthMinus).toString()
                .replacePrefix("-"),
            dateTime.toLocalDate().minusMonths(monthMinus).dayOfMonth().withMaximumValue()
                .toString().replacePrefix("-")
        )
    }

    fun getElectricsOfWeek() {
        // Joda day-of-week 1 is Monday and 7 is Sunday, and since `weekMinus` is a multiple of 7
        // the shifted range stays Monday to Sunday.
        getElectrics(
            dateTime.withDayOfWeek(1).toLocalDate().minusDays(weekMinus).toString()
                .replacePrefix("-"),
            dateTime.withDayOfWeek(7).toLocalDate().minusDays(weekMinus).toString()
                .replacePrefix("-")
        )
    }

    fun getElectricsOfYear() {
        // Spans the first through last day of the year `yearMinus` years back, requested with type
        // "month" instead of "day".
        getElectrics(
            dateTime.withDayOfYear(1).toLocalDate().minusYears(yearMinus).toString()
                .replacePrefix("-"),
            dateTime.toLocalDate().minusYears(yearMinus).dayOfYear().withMaximumValue().toString()
                .replacePrefix("-"),
            "month"
        )
    }

    fun getHomeElectrics() {
        rx {
            // Replaces the list contents in place; `listRoom` is not LiveData, so nothing is
            // notified.
            repository.getHomeElectronics().async().loading(loading)
                .subscribe({
                    listRoom.clear()
                    listRoom.addAll(it)
                }, {
                    onError.value = (it)
                })
        }
    }

    fun getNotificationDetail(id: Int) {
        rx {
            // The notification is fetched only after marking it read completes, and a failure in
            // either step goes to `onError`. A null `from` or `to` is passed on as an empty
            // string.
            repository.readNotification(id).subscribeOn(Schedulers.io())
                .andThen(repository.getNotification(id))
                .observeOn(AndroidSchedulers.mainThread()).loading(loading)
                .subscribe({ notification ->
                    getElectrics(notification.from ?: "", notification.to ?: "")
                    // Reuses the week title format, taking the year only from `from`.
                    timeNotification.value = String.format(
                        getString(R.string.chart_title_week),
                        notification.from?.getYear()
                            , notification.from?.getMonth(0)
                            , notification.from?.getDay()
                            , notification.to?.getMonth(0)
                            , notification.to?.getDay()
                    )
                }, {
                    onError.value = it
                })
        }
    }

    fun getTimeChartNext(): String? {
        // Moves toward the present. If the offset would drop below zero, it is clamped back to
        // zero and null is returned without fetching.
        return when (typeChart) {
            0 -> {
                // With `weekMinus` 7 this becomes 0 and the current week is loaded. With it
                // already at 0, it becomes -7, is reset to 0 and returns null.
                weekMinus -= 7
                if (weekMinus < 0) {
                    weekMinus = 0
                    return null
                }
                getElectricsOfWeek()
                getTitleWeek()
            }
            1 -> {
                monthMinus -= 1
                if (monthMinus < 0) {
                    monthMinus = 0
                    return null
                }
                getElectricsOfMonth()
                getTitleMonth()
            }
            2 -> {
                yearMinus -= 1
                if (yearMinus < 0) {
                    yearMinus = 0
                    return null
                }
                getElectricsOfYear()
                getTitleYear()
            }
            else -> {
                null
            }
        }
    }

    fun getTimeChartPrevious(): String {
        // Moves back with no lower bound and always fetches for types 0 to 2.
        return when (typeChart) {
            0 -> {
                weekMinus += 7
                getElectricsOfWeek()
                getTitleWeek()
            }
            1 -> {
                monthMinus += 1
                getElectricsOfMonth()
                getTitleMonth()
            }
            2 -> {
                yearMinus += 1
                getElectricsOfYear()
                getTitleYear()
            }
            else -> ""
        }
    }

    fun getTitleMonth(): String {
        return String.format(
            getString(R.string.chart_title_month),
            dateTime.toLocalDate().minusMonths(monthMinus).year.toString(),
            dateTime.toLocalDate().minusMonths(monthMinus).toString().getMonth()
        )
    }

    /**
     * The year is read from today's date shifted by `weekMinus`, not from the `start` day, so a
     * week spanning two years shows the year of today's weekday.
     */
    fun getTitleWeek(start: Int = 1, end: Int = 7): String {
        return String.format(
            getString(R.string.chart_title_week),
            dateTime.toLocalDate().minusDays(weekMinus).year.toString()
                , dateTime.withDayOfWeek(start).toLocalDate().minusDays(weekMinus).toString()
            .getMonth()
                , dateTime.withDayOfWeek(start).toLocalDate().minusDays(weekMinus).toString()
            .replacePrefix("-").getDay()
                , dateTime.withDayOfWeek(end).toLocalDate().minusDays(weekMinus).toString()
            .getMonth(), dateTime.withDayOfWeek(end).toLocalDate().minusDays(weekMinus).toString()
                .replacePrefix("-").getDay()
        )
    }

    fun getTitleYear(): String {
        return String.format(
            getString(R.string.chart_title_year),
            dateTime.toLocalDate().minusYears(yearMinus).year.toString()
        )
    }

    /**
     * True when the selected window is the current one, so the next step would be refused.
     */
    fun isCurrentDate(): Boolean {
        return when (typeChart) {
            0 -> {
                weekMinus == 0
            }
            1 -> {
                monthMinus == 0
            }
            2 -> {
                yearMinus == 0
            }
            else -> true
        }
    }

    /**
     * Each success lowers the pending count by one. Any error resets the count to zero for all
     * commands still outstanding, and their later successes leave it there.
     */
    fun sendCommand(id: Int) {
        rx {
            // Sends the `code_ac_little_cold` string resource for the given device id.
            repository.sendCommand(getString(R.string.code_ac_little_cold), id)
                .async()
                .subscribe({
                    // The guard stops a success that arrives after an error reset from pushing the
                    // count below zero.
                    if (request > 0) totalRequest.value = --request
                }, {
                    request = 0
                    totalRequest.value = request
                    onError.value = it
                })
        }
    }

    fun sendCommandAircon() {
        // Only the first air-conditioner device in each room is used. The count is raised before
        // each send, so a reply can never decrement it before its own increment.
        listRoom.forEach { room ->
            room.devices?.find { it.type == DeviceType.AIR_CONDITION.value }?.let {
                totalRequest.value = (++request)
                isObtainHomeElectricId = true
                sendCommand(it.homeElectronicId)
            }
        }
        // Reached with nothing sent when no air conditioner has ever been found, and signals the
        // screen to go back.
        if (!isObtainHomeElectricId) isBackScreen.value = !isObtainHomeElectricId
    }

    companion object
}
