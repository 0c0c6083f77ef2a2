package jp.co.zalralor.iot.droom.tools

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import jp.co.zalralor.iot.droom.Constants
import jp.co.zalralor.iot.droom.Harness
import jp.co.zalralor.iot.droom.PhoneWifi

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

import standin.backend.BackendStandIn

import java.io.File
import java.time.Duration

import kotlin.system.exitProcess

/**
 * Starts the app: the back-end stand-in on 127.0.0.1 and the phone's Wi-Fi on loopback, then the
 * manifest's launcher activity under Robolectric. The main looper runs for -Dapp.seconds (default 5),
 * following each activity that a screen starts; then it prints the activity that shows with its
 * visible texts, and saves it to -Dapp.screenshot where Robolectric's native graphics load. Not a *Test class, so the tests skip it:
 * mvn -B -f build-tools/pom.xml -Prun-app -DskipTests test
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
open class AppLauncher {

    @Test
    fun launch() {
        val backend = BackendStandIn().start()
        System.setProperty(Constants.BACKEND_URL_SETTING, backend.url)
        println("AppLauncher: back-end stand-in on ${backend.url}")

        val app = RuntimeEnvironment.getApplication()
        Harness.startFirebase()
        // The phone's Wi-Fi stays on loopback, so nothing the app sends leaves this machine.
        PhoneWifi("HomeNet")
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: error("no launcher activity")
        var activity = start(intent)
        val end = System.currentTimeMillis() + System.getProperty("app.seconds", "5").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
            shadowOf(activity).nextStartedActivity?.let { next ->
                println("AppLauncher: ${activity.javaClass.simpleName} started ${next.component?.shortClassName}")
                if (next.component?.packageName == app.packageName) {
                    intent = next
                    activity = start(intent)
                }
            }
        }
        println("AppLauncher: shows ${activity.javaClass.name}")
        texts(activity.window.decorView).forEach { println("  text: $it") }
        screenshot(activity)
        backend.stop()
    }

    private fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    open fun screenshot(activity: Activity) {
        println("AppLauncher: no screenshot, Robolectric's native graphics do not load on this machine")
    }

    /** The same start, drawn with Robolectric's native graphics. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    class WithScreenshot : AppLauncher() {
        override fun screenshot(activity: Activity) {
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val out = File(System.getProperty("app.screenshot", "target/app-launch.png")).absoluteFile
            out.parentFile.mkdirs()
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("AppLauncher: screenshot ${out.path}")
        }
    }

    companion object {
        /** Whether nativeruntime-dist-compat has Robolectric's native library for this machine. */
        private fun nativeGraphics(): Boolean {
            val os = System.getProperty("os.name").lowercase()
            val (dir, lib) = when {
                os.contains("linux") -> "linux" to "librobolectric-nativeruntime.so"
                os.contains("mac") -> "mac" to "librobolectric-nativeruntime.dylib"
                os.contains("win") -> "windows" to "robolectric-nativeruntime.dll"
                else -> return false
            }
            val arch = when (val a = System.getProperty("os.arch")) {
                "amd64", "x86_64" -> "x86_64"
                "aarch64", "arm64" -> "aarch64"
                else -> a
            }
            return AppLauncher::class.java.classLoader.getResource("native/$dir/$arch/$lib") != null
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val launcher = if (nativeGraphics()) WithScreenshot::class.java else AppLauncher::class.java
            val result = JUnitCore.runClasses(launcher)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
