/*
 * Lists makers for the chosen device type and, on a tap, forwards that maker to
 * SelectInfraredActivity together with the room and device details held by the view model. The
 * view model's makers and loading data drive the adapter and the progress bar.
 */
package jp.co.zalralor.iot.droom.features.selectmaker

import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager

import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.ViewModelActivity
import jp.co.zalralor.iot.droom.data.Maker
import jp.co.zalralor.iot.droom.features.selectinfrared.SelectInfraredActivity
import jp.co.zalralor.iot.droom.utils.SafeObserver
import jp.co.zalralor.iot.droom.utils.goTo
import jp.co.zalralor.iot.droom.utils.visible

import kotlinx.android.synthetic.main.activity_select_maker.*

import kotlin.reflect.KClass

class SelectMakerActivity : ViewModelActivity<SelectMakerViewModel>() {

    private val mSelectMakerAdapter by lazy {
        SelectMakerAdapter { handleItemClick(it) }
    }

    /**
     * These keys match the ones SelectInfraredViewModel.handleIntent reads, so renaming one here
     * breaks that screen's setup.
     */
    private fun handleItemClick(maker: Maker) {
        val bundle = Bundle().also {
            it.putString("extra_type_device", mViewModel.deviceType)
            it.putInt("extra_device_position", mViewModel.devicePos)
            it.putString("extra_list_room", mViewModel.roomName)
            it.putParcelable("extra_marker", maker)
            it.putInt("extra_position_room", mViewModel.positionRoom)
        }
        goTo(SelectInfraredActivity::class, bundle)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setup
        setContentView(R.layout.activity_select_maker)
        rvSelectMaker.layoutManager = LinearLayoutManager(this)
        rvSelectMaker.adapter = mSelectMakerAdapter
        setupToolbar(toolbar, R.string.select_maker_title)

        // observe
        mViewModel.apply {
            // Observers are attached before fetchMakers starts, so the first list and loading
            // updates reach the views.
            makers.observe(
                this@SelectMakerActivity,
                SafeObserver { mSelectMakerAdapter.updateData(it) })

            loading.observe(
                this@SelectMakerActivity,
                SafeObserver { pbLoading.visible(it) }
            )
            // handleIntent runs before any click can happen, filling deviceType, roomName and the
            // positions that handleItemClick copies.
            handleIntent(intent)
            fetchMakers()
        }
    }

    override fun onEvent() {}

    override fun viewModelClass(): KClass<*> = SelectMakerViewModel::class
}
