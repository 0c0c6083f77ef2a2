/*
 * Base for the home tab fragments, which share one HomeViewModel. A click is routed to
 * sendCommand, which uses the clicked view's tag as the command text, unless the view model
 * reports a firmware error; in that case an update dialog is shown instead. tabStates and
 * registerStates are maps keyed by the tab's real index. They are changed in place and then
 * re-notified, because changing the map alone does not trigger observers. Subclasses supply
 * mTabType and mDeviceType and may override afterCommand.
 */
package jp.co.zalralor.iot.droom.features.home

import android.view.View

import androidx.appcompat.app.AlertDialog

import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.ViewModelFragment
import jp.co.zalralor.iot.droom.features.wifiremote.DeviceType
import jp.co.zalralor.iot.droom.utils.notifyValueChanged
import jp.co.zalralor.iot.droom.utils.splitMode
import jp.co.zalralor.iot.droom.utils.isNumeric
import jp.co.zalralor.iot.droom.utils.showError

abstract class BaseHomeFragment : ViewModelFragment<HomeViewModel>(),
                                  View.OnClickListener {

    override val shareViewModel = true

    abstract val mTabType: Tab

    /**
     * Hook that runs only after a command succeeds; by default it does nothing.
     */
    open fun afterCommand(view: View) {}

    abstract val mDeviceType: DeviceType?

    fun notifyRegisterState(state: Boolean = true) {
        // The key is the tab's index under the current powerWebViewIsShow setting, so the same tab
        // can use different keys depending on that flag.
        mViewModel.registerStates.value?.put(mTabType.getRealIndex(mViewModel.powerWebViewIsShow),
            state)
        mViewModel.registerStates.notifyValueChanged()
    }

    /**
     *  @see [View.OnClickListener.onClick]
     */
    override fun onClick(v: View) {
        // A firmware error takes precedence, so no command is sent until the update is handled.
        if (mViewModel.isRoomUpdateFirmwareError) {
            showDialogUpdateFirmware()
        } else {
            // With no device type or no electronic id the click is dropped silently.
            mDeviceType?.let { type ->
                val electronicId = mViewModel.getHomeElectronicId(type, mTabType.devicePos)

                electronicId?.let { electronicId ->
                    sendCommand(v, electronicId)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun powerOn(state: Boolean = true) {
        mViewModel.tabStates.value?.put(mTabType.getRealIndex(mViewModel.powerWebViewIsShow),
            state)
        mViewModel.tabStates.notifyValueChanged()
    }

    /**
     * send the command held in the view's tag
     * @param view
     * @param electronicId
     */
    open fun sendCommand(view: View, electronicId: Int) {
        rx {
            // A missing device type or a non-string tag is reported as an empty string.
            mViewModel.onSendingCommand(mDeviceType?.value ?: "",
                mTabType.devicePos,
                view.tag as? String ?: "")
            mViewModel.sendCommand(view.tag as String, electronicId).subscribe({
                (view.tag as String).splitMode(1)?.let { temp ->
                    if ((view.tag as String).splitMode(0) != getString(R.string.code_tv)) {
                        // The tag's second part is stored as the AC temperature only when its
                        // first part is not the TV code and the second part is numeric.
                        if (temp.isNumeric()) {
                            mViewModel.currentTempAC.value = temp.toString()
                        }
                    }
                }

                afterCommand(view)
            }) {
                // On failure the error is shown on the clicked view and afterCommand is skipped.
                view.showError(it)
            }
        }
    }

    fun showDialogUpdateFirmware() {
        // A fragment that is not attached has no context, so no dialog appears.
        context?.let {
            val builder = AlertDialog.Builder(it, R.style.AlertDialogTheme)

            builder.setMessage(getString(R.string.home_dialog_title_update))
                .setPositiveButton(getString(R.string.home_dialog_update)) { dialog, _ ->
                    mViewModel.updateFirmware()
                    // Only the positive button starts the update; cancel just closes the dialog.
                    dialog.dismiss()
                }.setNegativeButton(getString(R.string.cancel)) { _, _ -> }

            val dialog = builder.create()
            dialog.show()
        }
    }

    /**
     * switch between on and off state
     * @param view
     * @param firstCode
     * @param secondCode
     */
    fun switchState(view: View, firstCode: Int, secondCode: Int) {
        val firstStr = getString(firstCode)
        val secondStr = getString(secondCode)

        // The stored state is whether the tag held firstStr before the toggle: if the tag is
        // firstStr, true is stored and the tag becomes secondStr; any other tag, null included,
        // stores false and the tag becomes firstStr.
        mViewModel.tabStates.value?.put(mTabType.getRealIndex(mViewModel.powerWebViewIsShow),
            view.tag == firstStr)
        mViewModel.tabStates.notifyValueChanged()

        view.tag = when (view.tag) {
            firstStr -> secondStr
            else -> firstStr
        }
    }
}
