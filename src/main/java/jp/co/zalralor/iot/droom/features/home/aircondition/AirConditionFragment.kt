/*
 * Runs the air-conditioner tab of the home screen. It shows the shared HomeViewModel's mode,
 * sensor readings, preset temperature and latest code in the views, and turns taps on power, mode,
 * preset temperature and the circular comfort ring into commands. Each control stores its command
 * code in its view tag before handing the view to the base class's sendCommand. Results arrive
 * through airconAfterCommand into handleAfterCommand, which syncs the power label, mode icon and
 * mode. stateButtonOn and currentPositionMode are shared by the observers, click handlers and
 * dialogs, and the rooms observer swaps this screen for a registration screen when the current
 * room has no air conditioner.
 */
package jp.co.zalralor.iot.droom.features.home.aircondition

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.data.Room
import jp.co.zalralor.iot.droom.data.Sensor
import jp.co.zalralor.iot.droom.features.home.BaseHomeFragment
import jp.co.zalralor.iot.droom.features.home.HomeViewModel
import jp.co.zalralor.iot.droom.features.home.Tab
import jp.co.zalralor.iot.droom.features.home.registerelectronic.RegisterElectronicFragment
import jp.co.zalralor.iot.droom.features.home.registerelectronic.RegisterIRRemoteFragment
import jp.co.zalralor.iot.droom.features.home.timer.TimerFragment
import jp.co.zalralor.iot.droom.features.wifiremote.DeviceType
import jp.co.zalralor.iot.droom.utils.SafeObserver
import jp.co.zalralor.iot.droom.utils.goTo
import jp.co.zalralor.iot.droom.utils.listenToViews
import jp.co.zalralor.iot.droom.utils.splitMode
import jp.co.zalralor.iot.droom.utils.takeNumeric
import jp.co.zalralor.iot.droom.views.CircleLayout
import kotlin.math.roundToInt

class AirConditionFragment : BaseHomeFragment() {

    companion object {
        fun newInstance(): AirConditionFragment {
            return AirConditionFragment()
        }
    }

    /**
     * Decides what the power button sends next: true means a stop code. It is set true by every
     * command sent from the ring, the temperature dialog and the mode dialog, and it follows the
     * latest code in mTurnOnObserver.
     */
    private var stateButtonOn = false

    override val shareViewModel: Boolean
        get() = true

    // Unknown modes fall back to the cooling display
    private val mModeObserver: Observer<String> = SafeObserver { mode: String ->
        if (mode == getString(R.string.code_cool) || mode != getString(R.string.code_heat) && mode != getString(R.string.code_dry) && mode != getString(R.string.code_ac_auto)) {
            // The index matches the positions showDialogMode uses (0 cool, 1 heat, 2 dry, 3 auto)
            // and is passed to codeSendCommand when building start and temperature codes.
            currentPositionMode = 0
            requireView().findViewById<TextView>(R.id.tvMode).text = getString(R.string.air_condition_air_conditioning)
            requireView().findViewById<ImageView>(R.id.ivMode).setImageDrawable(resources.getDrawable(R.drawable.ic_cool, null))
        } else if (mode == getString(R.string.code_heat)) {
            currentPositionMode = 1
            requireView().findViewById<TextView>(R.id.tvMode).text = getString(R.string.air_condition_air_heating)
            requireView().findViewById<ImageView>(R.id.ivMode).setImageDrawable(resources.getDrawable(R.drawable.ic_heat, null))
        } else if (mode == getString(R.string.code_dry)) {
            currentPositionMode = 2
            requireView().findViewById<TextView>(R.id.tvMode).text = getString(R.string.air_condition_air_dehumidification)
            requireView().findViewById<ImageView>(R.id.ivMode).setImageDrawable(resources.getDrawable(R.drawable.ic_dry, null))
        } else if (mode == getString(R.string.code_ac_auto)) {
            currentPositionMode = 3
            requireView().findViewById<TextView>(R.id.tvMode).text = getString(R.string.air_condition_automatic)
            requireView().findViewById<ImageView>(R.id.ivMode).setImageDrawable(resources.getDrawable(R.drawable.ic_auto, null))
        }
        // The icon is activated only for one of the four recognised codes, so an unknown mode
        // shows the cool icon but inactive.
        requireView().findViewById<ImageView>(R.id.ivMode).isActivated = mode == getString(R.string.code_ac_auto) || mode == getString(R.string.code_cool) || mode == getString(R.string.code_heat) || mode == getString(R.string.code_dry)
        // In auto mode the preset temperature can't be tapped, so showDialog can't open then.
        requireView().findViewById<TextView>(R.id.tvPresetTemperature).isClickable = mode != getString(R.string.code_ac_auto)
    }

    /**
     * Readings are rounded to the nearest whole number, so 23.5 shows "24"; a null sensor or null
     * value shows the invalid_number placeholder instead.
     */
    private val mSensorObserver =
        Observer<Sensor> { sensor ->
            requireView().findViewById<TextView>(R.id.tvCurrentTemperature).text =
                if (sensor?.temperature != null) {
                    sensor.temperature?.roundToInt().toString()
                } else {
                    getString(R.string.invalid_number)
                }
            requireView().findViewById<TextView>(R.id.tvPercent).text =
                if (sensor?.humidity != null) {
                    sensor.humidity?.roundToInt().toString()
                } else {
                    getString(R.string.invalid_number)
                }
        }

    /**
     * This text is read back later: onClick feeds it to codeSendCommand and showDialog parses it
     * as an integer.
     */
    private val mCurrentTempACObserver: Observer<String> =
        SafeObserver { temp ->
            requireView().findViewById<TextView>(R.id.tvPresetTemperature).text = temp
        }

    /**
     * Navigation requests from the view model are carried out by the parent fragment; with no
     * parent nothing happens.
     */
    private val mNextFragment = SafeObserver<Fragment> {
        parentFragment?.goTo(it)
    }

    override val mDeviceType: DeviceType
        get() = DeviceType.AIR_CONDITION
    override val mTabType: Tab
        get() = Tab.AIR_CONDITION

    override fun viewModelClass() = HomeViewModel::class

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_air_condition, container, false)
    }

    /**
     * The four views passed to listenToViews are the ones onClick tells apart; the timer and the
     * ring get their own listeners here.
     */
    override fun onEvent() {
        val views = arrayOf<View>(
            requireView().findViewById<ImageView>(R.id.ivTurnOn),
            requireView().findViewById<ImageView>(R.id.ivMode),
            requireView().findViewById<ImageView>(R.id.ivAirFlow),
            requireView().findViewById<TextView>(R.id.tvPresetTemperature)
        )
        listenToViews(*views)

        requireView().findViewById<ImageView>(R.id.ivTimer).setOnClickListener {
            // The mode is saved before leaving so the timer screen can work with it.
            mViewModel.saveMode()
            parentFragment?.goTo(TimerFragment.newInstance())
        }

        // Ring indexes 0 to 4 map to comfort codes. For example, index 2 highlights wing 2, clears
        // it 100 ms later, sets the tag to code_ac_good and sends it. Index -1 or any other index
        // leaves a null tag and nothing is sent.
        requireView().findViewById<CircleLayout>(R.id.clAC).setOnCircularItemClickListener { index ->
            val id = mViewModel.getHomeElectronicId(mDeviceType) ?: return@setOnCircularItemClickListener
            if (index != -1) {
                requireView().findViewById<CircleLayout>(R.id.clAC).onDrawWing(index)
                // The delayed un-highlight runs on handler, whose pending callbacks onDestroyView
                // clears so that requireView is not called after the view is gone.
                handler.postDelayed({
                    requireView().findViewById<CircleLayout>(R.id.clAC).onDrawWing(index, false)
                }, 100)
            }
            requireView().findViewById<CircleLayout>(R.id.clAC).tag = when (index) {
                0 -> getString(R.string.code_ac_little_hot)
                1 -> getString(R.string.code_ac_hot)
                2 -> getString(R.string.code_ac_good)
                3 -> getString(R.string.code_ac_cold)
                4 -> getString(R.string.code_ac_little_cold)
                else -> null
            }

            requireView().findViewById<CircleLayout>(R.id.clAC).tag ?: return@setOnCircularItemClickListener
            // Any comfort command counts as turning the unit on, so the next power tap sends stop.
            stateButtonOn = true
            super.sendCommand(requireView().findViewById<CircleLayout>(R.id.clAC), id)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mViewModel.mode.observe(this, mModeObserver)
        mViewModel.sensor.observe(this, mSensorObserver)
        mViewModel.currentTempAC.observe(this, mCurrentTempACObserver)
        mViewModel.nextFragment.observe(this, mNextFragment)
        mViewModel.rooms.observe(this, mRooms)
        // The latest code received for the unit drives the power label and stateButtonOn.
        mViewModel.latestCode.observe(this, mTurnOnObserver)

        mViewModel.isActiveMode.observe(this, SafeObserver { isActive ->
            requireView().findViewById<ImageView>(R.id.ivMode).isActivated = isActive
            // An active mode shows the "off" label, because the button then offers to turn the
            // unit off.
            powerOn(mViewModel.checkAirconActivation(isActive))
            requireView().findViewById<TextView>(R.id.tvTurnOn).text = if (isActive) {
                requireView().findViewById<ImageView>(R.id.ivMode).isActivated = true
                getString(R.string.air_condition_off)
            } else {
                requireView().findViewById<ImageView>(R.id.ivMode).isActivated = false
                getString(R.string.air_condition_on)
            }
        })
        // Each command result flows into handleAfterCommand.
        mViewModel.airconAfterCommand.observe(this, SafeObserver(::handleAfterCommand))

        val room = mViewModel.getCurrentRoom()
        // The ring's width depends on clCircle's measured width, which is only known after layout.
        // The listener removes itself on the first pre-draw so it runs once, and returns true so
        // drawing goes on.
        if (room?.homeElectronicId(mDeviceType) != null) {
            requireView().findViewById<ConstraintLayout>(R.id.clCircle).viewTreeObserver.addOnPreDrawListener(
                object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        requireView().findViewById<ConstraintLayout>(R.id.clCircle).viewTreeObserver.removeOnPreDrawListener(this)
                        requireView().findViewById<CircleLayout>(R.id.clAC).setWidthCircle(requireView().findViewById<ConstraintLayout>(R.id.clCircle).measuredWidth)
                        return true
                    }
                })
        }
    }

    override fun onStart() {
        super.onStart()
        // The latest state is refetched each time the fragment starts; the id may be null here and
        // is passed on as is.
        mViewModel.fetchLatestHomeElectronic(mViewModel.getHomeElectronicId(DeviceType.AIR_CONDITION))
    }

    /**
     * Handler() with no argument binds to the looper of the thread that first touches it, here the
     * main thread in the ring's click listener.
     */
    val handler: Handler by lazy {
        Handler()
    }

    override fun onDestroyView() {
        // Passing null drops every pending callback and message, including any queued
        // un-highlight.
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun afterCommand(view: View) {
        // The view's tag holds the command code just sent, so activation is fetched for that code.
        mViewModel.fetchAirconActivation(view.tag)
    }

    /**
     * When the current room has no air conditioner id, this screen is replaced without a
     * back-stack entry, so Back does not return to an empty control. The replacement is the
     * electronic registration screen if an IR remote is registered, otherwise the IR remote
     * registration screen.
     */
    private val mRooms = SafeObserver<List<Room>> {
        val room = mViewModel.getCurrentRoom()
        if (room?.homeElectronicId(mDeviceType) == null) {
            notifyRegisterState()
            parentFragment ?: return@SafeObserver
            parentFragment?.goTo(
                if (mViewModel.irRemoteRegistered) {
                    RegisterElectronicFragment.newInstance(mDeviceType, Tab.AIR_CONDITION.devicePos)
                } else {
                    RegisterIRRemoteFragment.newInstance(mDeviceType, Tab.AIR_CONDITION.devicePos)
                },
                addToBackStack = false
            )
        }
    }

    /**
     * Index of the selected mode, 0 to 3; it starts at cool until the mode observer or the mode
     * dialog sets it.
     */
    private var currentPositionMode = 0

    override fun onClick(v: View) {
        val updateFirmwareError = mViewModel.isRoomUpdateFirmwareError
        // A firmware update error blocks every control and shows the update dialog.
        if (updateFirmwareError) {
            showDialogUpdateFirmware()
            return
        }
        val homeElectronicId = mViewModel.getHomeElectronicId(mDeviceType) ?: return
        when (v) {
            requireView().findViewById<TextView>(R.id.tvPresetTemperature) -> {
                showDialog(v.context, homeElectronicId)
                return
            }
            requireView().findViewById<ImageView>(R.id.ivTurnOn) -> {
                // This toggles between stop and start. For example, with the flag false, mode 1
                // and preset "26", the tag becomes codeSendCommand(1, "26") and the flag turns
                // true; the next tap sends code_ac_stop.
                v.tag = if (stateButtonOn) {
                    stateButtonOn = false
                    getString(R.string.code_ac_stop)
                } else {
                    stateButtonOn = true
                    mViewModel.codeSendCommand(
                        currentPositionMode,
                        requireView().findViewById<TextView>(R.id.tvPresetTemperature).text.toString()
                    )
                }
            }
        }
        // The mode icon opens its dialog instead of sending. Any other view is sent only if it
        // already carries a tag.
        if (v != requireView().findViewById<ImageView>(R.id.ivMode)) {
            if (v.tag == null) return
            super.sendCommand(v, homeElectronicId)
        } else {
            context?.let { showDialogMode(it, homeElectronicId) }
        }
    }

    private val mTurnOnObserver: Observer<String> =
        SafeObserver { data: String ->
            val powerOn = data.takeNumeric() != null || data == getString(R.string.code_ac_auto)
            requireView().findViewById<TextView>(R.id.tvTurnOn).text =
                if (powerOn) {
                    stateButtonOn = true
                    requireView().findViewById<TextView>(R.id.tvTurnOn).tag = getString(R.string.code_ac_stop)
                    getString(R.string.air_condition_off)
                } else {
                    stateButtonOn = false
                    getString(R.string.air_condition_on)
                }
            powerOn(mViewModel.checkAirconActivation(powerOn))
        }

    /**
     * Any code other than the stop code counts as active. A non-String code still sets power
     * state, but it can't change the mode.
     */
    fun handleAfterCommand(code: Any) {
        val activationMode = code != getString(R.string.code_ac_stop)
        // This comparison must run before the branches below overwrite isActivated, since it
        // detects whether power actually changed state.
        if (requireView().findViewById<ImageView>(R.id.ivMode).isActivated != activationMode) {
            mViewModel.onSwitchPowerAc()
        }
        mViewModel.setCurrentStateTable(activationMode)
        powerOn(mViewModel.checkAirconActivation(activationMode))
        requireView().findViewById<TextView>(R.id.tvTurnOn).text =
            if (activationMode) {
                requireView().findViewById<ImageView>(R.id.ivMode).isActivated = true
                getString(R.string.air_condition_off)
            } else {
                requireView().findViewById<ImageView>(R.id.ivMode).isActivated = false
                getString(R.string.air_condition_on)
            }

        // The auto code sets the mode directly. A code where takeNumeric finds a value sets the
        // mode to its first splitMode part. Anything else leaves the mode unchanged.
        when (val code = code as? String) {
            getString(R.string.code_ac_auto) -> {
                mViewModel.mode.value = getString(R.string.code_ac_auto)
            }
            else -> {
                if (code != null && code.takeNumeric() != null) {
                    mViewModel.mode.value = code.splitMode(0)
                }
            }
        }
    }

    /**
     * Heat mode offers the heating list, and every other mode offers the cool-or-dry list. The
     * preset text must parse as an integer, because currentPositionTemp turns it into the
     * preselected index.
     */
    fun showDialog(context: Context, id: Int) {
        val builder = AlertDialog.Builder(context, R.style.AlertDialogTheme)
        builder.setTitle(R.string.choose_temperature)
        var selectedPosition: Int = 0
        val list: Array<String> = mViewModel.let {
            if (it.mode.value == getString(R.string.code_heat)) {
                resources.getStringArray(R.array.list_heat)
            } else {
                resources.getStringArray(R.array.list_cool_or_dry)
            }
        }

        builder.setSingleChoiceItems(
            list,
            mViewModel.currentPositionTemp(Integer.parseInt(requireView().findViewById<TextView>(R.id.tvPresetTemperature).text.toString()))
                .also { selectedPosition = it }
        ) { _, temp -> selectedPosition = temp }
        builder.setPositiveButton(getString(R.string.action_ok)) { dialog, _ ->
            requireView().findViewById<TextView>(R.id.tvPresetTemperature).apply {
                tag = mViewModel.codeSendCommand(
                    currentPositionMode,
                    list[selectedPosition].substring(0, 2)
                )
                stateButtonOn = true
                super.sendCommand(requireView().findViewById<TextView>(R.id.tvPresetTemperature), id)
            }
            dialog.dismiss()
        }

        builder.setNegativeButton(getString(R.string.action_cancel)) { dialog, _ ->
            dialog.dismiss()
        }
        builder.create().show()
    }

    /**
     * The dialog preselects currentPositionMode. OK commits the choice and sends it; cancel leaves
     * the mode index untouched.
     */
    fun showDialogMode(context: Context, id: Int) {
        val builder = AlertDialog.Builder(context, R.style.AlertDialogTheme)
        builder.setTitle(R.string.choose_mode)
        var selectedPosition = currentPositionMode
        builder.setSingleChoiceItems(R.array.list_mode, selectedPosition) { _, position -> selectedPosition = position }
        builder.setPositiveButton(getString(R.string.action_ok)) { dialog, _ ->
            currentPositionMode = selectedPosition
            requireView().findViewById<ImageView>(R.id.ivMode).apply {
                // Cool, heat and dry codes pass through handleCodeMode, while auto is sent as the
                // plain auto code.
                tag = when (currentPositionMode) {
                    0 -> {
                        mViewModel.handleCodeMode(getString(R.string.code_ac_cool))
                    }
                    1 -> {
                        mViewModel.handleCodeMode(getString(R.string.code_ac_heat))
                    }
                    2 -> {
                        mViewModel.handleCodeMode(getString(R.string.code_ac_dry))
                    }
                    else -> {
                        getString(R.string.code_ac_auto)
                    }
                }
                stateButtonOn = true
                super.sendCommand(requireView().findViewById<ImageView>(R.id.ivMode), id)
            }
            dialog.dismiss()
        }
        builder.setNegativeButton(getString(R.string.action_cancel)) { dialog, _ ->
            dialog.cancel()
        }

        val alert = builder.create()
        alert.show()
    }
}
