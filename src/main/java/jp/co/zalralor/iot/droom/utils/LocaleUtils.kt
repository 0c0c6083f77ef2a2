/*
 * Holds a process-wide locale: setLocale stores it and makes it the JVM default, and updateConfig
 * reads it back, so setLocale has to run before updateConfig.
 */
package jp.co.zalralor.iot.droom.utils

import android.app.Application
import android.content.res.Configuration
import android.view.ContextThemeWrapper

import java.util.Locale

object LocaleUtils {
    @JvmField
    var sLocale: Locale? = null

    fun setLocale(locale: Locale) {
        sLocale = locale
        if (sLocale != null) {
           Locale.setDefault(locale)
        }
    }

    fun updateConfig(wrapper: ContextThemeWrapper) {
        val configuration = Configuration()
        configuration.setLocale(sLocale)
        // applyOverrideConfiguration throws if the wrapper's resources already exist, so this must
        // be called before they are first used.
        wrapper.applyOverrideConfiguration(configuration)
    }

    fun updateConfig(app: Application, configuration: Configuration) {
    }

}
