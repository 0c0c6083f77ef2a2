/*
 * Shows electricity usage as a line chart and a bar chart, with week, month and year ranges and
 * arrows to step through time. onCreate picks a mode from a notification id read from the intent:
 * a nonzero id loads that notification's detail and calls gone(true) on the range tabs and both
 * arrows, while zero loads the current week. Results reach the screen only through observable
 * fields of the view model, which observer() binds before any request starts. Clicks start
 * requests and update the period label. The Yes and No buttons send an air-conditioner command,
 * open the home screen, or go back.
 */
package jp.co.zalralor.iot.droom.features.chartelectric

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.google.android.material.snackbar.Snackbar
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.ViewModelActivity
import jp.co.zalralor.iot.droom.data.source.remote.response.ElectricResponse
import jp.co.zalralor.iot.droom.features.home.HomeActivity
import jp.co.zalralor.iot.droom.utils.SafeObserver
import jp.co.zalralor.iot.droom.utils.gone
import jp.co.zalralor.iot.droom.utils.goBack
import jp.co.zalralor.iot.droom.utils.goTo
import jp.co.zalralor.iot.droom.utils.getMessage
import jp.co.zalralor.iot.droom.utils.listenToViews
import jp.co.zalralor.iot.droom.utils.selected
import jp.co.zalralor.iot.droom.utils.setEnabledWithFade
import jp.co.zalralor.iot.droom.utils.unSelected
import jp.co.zalralor.iot.droom.utils.visible
import kotlinx.android.synthetic.main.activity_chart_electric.*

class ChartElectricActivity : ViewModelActivity<ChartElectricViewModel>(), View.OnClickListener {

    // Kept so errorObserver can skip a new error while an earlier snackbar is still visible.
    var snackBar: Snackbar? = null
    override fun viewModelClass() = ChartElectricViewModel::class

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chart_electric)
        setupToolbar(toolbar, R.string.chart_title)
        val listenView = arrayOf<View>(
            tvWeek, tvMonth, tvYear, ivNext, ivPrevious, tvYes, tvNo
        )
        listenToViews(
            *listenView
        )

        observer()
        tvWeek.selected()

        // Zero means no notification; the id is read as a direct extra first, then from the
        // "extra_args" bundle, and a missing bundle also gives 0.
        var notificationId = intent.getIntExtra("extra_notification_id", 0)
        if (notificationId == 0) {
            notificationId = intent.getBundleExtra("extra_args")?.getInt("extra_notification_id")
                ?: 0
        }
        // Notification mode sets RESULT_OK for the caller and fixes the period, since the tabs and
        // arrows are gone.
        if (notificationId != 0) {
            setupToolbar(toolbar, R.string.notification_title)
            // notification
            setResult(Activity.RESULT_OK)
            mViewModel.getNotificationDetail(notificationId)
            mViewModel.getHomeElectrics()
            clTab.gone(true)
            val arrViews = arrayOf(ivNext, ivPrevious)
            arrViews.forEach {
                it.gone(true)
            }
        } else {
            tvTimeChart.text = mViewModel.getTitleWeek()
            mViewModel.getElectricsOfWeek()
            mViewModel.getHomeElectrics()
            // The screen starts on the current week, so there is no later period to move to.
            ivNext.setEnabledWithFade(false)
        }
    }

    // Both charts draw the same list, and typeChart (0 week, 1 month, 2 year, as set in onClick)
    // controls the layout. The bottom panel is hidden only when title and message are both null or
    // blank, e.g. title "" with message null.
    private val electricObserver = SafeObserver<ElectricResponse> {
        chartLine.setData(it.listElectric, it.threshold, mViewModel.typeChart)
        chartBar.setData(it.listElectric, mViewModel.typeChart)
        tvTitle.text = it.title
        tvDescription.text = it.message
        clBottom.gone(it.title.isNullOrBlank() && it.message.isNullOrBlank())
    }
    // While a snackbar is showing, the error is dropped and the current charts and texts stay as
    // they are. Otherwise the message is shown and the charts, texts and bottom panel are cleared.
    private val errorObserver = SafeObserver<Throwable> { throwable ->
        snackBar?.let {
            if (it.isShown) return@SafeObserver
        }
        showSnackBar(throwable.getMessage(this).orEmpty())
        tvTitle.text = ""
        tvDescription.text = ""
        clBottom.gone(true)
        chartLine.setData(arrayListOf(), null, mViewModel.typeChart)
        chartBar.setData(arrayListOf(), mViewModel.typeChart)

    }
    private val loadingObserver = SafeObserver<Boolean> {
        pbLoading.visible(it)
    }
    // Tracks pending requests: the spinner shows while the count is above zero, and a count of
    // zero or less opens HomeActivity.
    private val totalRequestObserver = SafeObserver<Int> {
        pbLoading.visible(it > 0)
        if (it <= 0) {
            goTo(HomeActivity::class)
        }
    }

    private fun observer() {
        with(mViewModel) {
            electricResponse.observe(this@ChartElectricActivity, electricObserver)
            onError.observe(this@ChartElectricActivity, errorObserver)
            loading.observe(this@ChartElectricActivity, loadingObserver)
            totalRequest.observe(this@ChartElectricActivity, totalRequestObserver)
            isBackScreen.observe(this@ChartElectricActivity, SafeObserver {
                goTo(HomeActivity::class)
            })
            timeNotification.observe(this@ChartElectricActivity, SafeObserver { time ->
                tvTimeChart.text = time
            })
        }

    }

    // Anchored on tvTimeChart, and the default length of 3000 is passed to Snackbar.make as a
    // custom duration.
    fun showSnackBar(message: String, length: Int = 3000) {
        snackBar = Snackbar.make(
            tvTimeChart,
            message,
            length
        )
        snackBar?.show()
    }

    override fun onEvent() {

    }

    override fun onClick(view: View) {
        when (view) {
            tvWeek -> {
                val types = arrayOf<View>(tvMonth, tvYear)
                tvWeek.selected()
                unSelected(*types)
                mViewModel.typeChart = 0
                mViewModel.getElectricsOfWeek()
                tvTimeChart.text = mViewModel.getTitleWeek()
                // The next arrow is enabled only when the shown period is not the current one.
                ivNext.setEnabledWithFade(!mViewModel.isCurrentDate())
            }
            tvMonth -> {
                val types = arrayOf<View>(tvWeek, tvYear)
                tvMonth.selected()
                unSelected(*types)
                mViewModel.getElectricsOfMonth()
                mViewModel.typeChart = 1
                tvTimeChart.text = mViewModel.getTitleMonth()
                ivNext.setEnabledWithFade(!mViewModel.isCurrentDate())

            }
            tvYear -> {
                val types = arrayOf<View>(tvWeek, tvMonth)
                tvYear.selected()
                unSelected(*types)

                mViewModel.getElectricsOfYear()
                mViewModel.typeChart = 2
                tvTimeChart.text = mViewModel.getTitleYear()
                ivNext.setEnabledWithFade(!mViewModel.isCurrentDate())
            }
            ivNext -> {
                val time = mViewModel.getTimeChartNext()
                // A null from getTimeChartNext returns early, leaving the label and arrow
                // unchanged.
                tvTimeChart.text = time ?: return
                ivNext.setEnabledWithFade(!mViewModel.isCurrentDate())

            }
            ivPrevious -> {

                // After stepping back there is always a later period, so next is enabled again.
                ivNext.setEnabledWithFade(true)
                val time = mViewModel.getTimeChartPrevious()
                tvTimeChart.text = time
            }
            tvYes -> {
                // With an empty listRoom no command is sent, and the home screen opens instead.
                if (mViewModel.listRoom.isEmpty()) {
                    goTo(HomeActivity::class)
                    return
                }
                mViewModel.sendCommandAircon()
            }
            tvNo -> {
                goBack()
            }
            else -> {

            }
        }
    }


}
