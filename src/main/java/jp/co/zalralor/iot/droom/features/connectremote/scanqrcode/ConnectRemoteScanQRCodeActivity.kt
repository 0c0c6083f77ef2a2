/*
 * Scans a QR code with the camera and forwards the decoded text to a confirmation screen. onCreate
 * builds the scanner view, adds it to the content frame and copies the incoming bundle into
 * mModel, isRegisterForHome and rooms. onResume registers this activity as the result handler and
 * starts the camera, and onPause stops it again. When a non-empty result arrives, handleResult
 * packs those three values and the scanned text into a bundle for ConnectRemoteConfirmActivity and
 * then finishes this screen.
 */
package jp.co.zalralor.iot.droom.features.connectremote.scanqrcode

import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.widget.FrameLayout

import androidx.appcompat.widget.Toolbar

import com.google.zxing.Result

import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.ViewModelActivity
import jp.co.zalralor.iot.droom.features.connectremote.connectremoteconfirm.ConnectRemoteConfirmActivity
import jp.co.zalralor.iot.droom.utils.goTo

import kotlin.reflect.KClass

import me.dm7.barcodescanner.zxing.ZXingScannerView

class ConnectRemoteScanQRCodeActivity : ViewModelActivity<ConnectRemoteScanQRCodeViewModel>(),
    ZXingScannerView.ResultHandler {

    private lateinit var mScannerView: ZXingScannerView

    /**
     * Read from the inner "extra_args" string of the incoming bundle; it stays null when the
     * bundle or key is absent, and it becomes the first half of the forwarded Pair.
     */
    private var mModel: String? = null
    private var isRegisterForHome = false
    private var rooms = ArrayList<Parcelable>()

    /**
     * @see [ZXingScannerView.ResultHandler.handleResult]
     */
    override fun handleResult(result: Result?) {
        // Null or empty scan results open no screen; the stopped preview is resumed, so the camera
        // keeps scanning.
        if (result != null && result.text.isNotEmpty()) {
            // Go to [ConnectRemoteConfirmActivity] and finish self
            goTo(ConnectRemoteConfirmActivity::class, Bundle().apply {
                putBoolean("extra_from_home", isRegisterForHome)
                // Kotlin's Pair is Serializable, so the receiver gets (mModel, scanned text) back
                // as one value, with the model possibly null.
                putSerializable("extra_args", Pair(mModel, result.text))
                putParcelableArrayList("extra_list_room", rooms)
            })
            // Finishing here keeps the scanner off the back stack, so Back from the confirm screen
            // does not reopen the camera.
            finish()
        } else {
            mScannerView.resumeCameraPreview(this)
        }
    }

    override fun onEvent() {
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // The camera is released before the activity leaves the foreground; onResume reopens it,
        // so each pause/resume pair closes and starts the camera once.
        mScannerView.stopCamera()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Register self as a handler for scan results
        mScannerView.setResultHandler(this)
        // Show camera preview on screen
        mScannerView.startCamera()
    }

    override fun viewModelClass(): KClass<ConnectRemoteScanQRCodeViewModel> {
        return ConnectRemoteScanQRCodeViewModel::class
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect_remote_scan_qrcode)

        // Setup toolbar
        setupToolbar(findViewById<Toolbar>(R.id.toolbar))

        mScannerView = ZXingScannerView(this).apply {
            setAspectTolerance(0.5f)
        }
        mScannerView.setAutoFocus(true)
        val container = findViewById<FrameLayout>(R.id.flContent)
        container.addView(mScannerView)

        // Without a bundle the defaults stay: mModel null, flag false, rooms empty.
        intent.getBundleExtra("extra_args")?.let {
            isRegisterForHome = it.getBoolean("extra_from_home")
            mModel = it.getString("extra_args")
            val listRoom = it.getParcelableArrayList<Parcelable>("extra_list_room")
            // A missing list becomes an empty one, so handleResult always forwards a non-null
            // list.
            rooms = listRoom ?: arrayListOf()
        }
    }
}
