/*
 * Drives the reset-password screen. A send click validates the email field and, only if that
 * passes, hands its text to the view model's resetPassword. setupLiveData attaches three observers
 * to the view model's loading, error and completed LiveData. Those observers lock the inputs
 * during a request, show failures on the send button and switch between the form container and the
 * sent container. Cancel and next both call goBack.
 */
package jp.co.zalralor.iot.droom.features.resetpassword

import android.os.Bundle
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.ViewModelActivity
import jp.co.zalralor.iot.droom.common.controls.HREditText
import jp.co.zalralor.iot.droom.utils.SafeObserver
import jp.co.zalralor.iot.droom.utils.disableIfInvalid
import jp.co.zalralor.iot.droom.utils.doValidateWhenTextsChanged
import jp.co.zalralor.iot.droom.utils.gone
import jp.co.zalralor.iot.droom.utils.goBack
import jp.co.zalralor.iot.droom.utils.showError
import kotlinx.android.synthetic.main.activity_reset_password.*
import kotlin.reflect.KClass

class ResetPasswordActivity : ViewModelActivity<ResetPasswordViewModel>() {

    override fun viewModelClass(): KClass<ResetPasswordViewModel> = ResetPasswordViewModel::class

    /**
     * While loading is true, cancel and the email field are disabled so the address can't change
     * mid-request; a false value re-enables both.
     */
    private val mLoadingObserver = SafeObserver<Boolean> { loading ->
        this.btnSend.setLoading(loading)
        this.btnCancel.isEnabled = !loading
        this.etEmail.isEnabled = !loading
    }

    private val mErrorObserver = SafeObserver<Throwable> { error ->
        this.btnSend.showError(error)
    }

    // Swaps the input form for the "sent" message once the request completes
    private val mCompletedObserver = SafeObserver<Boolean> { completed ->
        this.lnResetPasswordContainer.gone(completed)
        this.lnResetPasswordSent.gone(!completed)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)
        // setupLiveData follows setContentView because the observers reference synthetic views
        // from this layout.
        setupLiveData()
    }

    override fun onEvent() {
        this.btnSend.doValidateWhenTextsChanged(this.etEmail)
        this.btnSend.setOnClickListener {
            // validateInputs returns a Boolean, which apply exposes as this; the request is sent
            // only when it is true, so an address that fails validation never reaches the view
            // model.
            this.validateInputs().apply {
                if (this) {
                    this@ResetPasswordActivity.mViewModel
                        .resetPassword(this@ResetPasswordActivity.etEmail.text)
                }
            }
        }
        this.btnCancel.setOnClickListener {
            goBack()
        }

        this.btnNext.setOnClickListener {
            goBack()
        }
    }

    override fun onStart() {
        super.onStart()
        this.btnSend.disableIfInvalid(this.etEmail)
    }

    fun setupLiveData() {
        this.mViewModel.let {
            it.loading.observe(this, mLoadingObserver)
            it.error.observe(this, mErrorObserver)
            it.completed.observe(this, mCompletedObserver)
        }
    }

    /**
     * Returns the result of HREditText.validateTextInputLayouts for the email field's email
     * validator, which carries login_account_error_msg as its message.
     */
    fun validateInputs(): Boolean {
        return HREditText.validateTextInputLayouts(
            this.etEmail.emailValidator(R.string.login_account_error_msg)
        )
    }

}
