/*
 * Shows the prompt for registering an IR remote and starts that registration from the shared
 * HomeViewModel. newInstance stores the device type value and slot position under the same keys
 * that RegisterElectronicFragment uses. The button first checks isRoomUpdateFirmwareError and
 * shows the firmware-update dialog when it is set. Otherwise it calls handleRegisterIR with the
 * view model's positionRoomRegister.
 */
package jp.co.zalralor.iot.droom.features.home.registerelectronic

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog

import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.ViewModelFragment
import jp.co.zalralor.iot.droom.common.controls.HRButton
import jp.co.zalralor.iot.droom.features.home.HomeViewModel
import jp.co.zalralor.iot.droom.features.wifiremote.DeviceType

import kotlin.reflect.KClass

class RegisterIRRemoteFragment : ViewModelFragment<HomeViewModel>() {
    companion object {
        /**
         * Uses the same argument keys and string encoding of the type as
         * RegisterElectronicFragment.newInstance.
         */
        fun newInstance(deviceType: DeviceType, position: Int): RegisterIRRemoteFragment {
            return RegisterIRRemoteFragment().apply {
                val bundle = Bundle()
                bundle.putString("arg_device_type", deviceType.value)
                bundle.putInt("arg_device_position", position)
                arguments = bundle
            }
        }
    }

    override fun viewModelClass(): KClass<*> = HomeViewModel::class
    override val shareViewModel: Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_regisgter_ir_remote, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The firmware check runs before registration, so handleRegisterIR is never reached while
     * isRoomUpdateFirmwareError is true.
     */
    override fun onEvent() {
        requireView().findViewById<HRButton>(R.id.btnChooseConnection).setOnClickListener {
            //前提 ファームウェアアップデート不要
            if (mViewModel.isRoomUpdateFirmwareError) {
                showDialogUpdateFirmware()
                return@setOnClickListener
            }
            //電子機器登録
            mViewModel.handleRegisterIR(mViewModel.positionRoomRegister)
        }
    }

    /**
     * Skipped when there is no context. Confirming calls updateFirmware and then closes the
     * dialog, while cancel relies on AlertDialog's default dismissal.
     */
    fun showDialogUpdateFirmware() {
        context?.let {
            val builder = AlertDialog.Builder(it, R.style.AlertDialogTheme)
                .setMessage(getString(R.string.home_dialog_title_update))
                .setPositiveButton(getString(R.string.home_dialog_update)) { dialog, _ ->
                    mViewModel.updateFirmware()
                    dialog.dismiss()
                }
                .setNegativeButton(getString(R.string.cancel)) { _, _ -> }
            builder.create().show()
        }
    }

}
