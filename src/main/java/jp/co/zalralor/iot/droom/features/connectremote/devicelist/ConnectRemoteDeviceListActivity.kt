/*
 * First step of remote setup: lists the keys of a string map passed in the intent, lets the user
 * pick one, and forwards a Pair built from the choice to ConnectRemoteConfirmActivity. The
 * selection is kept in the view model, and the Next button is enabled only once it is set.
 */
package jp.co.zalralor.iot.droom.features.connectremote.devicelist

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import java.util.HashMap
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.ViewModelActivity
import jp.co.zalralor.iot.droom.features.connectremote.connectremoteconfirm.ConnectRemoteConfirmActivity
import jp.co.zalralor.iot.droom.utils.goBack
import jp.co.zalralor.iot.droom.utils.goTo
import kotlinx.android.synthetic.main.activity_connect_remote_device_list.*

class ConnectRemoteDeviceListActivity : ViewModelActivity<ConnectRemoteDeviceListViewModel>() {

    val mConnectRemoteListDeviceAdapter: ConnectRemoteDeviceListAdapter by lazy {
        // For a tapped key, the Pair holds first the key's map value, or "WFIREX3" when that value
        // is null, and second the key itself. The map is non-null here because rows exist only
        // when it was. With the map {"AA:BB" to "WFIREX4"}, tapping "AA:BB" yields Pair("WFIREX4",
        // "AA:BB").
        ConnectRemoteDeviceListAdapter(this) { position, model ->
            mConnectRemoteListDeviceAdapter.updateSelectedItem(position)
            mViewModel.selectedMacAddress = Pair(wfireMacAddressList!![model] ?: "WFIREX3", model)
            btnBottomRight.isEnabled = mViewModel.selectedMacAddress != null
        }
    }
    private var wfireMacAddressList: HashMap<String, String>? = null
    private var isRegisterForHome = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect_remote_device_list)
        wfireMacAddressList = intent.getBundleExtra("extra_args")?.getSerializable("extra_args") as? HashMap<String, String>
        wfireMacAddressList?.let {
            // Keys are listed in HashMap iteration order, which is unspecified; an empty or
            // missing map leaves the list empty.
            if (it.isNotEmpty()) {
                val arrayModels = ArrayList<String>(it.size)
                for (entry in it) {
                    arrayModels.add(entry.key)
                }
                mConnectRemoteListDeviceAdapter.updateData(arrayModels)
            }
        }
        rvDevices.layoutManager = LinearLayoutManager(this)
        rvDevices.adapter = mConnectRemoteListDeviceAdapter
        isRegisterForHome = intent.getBundleExtra("extra_args")?.getBoolean("extra_from_home") ?: false
    }

    override fun onEvent() {
        btnBottomRight.setOnClickListener { onNextButtonClicked() }
        btnBottomLeft.setOnClickListener { goBack() }
    }

    fun onNextButtonClicked() {
        if (mViewModel.selectedMacAddress == null) return

        goTo(ConnectRemoteConfirmActivity::class, Bundle().apply {
            putSerializable("extra_args", mViewModel.selectedMacAddress)
            putBoolean("extra_from_home", isRegisterForHome)
        })
    }

    override fun onStart() {
        super.onStart()
        // Restores the button state from the view model's selection whenever the screen starts
        // again.
        btnBottomRight.isEnabled = mViewModel.selectedMacAddress != null
    }

    override fun viewModelClass() = ConnectRemoteDeviceListViewModel::class
}
