/*
 * Hosts a single home tab. newInstance stores the tab position and the web-view flag in the
 * arguments. onAttach matches the position against each Tab's real index under that same flag and
 * passes the chosen fragment to goTo. A position that matches no tab falls back to an empty
 * Fragment.
 */
package jp.co.zalralor.iot.droom.features.home

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.BaseFragment
import jp.co.zalralor.iot.droom.features.home.aircondition.AirConditionFragment
import jp.co.zalralor.iot.droom.features.home.lightbulb.LightBulbFragment
import jp.co.zalralor.iot.droom.features.home.television.TelevisionFragment
import jp.co.zalralor.iot.droom.utils.goTo

class ContainerFragment : BaseFragment() {

    companion object {
        fun newInstance(position: Int, powerWebViewIsShow: Boolean): BaseFragment {
            return ContainerFragment().apply {
                arguments = Bundle().apply {
                    putInt("argument_home_tab_pos", position)
                    putBoolean("argument_power_web_view_is_show", powerWebViewIsShow)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_container, container, false)

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Without arguments the position is null, which matches no branch and yields the empty
        // Fragment.
        val position = arguments?.getInt("argument_home_tab_pos")
        val powerWebViewIsShow = arguments?.getBoolean("argument_power_web_view_is_show") ?: false

        // Each branch condition is computed at runtime and checked in order, so if two tabs map to
        // the same index, the first one wins.
        val fragment = when(position) {
            Tab.AIR_CONDITION.getRealIndex(powerWebViewIsShow) -> AirConditionFragment.newInstance()

            Tab.TELEVISION.getRealIndex(powerWebViewIsShow) -> TelevisionFragment.newInstance()

            // Each light bulb fragment receives its own real index, which tells the two bulb tabs
            // apart even though they use the same class.
            Tab.LIGHT_BULB_ONE.getRealIndex(powerWebViewIsShow) -> LightBulbFragment.newInstance(Tab.LIGHT_BULB_ONE.getRealIndex(powerWebViewIsShow))

            Tab.LIGHT_BULB_TWO.getRealIndex(powerWebViewIsShow) -> LightBulbFragment.newInstance(Tab.LIGHT_BULB_TWO.getRealIndex(powerWebViewIsShow))

            else -> Fragment()
        }
        goTo(fragment)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onEvent() {
    }
}
