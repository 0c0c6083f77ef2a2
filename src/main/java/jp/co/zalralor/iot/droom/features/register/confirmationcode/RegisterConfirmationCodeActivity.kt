/*
 * Collects a contract number, phone number and confirmation code, and passes them to the view
 * model's account activation together with the email and password that the view model took from
 * the launching intent. The screen only renders what the view model publishes. Observers set up in
 * onCreate redirect to another screen, fill in a code that arrived in a link, toggle the progress
 * bar, and show success or failure. The observers are registered before the first intent is
 * handled.
 */
package jp.co.zalralor.iot.droom.features.register.confirmationcode

import android.content.Intent
import android.os.Bundle
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.ViewModelActivity
import jp.co.zalralor.iot.droom.features.connectremote.ConnectRemoteSelectTypeActivity
import jp.co.zalralor.iot.droom.features.connectremote.devicelist.ConnectRemoteDeviceListActivity
import jp.co.zalralor.iot.droom.utils.SafeObserver
import jp.co.zalralor.iot.droom.utils.disableIfInvalid
import jp.co.zalralor.iot.droom.utils.doValidateWhenTextsChanged
import jp.co.zalralor.iot.droom.utils.goTo
import jp.co.zalralor.iot.droom.utils.rootTo
import jp.co.zalralor.iot.droom.utils.showError
import jp.co.zalralor.iot.droom.utils.visible
import kotlinx.android.synthetic.main.activity_register_confirmation_code.*

class RegisterConfirmationCodeActivity : ViewModelActivity<RegisterConfirmationCodeViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_confirmation_code)
        setupLiveData()
        handleIntent(intent)
    }

    // An activity that is already running receives a later intent here, so the view model reads it
    // again without a fresh onCreate.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    // Each input is trimmed before it is sent, while email and password come from the view model
    // rather than from any field on this screen.
    override fun onEvent() {
        btnConfirm.setOnClickListener {
            mViewModel.activateAccount(
                etContractNumber.text.trim().toString(),
                etPhoneNumber.text.trim().toString(),
                etConfirmCode.text.trim().toString(),
                mViewModel.email,
                mViewModel.password
            )
        }

        btnConfirm.doValidateWhenTextsChanged(etConfirmCode, etContractNumber, etPhoneNumber)
    }

    override fun onStart() {
        super.onStart()

        btnConfirm.disableIfInvalid(etConfirmCode, etContractNumber, etPhoneNumber)
    }

    // A null intent is ignored. Otherwise the view model uses the intent's action to tell a link
    // from an in-app launch.
    fun handleIntent(intent: Intent?) {
        if (intent == null) return
        mViewModel.handleIntent(intent)
    }

    fun setupLiveData() {
        // The target class comes from the view model, which sets it to SplashActivity when a link
        // arrives while a user is logged in.
        mViewModel.nextScreen.observe(this, SafeObserver {
            rootTo(it)
        })
        mViewModel.confirmationCodeFromIntent.observe(
            this,
            SafeObserver {
                // Focus moves to the contract number so the user fills in the fields that are
                // still empty.
                etConfirmCode.setText(it)
                etContractNumber.requestFocus()
            })
        mViewModel.isLoading.observe(this, SafeObserver {
            pbLoading.visible(it)
        })
        mViewModel.onSuccess.observe(this, SafeObserver {
            // When the serial list is empty, only the select-type screen is opened.
            rootTo(ConnectRemoteSelectTypeActivity::class)
            // The contract's own remotes are offered on top, each MAC address with its model.
            mViewModel.deviceSerials.takeIf { it.isNotEmpty() }?.let { serials ->
                goTo(ConnectRemoteDeviceListActivity::class, Bundle().apply {
                    // The map is a HashMap because putSerializable needs a Serializable, and
                    // associate keeps the last name when a serial appears twice.
                    putSerializable("extra_args", HashMap(serials.associate { it.serial to it.deviceName }))
                })
            }
        })
        mViewModel.onError.observe(this, SafeObserver {
            // A failure from any step of the activation chain is shown on the code field.
            etConfirmCode.showError(it)
        })
    }

    override fun viewModelClass() = RegisterConfirmationCodeViewModel::class
}
