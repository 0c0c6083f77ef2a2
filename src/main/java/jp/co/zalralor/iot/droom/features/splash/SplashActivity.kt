/*
 * Shows the splash screen and drives startup from SplashViewModel's LiveData. A delayed version
 * check in onResume may raise an update dialog; otherwise data sync runs, and the resulting screen
 * class is passed to rootTo with the rooms bundle. isShowDialog decides what each resume does:
 * null means the check has not run, true means the dialog is up, and false means sync should run.
 * Sync failures appear as an indefinite snackbar whose OK action retries the sync.
 */
package jp.co.zalralor.iot.droom.features.splash

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AlertDialog
import com.google.android.material.snackbar.Snackbar
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.ViewModelActivity
import jp.co.zalralor.iot.droom.utils.SafeObserver
import jp.co.zalralor.iot.droom.utils.applyOverrideJapanesesLocaleConfiguration
import jp.co.zalralor.iot.droom.utils.rootTo
import jp.co.zalralor.iot.droom.utils.showSnackBar
import kotlinx.android.synthetic.main.activity_splash.*
import kotlin.reflect.KClass

class SplashActivity : ViewModelActivity<SplashViewModel>() {

    companion object {
        const val DELAY_IN_MS = 1000L
        const val URI_APP_STORE = "market://details?id="
        const val URI_WEB = "https://play.google.com/store/apps/details?id="
    }

    /**
     * Posts the delayed version check and is cleared in onStop, so a stopped activity does not run
     * a pending check.
     */
    private val mHandler = Handler()

    private val mNextScreenObserver = SafeObserver<KClass<*>> {
        rootTo(it, mViewModel.roomsBundle)
    }

    private val mMessageObserver = SafeObserver<String> {
        tvMessage.text = it
    }

    private val mErrorObserver = SafeObserver<Throwable> {
        tvMessage.showSnackBar(getString(R.string.splash_try_again), Snackbar.LENGTH_INDEFINITE, R.string.action_ok) {
            mViewModel.syncData()
        }
    }

    private val mIsShowDialog = SafeObserver<Boolean> {
        if (it) {
            showDialog()
        }
    }

    override fun viewModelClass(): KClass<SplashViewModel> = SplashViewModel::class

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Runs before the observers are attached, so roomsBundle already carries the launch extras
        // when nextScreen fires.
        mViewModel.handleIntent(intent)
        setupLiveData()
        applyOverrideJapanesesLocaleConfiguration()
    }

    override fun onEvent() {
    }

    override fun onResume() {
        super.onResume()
        // If the activity stops before the one-second delay ends, the check is cancelled and the
        // value stays null, so the next resume schedules it again. A value of true leaves the open
        // dialog alone.
        if (mViewModel.isShowDialog.value == null) {
            mHandler.postDelayed({ mViewModel.getVersion() }, DELAY_IN_MS)
        } else if (mViewModel.isShowDialog.value == false) {
            mViewModel.syncData()
        }
    }

    override fun onStop() {
        // Passing null removes every pending callback and message, including the version check.
        mHandler.removeCallbacksAndMessages(null)
        mViewModel.setLoading(false)
        super.onStop()
    }

    private fun setupLiveData() {
        mViewModel.nextScreen.observe(this, mNextScreenObserver)
        mViewModel.message.observe(this, mMessageObserver)
        mViewModel.error.observe(this, mErrorObserver)
        mViewModel.isShowDialog.observe(this, mIsShowDialog)
    }

    private fun showDialog() {
        val builder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
        builder.setMessage(R.string.update_version)
        builder.setCancelable(false)
        // Tries the store app URI first and falls back to the web listing when no activity handles
        // it. Setting the value to false makes the next onResume run syncData.
        builder.setPositiveButton(getString(R.string.action_update)) { dialog, _ ->
            try {
                startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse(URI_APP_STORE + packageName)))
            } catch (anfe: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse(URI_WEB + packageName)))
            }
            mViewModel.isShowDialog.value = false
            dialog.dismiss()
        }
        // Skipping the update starts the sync immediately.
        builder.setNegativeButton(getString(R.string.action_none)) { dialog, _ ->
            mViewModel.syncData()
            mViewModel.isShowDialog.value = false
            dialog.dismiss()
        }

        builder.create().show()
    }

}
