package jp.co.zalralor.iot.droom.features.splash

import jp.co.zalralor.iot.droom.Harness
import jp.co.zalralor.iot.droom.features.tutorials.tutorial1.Tutorial1Activity

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @get:Rule
    val harness = Harness()

    @Test
    fun firstStartAsksTheVersionAndOpensTheTutorial() {
        val splash = harness.launch(SplashActivity::class.java)

        val next = harness.nextStarted(splash)

        assertEquals(Tutorial1Activity::class.java.name, next.component?.className)
        assertEquals(true, harness.backend.state.requests.contains("GET /api/v2/app/versions"))
    }
}
