/*
 * Lets the user set a new password. Two fields are validated, the view model submits the change,
 * and a dialog confirms success before navigating back. The confirm button follows the fields'
 * validity, and it shows the view model's loading and error LiveData.
 */
package jp.co.zalralor.iot.droom.features.register.changepassword

import android.app.AlertDialog
import android.os.Bundle

import io.reactivex.functions.Function

import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.ViewModelActivity
import jp.co.zalralor.iot.droom.common.controls.HREditText
import jp.co.zalralor.iot.droom.utils.SafeObserver
import jp.co.zalralor.iot.droom.utils.doValidateWhenTextsChanged
import jp.co.zalralor.iot.droom.utils.disableIfInvalid
import jp.co.zalralor.iot.droom.utils.showError
import jp.co.zalralor.iot.droom.utils.goBack

import kotlinx.android.synthetic.main.activity_change_password.*

import kotlin.reflect.KClass

class ChangePasswordActivity: ViewModelActivity<ChangePasswordViewModel>() {

    override fun viewModelClass(): KClass<*> {
         return ChangePasswordViewModel::class
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        setupToolbar(toolbar, R.string.setting_action_change_password)
        // Observers are attached once, in onCreate, and are bound to this activity's lifecycle.
        setupLiveData()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every onStart, after onCreate has set the layout and the fields exist.
        btnConfirm.disableIfInvalid(etPassword, etConfirmPassword)
    }

    override fun onEvent() {
        btnConfirm.setOnClickListener {
            // An invalid form stops here, so no request is sent.
            if (!validateInputs()) return@setOnClickListener
            // The callback runs only after the repository call succeeds. Failures reach the button
            // through the error LiveData instead.
            mViewModel.changePassword(etPassword.text) {
                AlertDialog.Builder(this).create().run {
                    setTitle(R.string.change_password_msg_success_title)
                    setMessage(getString(R.string.change_password_msg_success_message))
                    setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.action_ok)) { _, _ ->
                        goBack()
                    }
                    show()
                }
            }
        }
        btnConfirm.doValidateWhenTextsChanged(etPassword, etConfirmPassword)
    }

    fun setupLiveData() {
        mViewModel.error.observe(this, SafeObserver { btnConfirm.showError(it) })
        mViewModel.loading.observe(this, SafeObserver { btnConfirm.setLoading(it) })
    }

    /**
     * Only the confirmation field is checked. Its validator compares it with the password field
     * and returns an error message, or null when the input is valid.
     */
    fun validateInputs(): Boolean = HREditText.validateTextInputLayouts(
        etConfirmPassword to Function {
            mViewModel.validatePassword(it, etPassword.text)
        }
    )
}
