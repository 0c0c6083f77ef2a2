/*
 * Walks through both tutorial pages to login, then launches the splash again to check that the
 * tutorial is not shown a second time.
 */
package jp.co.zalralor.iot.droom.features.tutorials

import android.view.View

import jp.co.zalralor.iot.droom.Harness
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.features.login.LoginActivity
import jp.co.zalralor.iot.droom.features.splash.SplashActivity
import jp.co.zalralor.iot.droom.features.tutorials.tutorial1.Tutorial1Activity
import jp.co.zalralor.iot.droom.features.tutorials.tutorial2.Tutorial2Activity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TutorialTest {

    @get:Rule
    val harness = Harness()

    @Test
    fun theTutorialLeadsToLoginAndIsRemembered() {
        val first = harness.launch(Tutorial1Activity::class.java)
        // The first page has no previous page, so its left button is disabled.
        assertFalse(first.findViewById<View>(R.id.btnBottomLeft).isEnabled)
        first.findViewById<View>(R.id.btnBottomRight).performClick()
        // Returns the activity that the right button started.
        val second = harness.follow(first)
        assertEquals(Tutorial2Activity::class.java, second.javaClass)

        second.findViewById<View>(R.id.btnBottomRight).performClick()

        assertEquals(LoginActivity::class.java.name, harness.nextStarted(second).component?.className)
        // A new splash launch goes straight to login, which shows that finishing the tutorial was
        // saved.
        assertEquals(LoginActivity::class.java.name, harness.nextStarted(harness.launch(SplashActivity::class.java)).component?.className)
    }
}
