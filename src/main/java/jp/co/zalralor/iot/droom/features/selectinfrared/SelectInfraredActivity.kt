/*
 * Lists infrared devices so the user can find the one that controls a given appliance by sending
 * test signals. onCreate hands the intent to the view model, binds the list and observes its
 * LiveData streams. Tapping a row selects it and sends a test signal. Each emitted test signal id
 * opens a dialog where the user either registers the appliance or moves on to the next row, which
 * sends that row's signal. mCurrentPosition is shared by the click and failure paths and must
 * match the adapter's selected row.
 */
package jp.co.zalralor.iot.droom.features.selectinfrared

import android.os.Bundle
import android.view.Window
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.ViewModelActivity
import jp.co.zalralor.iot.droom.data.Device
import jp.co.zalralor.iot.droom.utils.SafeObserver
import jp.co.zalralor.iot.droom.utils.rootTo
import jp.co.zalralor.iot.droom.utils.showError
import jp.co.zalralor.iot.droom.utils.visible
import kotlinx.android.synthetic.main.activity_select_infrared.*
import kotlinx.android.synthetic.main.layout_dialog_connect_ez_explain.view.*
import kotlin.reflect.KClass

class SelectInfraredActivity : ViewModelActivity<SelectInfraredViewModel>() {
    /**
     * Lazy, so the adapter and its click lambda are built on first use in initView; every row tap
     * is routed to handleItemClick.
     */
    val mSelectInfraredAdapter: SelectInfraredAdapter by lazy {
        SelectInfraredAdapter(mContext = this, mItemClickListener = { position, device ->
            handleItemClick(position, device)
        })
    }

    /**
     * Index of the row whose signal was sent last; starts at 0, so a failure before any tap
     * advances to row 1.
     */
    private var mCurrentPosition: Int = 0

    override fun viewModelClass(): KClass<*> {
        return SelectInfraredViewModel::class
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_infrared)
        setupToolbar(toolbar, R.string.select_infrared_title)
        // Must run before initView, which reads mViewModel.deviceName for the description text.
        mViewModel.handleIntent(intent)
        initView()
        subscribeViewModel()
    }

    fun initView() {
        rvSelectInfrared.layoutManager = LinearLayoutManager(this)
        rvSelectInfrared.adapter = mSelectInfraredAdapter
        tvDescription.text =
                String.format(getString(R.string.select_infrared_description), mViewModel.deviceName)
    }

    override fun onEvent() {
        // Do nothing
    }

    fun subscribeViewModel() {
        mViewModel.isLoading.observe(this, SafeObserver {
            clLoading.visible(it)
        })
        // Each emitted id opens a new dialog, and that id is captured by the dialog's success
        // button for registration.
        mViewModel.testSignalId.observe(this, SafeObserver {
            showAlertDialog(it)
        })
        mViewModel.messageError.observe(this, SafeObserver {
            clLoading.showError(it)
        })
        mViewModel.nextScreen.observe(this, SafeObserver {
            // Navigation target comes from the view model, with its bundle built at the moment of
            // navigation.
            rootTo(it, mViewModel.getBundle())
        })
        mViewModel.devices.observe(this, SafeObserver {
            mSelectInfraredAdapter.updateData(it)
        })
    }

    fun showAlertDialog(deviceTestSignalId: String) {
        val dialog = AlertDialog.Builder(this, R.style.CustomDialog).create()
        val layoutInflater = dialog.layoutInflater
        val dialogView =
            layoutInflater.inflate(R.layout.layout_dialog_connect_ez_explain, null)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setView(dialogView)
        dialogView.tvTitle.text = getString(R.string.connect_remote_confirm_ez_connect_explain_rex3)
        dialogView.tvTitle.text =
                String.format(getString(R.string.select_infrared_dialog_tile), mViewModel.labelDevice)
        dialogView.tvContent.text =
                String.format(getString(R.string.select_infrared_dialog_description), mViewModel.deviceName)
        dialogView.tvBack.setOnClickListener {
            dialog.dismiss()
        }
        // Reporting failure dismisses the dialog and tries the next row.
        dialogView.tvTestSignalError.setOnClickListener {
            handleTestSignalError()
            dialog.dismiss()
        }
        dialogView.tvTestSignalSuccess.setOnClickListener {
            // Registers with the id of the signal just tested, plus the type, room and position
            // held by the view model.
            mViewModel.registerHomeElectronic(
                deviceTestSignalId, mViewModel.deviceType,
                mViewModel.roomName, mViewModel.devicePos
            )
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Updates the selection highlight and the shared position before sending. The label is only
     * replaced when non-null, so a null label leaves the previous labelDevice in the dialog title.
     */
    fun handleItemClick(currentPosition: Int, device: Device) {
        mSelectInfraredAdapter.updateSelectedItem(currentPosition)
        mCurrentPosition = currentPosition
        mViewModel.sendTestSignal(device.deviceId)
        device.label?.let { label ->
            mViewModel.labelDevice = label
        }
    }

    fun handleTestSignalError() {
        // Move to the next device, wrapping around to the first after the last one
        mCurrentPosition =
            if (mSelectInfraredAdapter.itemCount - 1 == mCurrentPosition) {
                0
            } else {
                mCurrentPosition + 1
            }
        mSelectInfraredAdapter.updateSelectedItem(mCurrentPosition)
        // Keeps the newly selected row on screen, since it may lie outside the visible range.
        rvSelectInfrared.scrollToPosition(mCurrentPosition)
        mViewModel.sendTestSignal(mViewModel.getDeviceId(mCurrentPosition)
                ?: "0")
    }
}
