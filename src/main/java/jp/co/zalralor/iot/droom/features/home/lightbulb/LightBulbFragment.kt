/*
 * Shows a light-bulb switch for one bulb slot of a home tab, and swaps itself for a registration
 * screen when the rooms data calls for it. newInstance stores a tab position in the arguments.
 * onEvent subscribes mRooms to the shared HomeViewModel's rooms and wires the switch click. On
 * each rooms update, mRooms matches that position against the real index of LIGHT_BULB_ONE or
 * LIGHT_BULB_TWO and records the matched tab in mTabType. Unless checkDevicePosition reports true
 * for that slot, it then calls notifyRegisterState and has the parent show an electronic or
 * IR-remote registration fragment. afterCommand handles taps on the switch.
 */
package jp.co.zalralor.iot.droom.features.home.lightbulb

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment

import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.data.Room
import jp.co.zalralor.iot.droom.features.home.BaseHomeFragment
import jp.co.zalralor.iot.droom.features.home.HomeViewModel
import jp.co.zalralor.iot.droom.features.home.Tab
import jp.co.zalralor.iot.droom.features.home.registerelectronic.RegisterElectronicFragment
import jp.co.zalralor.iot.droom.features.home.registerelectronic.RegisterIRRemoteFragment
import jp.co.zalralor.iot.droom.features.wifiremote.DeviceType
import jp.co.zalralor.iot.droom.utils.SafeObserver
import jp.co.zalralor.iot.droom.utils.goTo

import kotlin.reflect.KClass

class LightBulbFragment : BaseHomeFragment() {
    companion object {
        /**
         * devicePos is the tab index that mRooms later compares with getRealIndex, not the slot
         * number that is passed on to the registration screens.
         */
        fun newInstance(devicePos: Int): LightBulbFragment {
            val fragment = LightBulbFragment()
            val bundle = Bundle().apply {
                putInt("arg_device_position", devicePos)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    override val mDeviceType: DeviceType = DeviceType.LIGHT_BULB
    /**
     * Starts as slot one and is reassigned by mRooms to whichever bulb tab matched the stored
     * position.
     */
    override var mTabType: Tab = Tab.LIGHT_BULB_ONE
    override val shareViewModel: Boolean = true

    override fun viewModelClass(): KClass<*> = HomeViewModel::class
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_light_bulb, container, false)
    }

    /**
     * The fragment itself is the switch's click listener, and the rooms observer is tied to this
     * fragment's lifecycle.
     */
    override fun onEvent() {
        mViewModel.rooms.observe(this, mRooms)
        requireView().findViewById<ImageView>(R.id.ivLightSwitcher).setOnClickListener(this)
    }

    private val mRooms = SafeObserver<List<Room?>> {
        // A missing argument falls back to position 0.
        val devicePos = arguments?.getInt("arg_device_position") ?: 0
        val mode = Tab.LIGHT_BULB_ONE
        var fragment: Fragment? = null

        // The branch values come from getRealIndex(powerWebViewIsShow), so the same stored
        // position can match a different slot when that flag changes. If neither branch matches,
        // fragment stays null and nothing navigates.
        when(devicePos) {
            mode.getRealIndex(mViewModel.powerWebViewIsShow) -> {
                mTabType = mode

                // When the check is true, this ends the observer call early, so neither
                // notifyRegisterState nor navigation runs.
                if (mViewModel.getCurrentRoom()?.checkDevicePosition(mDeviceType, mode.devicePos) == true) return@SafeObserver

                notifyRegisterState()

                if (mViewModel.irRemoteRegistered) {
                    // With no parent fragment, fragment stays null and the final goTo is skipped.
                    // The new screen gets the slot's devicePos, not the tab position.
                    fragment = getParentFragment()?.let {
                        RegisterElectronicFragment.newInstance(mDeviceType, mode.devicePos)
                    }
                } else {
                    fragment = getParentFragment()?.let {
                        RegisterIRRemoteFragment.newInstance(mDeviceType, mode.devicePos)
                    }
                }
            }
            Tab.LIGHT_BULB_TWO.getRealIndex(mViewModel.powerWebViewIsShow) -> {

                // This mode shadows the outer one, so this branch passes LIGHT_BULB_TWO's slot
                // onward.
                val mode = Tab.LIGHT_BULB_TWO
                mTabType = mode

                if (mViewModel.getCurrentRoom()?.checkDevicePosition(mDeviceType, mode.devicePos) == true) return@SafeObserver

                notifyRegisterState()

                if (mViewModel.irRemoteRegistered) {
                    fragment = getParentFragment()?.let {
                        RegisterElectronicFragment.newInstance(mDeviceType, mode.devicePos)
                    }
                } else {
                    fragment = getParentFragment()?.let {
                        RegisterIRRemoteFragment.newInstance(mDeviceType, mode.devicePos)
                    }
                }
            }
        }
        // The registration screen is shown from the parent fragment
        fragment?.let { parentFragment?.goTo(it, addToBackStack = false) }
    }

    /**
     * The tapped view is compared by identity with the switch. After switchState runs, the switch
     * is marked selected only when its tag equals the off-code string, and the view model then
     * toggles the light power.
     */
    override fun afterCommand(view: View) {
        val id = R.id.ivLightSwitcher

        when(view) {
            requireView().findViewById<ImageView>(id) -> {

                switchState(view, R.string.code_light_on, R.string.code_light_off)

                requireView().findViewById<ImageView>(id).isSelected =
                    view.tag == getString(R.string.code_light_off)

                mViewModel.onSwitchPowerLight()
            }

        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
