/*
 * Drives a screen that shows and edits three timers (on, off and at-home) held in TimerViewModel.
 * onViewCreated links the shared HomeViewModel, points all three timer LiveData at one observer
 * that fills four digit views, selects the on tab, and then asks the view model to load the
 * timers. Clicks go through onClick: the timer panel opens a time picker seeded from the shown
 * digits, the tabs switch mode through selectTimer, config calls setTimer and close goes back.
 * modeCurrent decides which timer the picker writes to and which one clearTimer resets.
 */
package jp.co.zalralor.iot.droom.features.home.timer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.ViewModelFragment
import jp.co.zalralor.iot.droom.common.controls.HRTimePickerDialog
import jp.co.zalralor.iot.droom.features.home.HomeViewModel
import jp.co.zalralor.iot.droom.utils.SafeObserver
import jp.co.zalralor.iot.droom.utils.goBack
import jp.co.zalralor.iot.droom.utils.listenToViews
import jp.co.zalralor.iot.droom.utils.notifyValueChanged
import jp.co.zalralor.iot.droom.utils.obtainViewModel
import jp.co.zalralor.iot.droom.utils.reset
import jp.co.zalralor.iot.droom.utils.selectInViews
import kotlin.reflect.KClass

class TimerFragment : ViewModelFragment<TimerViewModel>(), View.OnClickListener {
    companion object {
        fun newInstance(): TimerFragment = TimerFragment()
    }

    // Override property
    override val shareViewModel: Boolean = false

    // Override viewModel
    override fun viewModelClass(): KClass<TimerViewModel> = TimerViewModel::class

    // Shows a time string "HH:MM" digit by digit; anything shorter clears the digits
    private val mTimeObserver = Observer<String> { time ->
        val times = if (time == null || time.length < 5) "" else time

        // Index 2 is the separator and is skipped, so "07:30" shows 0, 7, 3, 0; a short or null
        // value becomes "", getOrNull gives null, and every digit is blanked.
        requireView().findViewById<TextView>(R.id.tvTenOfHour).text = times.getOrNull(0)?.toString() ?: ""
        requireView().findViewById<TextView>(R.id.tvHour).text = times.getOrNull(1)?.toString() ?: ""
        requireView().findViewById<TextView>(R.id.tvTenOfMinute).text = times.getOrNull(3)?.toString() ?: ""
        requireView().findViewById<TextView>(R.id.tvMinute).text = times.getOrNull(4)?.toString() ?: ""
    }

    /**
     * While loading is true the timer panel is disabled, so the picker cannot be opened mid-load.
     */
    private val mLoadingObserver = SafeObserver<Boolean> {
        requireView().findViewById<LinearLayout>(R.id.llTimer).isEnabled = !it
    }

    /**
     * Config stays disabled for as long as the view model's flag is true.
     */
    private val mDisableBtnConfigObserver = SafeObserver<Boolean> {
        requireView().findViewById<Button>(R.id.btnConfig).isEnabled = !it
    }

    /**
     * Resets the timer of the current mode, with every mode other than on or off falling to the
     * at-home timer, then rechecks the mode with a null value.
     */
    fun clearTimer() {
        (when (mViewModel.modeCurrent) {
            TimerViewModel.MODE_ON -> mViewModel.onTimer
            TimerViewModel.MODE_OFF -> mViewModel.offTimer
            else -> mViewModel.atHomeTimer
        }).reset()

        // check mode
        mViewModel.checkMode(mViewModel.modeCurrent, null)
    }

    /**
     * Built anew on each read, so the picker starts from the digits now on screen, converted by
     * convertCurrentTimer; the confirm callback writes to the current mode and the second callback
     * clears it.
     */
    val mTimePickerDialog: HRTimePickerDialog
        get() {
            val pair = mViewModel.convertCurrentTimer(
                requireView().findViewById<TextView>(R.id.tvTenOfHour).text.toString(),
                requireView().findViewById<TextView>(R.id.tvHour).text.toString(),
                requireView().findViewById<TextView>(R.id.tvTenOfMinute).text.toString(),
                requireView().findViewById<TextView>(R.id.tvMinute).text.toString()
            )

            return HRTimePickerDialog(
                context!!,
                pair.first,
                pair.second,
                { hourOfDay, minute -> mViewModel.setTime(mViewModel.modeCurrent, hourOfDay, minute) },
                { clearTimer() }
            )
        }

    /**
     * Views are matched against fresh lookups in order; anything unmatched, the three tabs
     * included, goes to selectTimer.
     */
    override fun onClick(view: View) {
        when (view) {
            // The dialog title is the at-home one only while the at-home tab is selected.
            requireView().findViewById<LinearLayout>(R.id.llTimer) -> mTimePickerDialog.showDialog(
                getString(if (requireView().findViewById<TextView>(R.id.tvAtHome).isSelected) R.string.dialog_title_at_home else R.string.dialog_title_on_of)
            )
            requireView().findViewById<Button>(R.id.btnClose) -> parentFragment?.goBack()
            requireView().findViewById<Button>(R.id.btnConfig) -> mViewModel.setTimer()
            else -> selectTimer(view)
        }
    }

    // Override Normal function
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // inflate layout
        return inflater.inflate(R.layout.fragment_timer, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Exactly the six views that onClick distinguishes.
     */
    override fun onEvent() {
        val views = arrayOf<View>(
            requireView().findViewById<LinearLayout>(R.id.llTimer),
            requireView().findViewById<TextView>(R.id.tvOn),
            requireView().findViewById<TextView>(R.id.tvOff),
            requireView().findViewById<TextView>(R.id.tvAtHome),
            requireView().findViewById<Button>(R.id.btnConfig),
            requireView().findViewById<Button>(R.id.btnClose)
        )
        listenToViews(*views)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Assigned before loadTimer is called below.
        mViewModel.homeViewModel = obtainViewModel(HomeViewModel::class.java, true)

        // listener viewModel
        mViewModel.onTimer.observe(this, mTimeObserver)
        // All three timers share one observer and the same digit views, so the last value emitted
        // wins the display.
        mViewModel.offTimer.observe(this, mTimeObserver)
        mViewModel.atHomeTimer.observe(this, mTimeObserver)
        mViewModel.loading.observe(this, mLoadingObserver)
        mViewModel.isDisableBtnConfig.observe(this, mDisableBtnConfigObserver)

        // mode
        setDefaultTimer()

        // load timer
        mViewModel.loadTimer()
    }

    /**
     * Marks the tapped tab among the three, then sets the mode, the description text and the mode
     * check from that timer's current value, and stores the matching LiveData in selectedTimer.
     */
    fun selectTimer(view: View) {
        val views = arrayOf<View>(
            requireView().findViewById<TextView>(R.id.tvOn),
            requireView().findViewById<TextView>(R.id.tvOff),
            requireView().findViewById<TextView>(R.id.tvAtHome)
        )
        view.selectInViews(*views)

        mViewModel.selectedTimer = when (view) {
            requireView().findViewById<TextView>(R.id.tvOn) -> {
                mViewModel.modeCurrent = TimerViewModel.MODE_ON
                requireView().findViewById<TextView>(R.id.tvDesc).setText(R.string.timer_desc)

                mViewModel.checkMode(mViewModel.modeCurrent, mViewModel.onTimer.value)

                // Because every timer feeds the same digits, the selected timer is notified so its
                // own value is the one shown.
                mViewModel.onTimer.notifyValueChanged()
                mViewModel.onTimer
            }
            requireView().findViewById<TextView>(R.id.tvOff) -> {
                mViewModel.modeCurrent = TimerViewModel.MODE_OFF
                requireView().findViewById<TextView>(R.id.tvDesc).setText(R.string.timer_desc_off)

                mViewModel.checkMode(mViewModel.modeCurrent, mViewModel.offTimer.value)

                mViewModel.offTimer.notifyValueChanged()
                mViewModel.offTimer
            }
            else -> {
                // Reached for the at-home tab and for any view that is neither on nor off.
                mViewModel.modeCurrent = TimerViewModel.MODE_ATHOME
                requireView().findViewById<TextView>(R.id.tvDesc).setText(R.string.timer_at_home_desc)

                mViewModel.checkMode(mViewModel.modeCurrent, mViewModel.atHomeTimer.value)

                mViewModel.atHomeTimer.notifyValueChanged()
                mViewModel.atHomeTimer
            }
        }
    }

    /**
     * Used once at view creation; tvOn is flagged selected before the selection logic runs.
     */
    fun setDefaultTimer() {
        val tvOn = requireView().findViewById<TextView>(R.id.tvOn)
        tvOn.isSelected = true
        selectTimer(tvOn)
    }
}
