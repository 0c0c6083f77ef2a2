/*
 * Second step of remote setup: takes a model and MAC address handed in as a Pair, lets the user
 * confirm the MAC address and enter router SSID and password, then shows an explanation dialog
 * whose OK button opens ConnectRemoteActivity with all of these values. The MAC address, SSID and
 * password are held only in the three text fields and reached through the view-backed properties
 * at the bottom, so setContentView must run before any of them is read or written. The SSID field
 * is refilled from the view model on every resume.
 */
package jp.co.zalralor.iot.droom.features.connectremote.connectremoteconfirm

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.ViewModelActivity
import jp.co.zalralor.iot.droom.features.connectremote.connectremote.ConnectRemoteActivity
import jp.co.zalralor.iot.droom.utils.disableIfInvalid
import jp.co.zalralor.iot.droom.utils.doValidateWhenTextsChanged
import jp.co.zalralor.iot.droom.utils.goBack
import jp.co.zalralor.iot.droom.utils.goTo
import jp.co.zalralor.iot.droom.utils.removeColonsMacAddress
import kotlinx.android.synthetic.main.activity_connect_remote_confirm.*

class ConnectRemoteConfirmActivity : ViewModelActivity<ConnectRemoteConfirmViewModel>() {

    private lateinit var mModel: String
    private var isRegisterForHome = false
    private var rooms: ArrayList<Parcelable> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect_remote_confirm)
        (intent.getBundleExtra("extra_args")?.getSerializable("extra_args") as? Pair<*, *>)?.let {
            mModel = it.first as String
            (it.second as String?)?.let { macAdd ->
                mMacAddress = macAdd
            } ?: let {
                mMacAddress = ""
            }
        }
        isRegisterForHome = intent.getBundleExtra("extra_args")?.getBoolean("extra_from_home") ?: false
        rooms = intent.getBundleExtra("extra_args")?.getParcelableArrayList("extra_list_room") ?: ArrayList()
    }

    override fun onEvent() {
        // The connect-start event is logged right after the dialog is shown, so it is recorded
        // even if the user never presses OK.
        btnBottomRight.setOnClickListener {
            onNextButtonClicked()
            mViewModel.onStartConnect()
        }
        btnBottomLeft.setOnClickListener { goBack() }

        btnBottomRight.doValidateWhenTextsChanged(etMacAddress, etRouterSSID, etRouterPassword)
    }

    fun onNextButtonClicked() {
        val dialog: AlertDialog = AlertDialog.Builder(this).create()
        val inflater: LayoutInflater = dialog.layoutInflater
        val dialogView: View = inflater.inflate(R.layout.custom_dialog, null)
        dialog.setView(dialogView)
        val tvMessage = dialogView.findViewById<TextView>(R.id.tvDescription)
        // Only the exact model "WFIREX3" gets the rex3 text; any other value, such as "WFIREX4",
        // gets the rex4 text.
        tvMessage.text = getString(if (mModel == "WFIREX3") R.string.connect_remote_confirm_ez_connect_explain_rex3 else R.string.connect_remote_confirm_ez_connect_explain_rex4)
        // Field values are read when OK is tapped, not when the dialog opens.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.action_ok)) { _, _ ->
            goTo(ConnectRemoteActivity::class, Bundle().apply {
                putString("extra_mac_address", mMacAddress.removeColonsMacAddress())
                putString("extra_model", mModel)
                putString("extra_router_ssid", mRouterSsid)
                putString("extra_router_password", mRouterPassword)
                putBoolean("extra_from_home", isRegisterForHome)
                putParcelableArrayList("extra_list_room", rooms)
            })
        }
        dialog.show()
    }

    override fun onResume() {
        super.onResume()
        // This overwrites any SSID typed before the activity left the foreground; an unknown
        // network yields an empty field.
        mRouterSsid = mViewModel.connectedRouterSSIDName()
    }

    override fun onStart() {
        super.onStart()
        btnBottomRight.disableIfInvalid(etMacAddress, etRouterSSID, etRouterPassword)
    }

    // Nothing is stored here: each access goes through the text field.
    var mMacAddress: String
        get() = etMacAddress.text
        set(value) { etMacAddress.setText(value) }

    var mRouterSsid: String
        get() = etRouterSSID.text
        set(value) = etRouterSSID.setText(value)

    val mRouterPassword: String
        get() = etRouterPassword.text

    override fun viewModelClass() = ConnectRemoteConfirmViewModel::class
}
