/*
 * Shows the rooms from the view model, lets the user pick one, and registers the device identified
 * by the MAC address from the intent into that room. onCreate wires the observers and requests the
 * list. A row tap records the selection and enables the right button, which stays disabled until
 * then, so registration cannot start without a chosen room. A successful registration records the
 * room name, saves the position and makes HomeActivity the root with the view model's bundle. A
 * failure shows a snackbar.
 */
package jp.co.zalralor.iot.droom.features.selectroom

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.ViewModelActivity
import jp.co.zalralor.iot.droom.data.Room
import jp.co.zalralor.iot.droom.features.home.HomeActivity
import jp.co.zalralor.iot.droom.utils.SafeObserver
import jp.co.zalralor.iot.droom.utils.getMessage
import jp.co.zalralor.iot.droom.utils.goBack
import jp.co.zalralor.iot.droom.utils.rootTo
import jp.co.zalralor.iot.droom.utils.showSnackBar
import jp.co.zalralor.iot.droom.utils.visible
import kotlinx.android.synthetic.main.activity_select_room.*
import kotlin.reflect.KClass

class SelectRoomActivity : ViewModelActivity<SelectRoomViewModel>() {

    /**
     * The click lambda can refer to mSelectRoomAdapter itself because it runs only after the lazy
     * initializer has finished.
     */
    val mSelectRoomAdapter: SelectRoomAdapter by lazy {
        SelectRoomAdapter(this, { position, room ->
            mSelectRoomAdapter.updateSelectedItem(position)
            mViewModel.selectedRoom = room
            btnBottomRight.isEnabled = true
        })
    }

    // The MAC address is passed as a serializable under the args key itself
    val mMacAddressSelected by lazy {
        intent.getBundleExtra("extra_args")?.getSerializable("extra_args") as? String ?: ""
    }

    override fun viewModelClass(): KClass<SelectRoomViewModel> = SelectRoomViewModel::class

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_room)
        initRecyclerView()
        btnBottomRight.isEnabled = false

        // The observer properties are declared below but are initialized at construction, before
        // onCreate, so they are non-null here.
        mViewModel.isLoading.observe(this, mLoadingObserver)
        mViewModel.isError.observe(this, mErrorObserver)
        mViewModel.listRoom.observe(this, mListRoomObserver)
        mViewModel.getListRoom()
        // Both values fall back to false and an empty list when the args bundle is absent.
        mViewModel.isRegisterForHome =
            intent.getBundleExtra("extra_args")?.getBoolean("extra_from_home")
                ?: false
        mViewModel.rooms = intent.getBundleExtra("extra_args")?.getParcelableArrayList("extra_list_room") ?: arrayListOf()
    }

    private val mLoadingObserver = SafeObserver<Boolean> { it ->
        pbLoading.visible(it)
    }

    private val mErrorObserver = SafeObserver<Boolean> { it ->
        tvError.visible(it)
    }

    private val mListRoomObserver = SafeObserver<List<Room>> { it ->
        mSelectRoomAdapter.updateData(it)
    }

    override fun onEvent() {
        btnBottomLeft.setOnClickListener {
            goBack()
        }

        btnBottomRight.setOnClickListener {
            registerWfirexApi()
        }
    }

    fun initRecyclerView() {
        rvSelectRoom.layoutManager = LinearLayoutManager(this)
        rvSelectRoom.adapter = mSelectRoomAdapter
    }

    /**
     * The hooks run in chain order. On completion, doOnTerminate re-enables the list and stops the
     * button spinner first, then doOnComplete records and saves the room, and only then does
     * subscribe navigate. On error, doOnComplete is skipped, so nothing is saved.
     */
    fun registerWfirexApi() {
        rx {
            mViewModel.registerWfireDevice(mMacAddressSelected, mViewModel.selectedRoom)
                .doOnSubscribe {
                    rvSelectRoom.isEnabled = false
                    btnBottomRight.showLoading()
                }
                .doOnTerminate {
                    rvSelectRoom.isEnabled = true
                    btnBottomRight.hideLoading()
                }
                .doOnComplete {
                    mViewModel.onRoomRegistered(mViewModel.selectedRoom.roomName)
                    mViewModel.savePositionRoom()
                }
                .subscribe({
                    rootTo(HomeActivity::class, mViewModel.getBundle())
                },
                    {
                        // An empty snackbar text is used when no message can be resolved.
                        rvSelectRoom.showSnackBar(it.getMessage(this) ?: "")
                    })
        }
    }
}
