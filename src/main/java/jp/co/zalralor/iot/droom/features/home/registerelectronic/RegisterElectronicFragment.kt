/*
 * Shows the registration prompt for an electronic device and starts maker selection. newInstance
 * stores the device type's value and slot position as arguments. onViewCreated fills tvContent
 * from getTextRegister for that type. The button first checks the shared HomeViewModel's
 * isRoomUpdateFirmwareError and shows a firmware-update dialog if it is set. Otherwise it forwards
 * the type, position, room name and register room position to SelectMakerActivity.
 */
package jp.co.zalralor.iot.droom.features.home.registerelectronic

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.ViewModelFragment
import jp.co.zalralor.iot.droom.common.controls.HRButton
import jp.co.zalralor.iot.droom.features.home.HomeViewModel
import jp.co.zalralor.iot.droom.features.selectmaker.SelectMakerActivity
import jp.co.zalralor.iot.droom.features.wifiremote.DeviceType
import jp.co.zalralor.iot.droom.utils.goTo

import kotlin.reflect.KClass

class RegisterElectronicFragment: ViewModelFragment<HomeViewModel>() {
    companion object {
        /**
         * The type is stored as its string value, so readers must use getString with the same
         * "arg_device_type" key.
         */
        fun newInstance(deviceType: DeviceType, position: Int): RegisterElectronicFragment {
            return RegisterElectronicFragment().apply {
                val bundle = Bundle()
                bundle.putString("arg_device_type", deviceType.value)
                bundle.putInt("arg_device_position", position)
                arguments = bundle
            }
        }
    }

    override fun viewModelClass(): KClass<*> = HomeViewModel::class
    override val shareViewModel: Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_register_electronic, container, false)
    }

    override fun onEvent() {
        requireView().findViewById<HRButton>(R.id.btnChooseConnection).setOnClickListener {
            //前提 ファームウェアアップデート不要
            if (mViewModel.isRoomUpdateFirmwareError) {
                showDialogUpdateFirmware()
                return@setOnClickListener
            }

            // The argument values are passed on under extra_ keys. A missing position becomes 0,
            // and a missing type is passed as null.
            val bundle = Bundle().apply {
                putString("extra_type_device", arguments?.getString("arg_device_type"))
                putInt("extra_device_position", arguments?.getInt("arg_device_position") ?: 0)
                putString("extra_list_room", mViewModel.getRoomName())
                putInt("extra_position_room", mViewModel.positionRoomRegister)
            }

            // If the fragment is detached and activity is null, the tap does nothing.
            activity?.goTo(SelectMakerActivity::class, bundle)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tvContent = requireView().findViewById<TextView>(R.id.tvContent)

        // The type string may be null here if the arguments were not set through newInstance.
        tvContent.text = mViewModel.getTextRegister(arguments?.getString("arg_device_type"))
    }

    /**
     * Does nothing without a context. The positive button starts updateFirmware before dismissing.
     * The negative button has no action, so only AlertDialog's default dismissal happens.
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
