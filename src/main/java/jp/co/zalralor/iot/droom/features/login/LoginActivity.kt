/*
 * Runs the login and register screen by wiring view model LiveData to observers that toggle
 * buttons, text fields and containers. Text watchers and the terms checkbox set three validator
 * flags. Those flags are combined into inputsValid, which enables or disables both action buttons.
 * Clicks run a local format check in validateInputs before the email and password go to the view
 * model. Loading, error, navigation and register-sent observers are attached in onCreate before
 * the intent reaches the view model, while the validation wiring happens in onEvent.
 */
package jp.co.zalralor.iot.droom.features.login

import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.ViewModelActivity
import jp.co.zalralor.iot.droom.common.controls.HRButton
import jp.co.zalralor.iot.droom.common.controls.HREditText
import jp.co.zalralor.iot.droom.common.listeners.SimpleTextWatcher
import jp.co.zalralor.iot.droom.data.source.remote.errors.ApiException
import jp.co.zalralor.iot.droom.data.source.remote.errors.ErrorCode
import jp.co.zalralor.iot.droom.features.login.term.TermActivity
import jp.co.zalralor.iot.droom.features.resetpassword.ResetPasswordActivity
import jp.co.zalralor.iot.droom.utils.SafeObserver
import jp.co.zalralor.iot.droom.utils.goTo
import jp.co.zalralor.iot.droom.utils.gone
import jp.co.zalralor.iot.droom.utils.rootTo
import jp.co.zalralor.iot.droom.utils.setEnabledWithFade
import jp.co.zalralor.iot.droom.utils.showError
import jp.co.zalralor.iot.droom.utils.showSnackBar
import kotlin.reflect.KClass

/**
 * Its view model is typed by the class that viewModelClass returns.
 */
class LoginActivity : ViewModelActivity<LoginViewModel>() {

    /**
     * Each navigation request is a target class plus an optional bundle, and both go to rootTo.
     */
    private val mNextScreenObserver: Observer<Pair<KClass<*>, Bundle?>> =
        SafeObserver { page -> rootTo(page.first, page.second) }

    /**
     * The register-sent and login containers get opposite flags, and both text fields are locked
     * while the register-sent state is shown.
     */
    private val mRegisterSentObserver: Observer<Boolean> = SafeObserver { isRegisterSent ->
        findViewById<LinearLayout>(R.id.lnRegisterSentContainer).gone(!isRegisterSent)
        findViewById<LinearLayout>(R.id.lnLoginContainer).gone(isRegisterSent)
        findViewById<HREditText>(R.id.etEmail).isEnabled = !isRegisterSent
        findViewById<HREditText>(R.id.etPassword).isEnabled = !isRegisterSent
    }

    /**
     * During login only the login button shows loading, and register, reset password and both
     * fields are disabled so the credentials cannot change mid-request.
     */
    private val mLoginLoadingObserver: Observer<Boolean> = SafeObserver { isLoading ->
        findViewById<HRButton>(R.id.btnLogin).setLoading(isLoading)
        findViewById<HRButton>(R.id.btnRegister).isEnabled = !isLoading
        findViewById<LinearLayout>(R.id.lnResetPassword).setEnabledWithFade(!isLoading)
        findViewById<HREditText>(R.id.etEmail).isEnabled = !isLoading
        findViewById<HREditText>(R.id.etPassword).isEnabled = !isLoading
    }

    /**
     * Unlike login loading, registration loading leaves both text fields editable.
     */
    private val mRegisterLoadingObserver: Observer<Boolean> = SafeObserver { isLoading ->
        findViewById<HRButton>(R.id.btnRegister).setLoading(isLoading)
        findViewById<HRButton>(R.id.btnLogin).isEnabled = !isLoading
        findViewById<LinearLayout>(R.id.lnResetPassword).setEnabledWithFade(!isLoading)
    }

    /**
     * The pair holds a flag and the cause, and the flag decides whether the message can go under
     * the password field.
     */
    private val mErrorObserver: Observer<Pair<Boolean, Throwable>> = SafeObserver { error ->
        val cause = error.second

        // For example, first=true with a non-network cause shows the message on the password
        // field. An ApiException with NETWORK_EXCEPTION, or any first=false, goes to the login
        // button instead. A null message falls back to the login password error string.
        if (error.first && (cause !is ApiException || cause.errorCode != ErrorCode.NETWORK_EXCEPTION)) {
            displayApiError(cause.message ?: getString(R.string.login_password_error_msg))
        } else {
            findViewById<HRButton>(R.id.btnLogin).showError(error.second)
        }
    }

    /**
     * Fills both fields with credentials the view model took from the intent and drops earlier
     * field errors.
     */
    private val mResetPasswordIntentHandledObserver: Observer<Pair<String, String>> =
        SafeObserver { credentials ->
            email = credentials.first
            password = credentials.second
            clearError()
        }

    /**
     * Ignores the emitted value and recomputes from all three flags, so a change in any one
     * refreshes inputsValid. A flag that was never set is null and counts as false.
     */
    private val inputValidationObserver: Observer<Boolean> = SafeObserver {
        mViewModel.inputsValid.value = mViewModel.emailTextValidator.value == true &&
                mViewModel.passwordTextValidator.value == true &&
                mViewModel.agreeTermValidator.value == true
    }

    private val inputsValidObserver: Observer<Boolean> = SafeObserver { enableControl ->
        findViewById<HRButton>(R.id.btnLogin).isEnabled = enableControl
        findViewById<HRButton>(R.id.btnRegister).isEnabled = enableControl
    }

    override fun viewModelClass(): KClass<*> = LoginViewModel::class

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setupLiveData()
        handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // Posts the combined flag again on each start so the buttons are refreshed on return even
        // if no validator changes; postValue delivers it later on the main thread.
        mViewModel.inputsValid.postValue(
            mViewModel.emailTextValidator.value == true &&
                    mViewModel.passwordTextValidator.value == true &&
                    mViewModel.agreeTermValidator.value == true
        )
    }

    /**
     * onCreate calls this before handleIntent, so these observers are attached before the view
     * model handles the intent.
     */
    fun setupLiveData() {
        mViewModel.loginLoading.observe(this, mLoginLoadingObserver)
        mViewModel.registerLoading.observe(this, mRegisterLoadingObserver)
        mViewModel.nextScreen.observe(this, mNextScreenObserver)
        mViewModel.registerSent.observe(this, mRegisterSentObserver)
        mViewModel.error.observe(this, mErrorObserver)
        mViewModel.resetPasswordIntentHandled.observe(
            this, mResetPasswordIntentHandledObserver
        )
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     *  handle parameter from intent
     */
    fun handleIntent(intent: Intent?) {
        // A null intent is dropped rather than forwarded.
        if (intent == null) return
        mViewModel.handleIntent(intent)
    }

    override fun onEvent() {
        // The validation observers and input listeners are attached before any click listener.
        addValidationsInput()
        findViewById<HRButton>(R.id.btnLogin).setOnClickListener {
            // Login checks only the email format, and the password is sent as typed.
            if (validateInputs(true)) {
                mViewModel.loginWithDataSynchronized(email, password)
            }
        }
        findViewById<HRButton>(R.id.btnRegister).setOnClickListener {
            // Registration also checks the password format before calling register.
            if (validateInputs(false)) {
                mViewModel.register(email, password)
            }
        }
        // Sends the current field contents, which the register-sent observer has made read-only.
        findViewById<HRButton>(R.id.btnRegisterNext).setOnClickListener {
            mViewModel.gotoRegisterConfirmationCodeActivity(email, password)
        }

        findViewById<LinearLayout>(R.id.lnResetPassword).setOnClickListener {
            goTo(ResetPasswordActivity::class)
        }

        findViewById<LinearLayout>(R.id.lnTermServiceLinking).setOnClickListener {
            goTo(TermActivity::class)
        }
    }

    fun addValidationsInput() {
        mViewModel.inputsValid.observe(this, inputsValidObserver)
        mViewModel.emailTextValidator.observe(this, inputValidationObserver)
        mViewModel.passwordTextValidator.observe(this, inputValidationObserver)
        mViewModel.agreeTermValidator.observe(this, inputValidationObserver)
        // Each watcher records only whether the field is non-empty, and format is checked later in
        // validateInputs. If editText is null, no watcher is added and the flag stays null, which
        // keeps the buttons disabled.
        findViewById<HREditText>(R.id.etEmail).editText?.addTextChangedListener(SimpleTextWatcher {
            mViewModel.emailTextValidator.value = !it.isNullOrEmpty()
        })
        findViewById<HREditText>(R.id.etPassword).editText?.addTextChangedListener(SimpleTextWatcher {
            mViewModel.passwordTextValidator.value = !it.isNullOrEmpty()
        })
        findViewById<CheckBox>(R.id.cbTermService)
            .setOnCheckedChangeListener { _, isChecked ->
                mViewModel.agreeTermValidator.value = isChecked
            }
    }

    /**
     * user's entered email
     */
    var email: String
        get() = findViewById<HREditText>(R.id.etEmail).text
        set(value) {
            findViewById<HREditText>(R.id.etEmail).text = value
        }

    /**
     * user's entered password.
     */
    var password: String
        get() = findViewById<HREditText>(R.id.etPassword).text
        set(value) {
            findViewById<HREditText>(R.id.etPassword).text = value
        }

    /**
     * an Api's error is occured
     * show error in password text field
     */
    fun displayApiError(messagesError: String?) {
        // Every API error is shown on the password field, even one about the email.
        findViewById<HREditText>(R.id.etPassword).error = messagesError
    }

    /**
     * remove error from text fields
     */
    fun clearError() {
        // Clears both fields, whereas displayApiError(null) in validateInputs clears only the
        // password field.
        findViewById<HREditText>(R.id.etEmail).error = null
        findViewById<HREditText>(R.id.etPassword).error = null
    }

    /**
     * validate UI, this test is called per user's action
     */
    fun validateInputs(isLogin: Boolean): Boolean {
        // reset error
        displayApiError(null)

        // Builds one validator per field to check and spreads them into
        // validateTextInputLayoutsWithResult, whose result is the message to show.
        val errorSnackBarMessage = if (isLogin) {
            // validate client request data
            listOf(
                findViewById<HREditText>(R.id.etEmail).emailValidator(R.string.login_account_invalidate_format_msg)
            )
        } else {
            listOf(
                findViewById<HREditText>(R.id.etEmail).emailValidator(R.string.login_account_invalidate_format_msg),
                findViewById<HREditText>(R.id.etPassword).textValidator(
                    password,
                    R.string.login_password_invalidate_format_msg
                )
            )
        }.run {
            // get the error message from all text field in UI
            HREditText.validateTextInputLayoutsWithResult(*toTypedArray())
        }

        // the error are exist, we have to display error.
        if (!errorSnackBarMessage.isNullOrEmpty()) {
            // The snackbar is shown from the login button for both login and register failures.
            findViewById<HRButton>(R.id.btnLogin).showSnackBar(errorSnackBarMessage)
        }
        // A null or empty message means every check passed, so the caller may go on.
        return errorSnackBarMessage.isNullOrEmpty()
    }
}
