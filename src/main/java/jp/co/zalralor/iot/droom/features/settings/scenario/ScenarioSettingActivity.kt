/*
 * Shows four lists of scenario settings for one room. Each list has its own ScenarioAdapter, whose
 * toggle callback passes a scenario key, the row position and the on/off state to
 * mViewModel.saveScenario. onCreate reads the room name from the intent, builds the views and
 * registers the LiveData observers before it calls getScenario. Each scenario list and each
 * loading flag from the view model feeds one adapter or one section's pair of loading views.
 */
package jp.co.zalralor.iot.droom.features.settings.scenario

import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager

import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.ViewModelActivity
import jp.co.zalralor.iot.droom.utils.SafeObserver
import jp.co.zalralor.iot.droom.utils.goBack
import jp.co.zalralor.iot.droom.utils.gone
import jp.co.zalralor.iot.droom.utils.showError
import jp.co.zalralor.iot.droom.utils.visible

import kotlinx.android.synthetic.main.activity_setting_scenario.*

import kotlin.reflect.KClass

/**
 * シナリオ設定画面
 */
class ScenarioSettingActivity : ViewModelActivity<ScenarioSettingViewModel>() {
    /**
     * Stays empty when the intent has no "extra_args" bundle, and getScenario is then called with
     * the empty string.
     */
    private var roomName: String = ""

    /**
     * The four adapters differ only in the key sent with a toggle. The morning list sends
     * "scenario_see_you" and the night list sends "scenario_at_home", so list names and keys do
     * not match one to one.
     */
    private val mMorningScenarioAdapter by lazy {
        ScenarioAdapter { position, isOn ->
            mViewModel.saveScenario("scenario_see_you", position, isOn)
        }
    }
    private val mNightScenarioAdapter by lazy {
        ScenarioAdapter { position, isOn ->
            mViewModel.saveScenario("scenario_at_home", position, isOn)
        }
    }
    private val mGoodNightScenarioAdapter by lazy {
        ScenarioAdapter { position, isOn ->
            mViewModel.saveScenario("scenario_good_night", position, isOn)
        }
    }
    private val mGoodMorningScenarioAdapter by lazy {
        ScenarioAdapter { position, isOn ->
            mViewModel.saveScenario("scenario_good_morning", position, isOn)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_scenario)
        intent?.apply {
            // The room name is nested under "extra_list_room" inside the "extra_args" bundle
            // extra, not stored as a direct intent extra.
            this.getBundleExtra("extra_args")?.apply {
                getString("extra_list_room", "")?.let { roomName = it }
            }
        }
        initView()
        setUpLiveData()
        // Runs after setUpLiveData, so the results of this load reach observers that are already
        // attached.
        mViewModel.getScenario(roomName)
    }

    private fun initView() {
        tvRoomName.text = roomName
        tvTitle.setText(R.string.setting_action_scenario_setting)
        ivLocation.gone(true)
        ivBack.setOnClickListener {
            goBack()
        }
        rvScenarioMorning.apply {
            layoutManager = LinearLayoutManager(this@ScenarioSettingActivity)
            // Each list has nested scrolling turned off, so it does not run its own nested scroll
            // inside a scrolling parent.
            isNestedScrollingEnabled = false
            adapter = mMorningScenarioAdapter
        }
        rvScenarioNight.apply {
            layoutManager = LinearLayoutManager(this@ScenarioSettingActivity)
            isNestedScrollingEnabled = false
            adapter = mNightScenarioAdapter
        }

        rvGoodNight.apply {
            layoutManager = LinearLayoutManager(this@ScenarioSettingActivity)
            isNestedScrollingEnabled = false
            adapter = mGoodNightScenarioAdapter
        }
        rvGoodMorning.apply {
            layoutManager = LinearLayoutManager(this@ScenarioSettingActivity)
            isNestedScrollingEnabled = false
            adapter = mGoodMorningScenarioAdapter
        }
    }

    override fun viewModelClass(): KClass<*> = ScenarioSettingViewModel::class

    override fun onEvent() {
    }

    private fun setUpLiveData() {
        // The view model exposes one error stream for all four scenarios, so every error is shown
        // against the morning list view.
        mViewModel.error.observe(this, SafeObserver {
            rvScenarioMorning.showError(it)
        })
        mViewModel.morningScenario.observe(this, SafeObserver {
            mMorningScenarioAdapter.updateData(it)
        })
        mViewModel.nightScenario.observe(this, SafeObserver {
            mNightScenarioAdapter.updateData(it)
        })
        mViewModel.goodMorningScenario.observe(this, SafeObserver {
            mGoodMorningScenarioAdapter.updateData(it)

        })
        mViewModel.goodNightScenario.observe(this, SafeObserver {
            mGoodNightScenarioAdapter.updateData(it)
        })
        // Each loading flag sets both the progress view and the loading view of its section to the
        // same visibility.
        mViewModel.morningScenarioLoading.observe(this, SafeObserver {
            pgScenarioMorning.visible(it)
            loadingScenarioMorning.visible(it)
        })
        mViewModel.nightScenarioLoading.observe(this, SafeObserver {
            pgScenarioNight.visible(it)
            loadingScenarioNight.visible(it)

        })
        mViewModel.goodMorningScenarioLoading.observe(this, SafeObserver {
            pgGoodMorning.visible(it)
            loadingGoodMorning.visible(it)

        })
        mViewModel.goodNightScenarioLoading.observe(this, SafeObserver {
            pgGoodNight.visible(it)
            loadingGoodNight.visible(it)

        })
    }
}
