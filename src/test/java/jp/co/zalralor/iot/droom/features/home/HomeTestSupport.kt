package jp.co.zalralor.iot.droom.features.home

import android.view.View

import androidx.fragment.app.Fragment

import com.google.android.material.tabs.TabLayout

import jp.co.zalralor.iot.droom.Harness
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.features.splash.SplashActivity

/** Opens Home as the app does, from Splash with a logged-in resident whose Google Home tutorial is seen. */
fun Harness.openHome(tutorialSeen: Boolean = true): HomeActivity {
    logIn()
    prefs().googleHomeTut = tutorialSeen
    val home = follow(launch(SplashActivity::class.java)) as HomeActivity
    waitFor("the rooms") { home.mViewModel.getCurrentRoom() != null }
    return home
}

/** The fragment that Home's page [tab] shows, once it is a [type]. */
fun Harness.page(home: HomeActivity, tab: Tab, type: Class<out Fragment> = Fragment::class.java): Fragment {
    var shown: Fragment? = null
    waitFor("the ${tab.name} page") {
        val container = home.supportFragmentManager.fragments
            .firstOrNull { it.arguments?.getInt("argument_home_tab_pos") == tab.getRealIndex(home.mViewModel.powerWebViewIsShow) }
        shown = container?.childFragmentManager?.findFragmentById(R.id.main_container)
        shown?.view != null && type.isInstance(shown)
    }
    return shown!!
}

fun HomeActivity.tabView(tab: Tab): View =
    findViewById<TabLayout>(R.id.tabs).getTabAt(tab.getRealIndex(mViewModel.powerWebViewIsShow))!!.customView!!
