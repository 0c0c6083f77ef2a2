/*
 * Shows the television remote tab of the home screen, backed by HomeViewModel, and sends its
 * button presses through the base home fragment. Once the view exists it watches the room list,
 * and if the current room has no television registered it sends the parent fragment to a
 * registration screen. Which screen it picks depends on whether the view model reports an IR
 * remote as registered. After any command, a power step runs and the view model is told the TV
 * power changed.
 */
package jp.co.zalralor.iot.droom.features.home.television

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.data.Room
import jp.co.zalralor.iot.droom.features.home.BaseHomeFragment
import jp.co.zalralor.iot.droom.features.home.HomeViewModel
import jp.co.zalralor.iot.droom.features.home.Tab
import jp.co.zalralor.iot.droom.features.home.registerelectronic.RegisterElectronicFragment
import jp.co.zalralor.iot.droom.features.home.registerelectronic.RegisterIRRemoteFragment
import jp.co.zalralor.iot.droom.features.wifiremote.DeviceType
import jp.co.zalralor.iot.droom.utils.listenToViews
import jp.co.zalralor.iot.droom.utils.goTo
import jp.co.zalralor.iot.droom.utils.SafeObserver
import kotlinx.android.synthetic.main.fragment_television.*
import kotlin.reflect.KClass

class TelevisionFragment : BaseHomeFragment() {

    companion object {
        fun newInstance() = TelevisionFragment()
    }

    override val mDeviceType = DeviceType.TELEVISION
    override var mTabType = Tab.TELEVISION

    override fun viewModelClass(): KClass<*> = HomeViewModel::class

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_television, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each new room list runs mRooms, so a room without a television is redirected as soon as
        // data arrives.
        mViewModel.rooms.observe(this, mRooms)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The remote's buttons are passed to listenToViews, including the number keys, volume,
     * channel, power and digital buttons.
     */
    override fun onEvent() {
        listenToViews(
            tvBS,
            tvCS,
            ivUp,
            ivDown,
            ivVolumePlus,
            ivVolumeMinus,
            tvNumberOne,
            tvNumberTwo,
            tvNumberThree,
            tvNumberFour,
            tvNumberFive,
            tvNumberSix,
            tvNumberSeven,
            tvNumberEight,
            tvNumberNine,
            tvNumberTen,
            tvNumberEleven,
            tvNumberTwelve, ivShutDown,
            tvDigital
        )
    }


    private val mRooms = SafeObserver<List<Room>> {
        // If this room has television already -> it's ok
        if (mViewModel.getCurrentRoom() != null && mViewModel.getCurrentRoom()?.homeElectronicId(mDeviceType) != null) return@SafeObserver
        notifyRegisterState()
        // If not, create this device
        // Check user setting
        if (mViewModel.irRemoteRegistered) parentFragment?.goTo(
            RegisterElectronicFragment.newInstance(
                mDeviceType,
                Tab.TELEVISION.devicePos
            ),
            addToBackStack = false
        )
        else parentFragment?.goTo(
            RegisterIRRemoteFragment.newInstance(
                mDeviceType,
                Tab.TELEVISION.devicePos
            ),
            addToBackStack = false
        )
    }

    /*
    ivShutDown -> Toggle Button
    else  -> POWER ON Button
     */
    override fun afterCommand(view: View) {
        // The power button toggles between the on and off code strings, and every other button
        // sends a power-on first.
        if (view == ivShutDown)
            switchState(
                view,
                R.string.code_tv_on,
                R.string.code_tv_off
            )
        else powerOn()

        // This runs after both branches, so every command reports a power switch.
        mViewModel.onSwitchPowerTv()
    }
}
