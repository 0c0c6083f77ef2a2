/*
 * Drives the screen that connects a remote device and binds it to the cloud. onCreate hands the
 * intent to ConnectRemoteViewModel and observes its loading, nextScreen and error LiveData to
 * switch views, navigate or show a dialog. onEvent starts the first connection attempt directly.
 * Retry logs a new start and then shows a model-specific confirmation, and only its OK button
 * reconnects.
 */
package jp.co.zalralor.iot.droom.features.connectremote.connectremote

import android.app.AlertDialog
import android.os.Bundle
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.ViewModelActivity
import jp.co.zalralor.iot.droom.data.source.remote.errors.WfireException
import jp.co.zalralor.iot.droom.utils.SafeObserver
import jp.co.zalralor.iot.droom.utils.goBack
import jp.co.zalralor.iot.droom.utils.goTo
import jp.co.zalralor.iot.droom.utils.gone
import jp.co.zalralor.iot.droom.utils.visible
import kotlinx.android.synthetic.main.activity_connect_remote.*
import kotlin.reflect.KClass

class ConnectRemoteActivity : ViewModelActivity<ConnectRemoteViewModel>() {

    override fun viewModelClass() = ConnectRemoteViewModel::class
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect_remote)
        mViewModel.apply {
            this.handleIntent(intent)

            // During loading the spinner and the "connecting" text show while the error text and
            // bottom buttons hide; when loading turns false this flips, so Retry and Cancel come
            // back after a failure.
            this.loading.observe(this@ConnectRemoteActivity, SafeObserver<Boolean> {
                pdLoading.visible(it)
                tvConnecting.visible(it)
                tvConnectError.visible(it.not())
                rlBottom.gone(it)
            })

            // The activity finishes after navigating, so Back will not return to this connection
            // screen.
            this.nextScreen.observe(this@ConnectRemoteActivity, SafeObserver<Pair<KClass<*>, Bundle>> {
                goTo(it.first, it.second)
                finish()
            })

            this.error.observe(this@ConnectRemoteActivity, SafeObserver<WfireException> {
                btnBottomRetry.run {
                    // The localized message is preferred; when it is empty, the raw exception
                    // message is logged instead and no dialog is shown.
                    val errorMsg = it.getMessage(this.context) ?: ""
                    if (errorMsg.isEmpty()) {
                        this@apply.onConnectRemoconError(it.message ?: "")
                    } else {
                        this@apply.onConnectRemoconError(errorMsg)
                    }
                    if (errorMsg.isEmpty()) {
                        return@SafeObserver
                    }
                    val alertDialog = AlertDialog.Builder(this@ConnectRemoteActivity).create()
                    alertDialog.setMessage(errorMsg)
                    // The OK button has no action and only dismisses the dialog.
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.action_ok)) { _, _ -> }
                    alertDialog.show()
                }
            })
        }
    }

    override fun onEvent() {
        btnBottomCancel.setOnClickListener {
            goBack()
        }

        // Only the start event is logged here; the reconnect itself runs when the user taps OK in
        // the confirmation dialog.
        btnBottomRetry.setOnClickListener {
            this@ConnectRemoteActivity.mViewModel.apply {
                onStartConnect()
                connectWfireDeviceWithWarningMsg()
            }
        }

        // The first attempt starts without any confirmation dialog.
        mViewModel.tryToConnectWfireDevice()
    }

    fun connectWfireDeviceWithWarningMsg() {
        AlertDialog.Builder(this@ConnectRemoteActivity)
                .create().run {
                    // Only the exact model string "WFIREX3" selects the rex3 text; any other
                    // value, including an empty one, selects the rex4 text.
                    val stringId = when (mViewModel.mModel) {
                        "WFIREX3" -> R.string.connect_remote_confirm_ez_connect_explain_rex3
                        else -> R.string.connect_remote_confirm_ez_connect_explain_rex4
                    }
                    setMessage(getString(stringId))
                    setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.action_ok)) { _, _ ->
                        mViewModel.tryToConnectWfireDevice()
                    }
                    // Returns the dialog from run so that show() can be chained onto it.
                    this
                }
                .show()
    }
}
