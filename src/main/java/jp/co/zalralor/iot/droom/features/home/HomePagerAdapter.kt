/*
 * Supplies one ContainerFragment per page. When the web view is hidden, the page count is one
 * fewer than the number of Tab values. getItem passes the same flag so that ContainerFragment
 * resolves positions with the matching getRealIndex mapping.
 */
package jp.co.zalralor.iot.droom.features.home

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class HomePagerAdapter(fm: FragmentManager, val powerWebViewIsShow: Boolean) : FragmentPagerAdapter(fm) {

    override fun getCount(): Int = when(powerWebViewIsShow) {
        true -> Tab.values().size
        false -> Tab.values().size - 1
    }

    override fun getItem(position: Int): Fragment {
        return ContainerFragment.newInstance(position, powerWebViewIsShow)
    }
}
