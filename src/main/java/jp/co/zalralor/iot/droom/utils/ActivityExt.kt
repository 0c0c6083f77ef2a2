package jp.co.zalralor.iot.droom.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import jp.co.zalralor.iot.droom.base.BaseActivity
import jp.co.zalralor.iot.droom.base.BaseViewModel
import jp.co.zalralor.iot.droom.features.ViewModelFactory

import java.util.Locale

import kotlin.reflect.KClass

/** Every screen reads the bundle it was started with from this extra. */
const val EXTRA_ARGS = "extra_args"

private fun Context.intentOf(kClass: KClass<*>, bundle: Bundle?) =
    Intent(this, kClass.java).apply { bundle?.let { putExtra(EXTRA_ARGS, it) } }

fun Activity.goTo(kClass: KClass<*>, bundle: Bundle? = null) {
    startActivity(intentOf(kClass, bundle))
}

fun Activity.goForResult(kClass: KClass<*>, requestCode: Int, bundle: Bundle? = null) {
    startActivityForResult(intentOf(kClass, bundle), requestCode)
}

/** Starts [kClass] as the root of a new task, so back leaves the app instead of returning here. */
fun Activity.rootTo(kClass: KClass<*>, bundle: Bundle? = null) {
    startActivity(intentOf(kClass, bundle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    finish()
}

fun Activity.goBack() {
    finish()
}

fun Activity.goBackWithResult(bundle: Bundle?) {
    setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_ARGS, bundle))
    finish()
}

/** Throws [ActivityNotFoundException] when nothing can show the page. */
fun Context.openBrowser(url: String) {
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

fun Context.launchGooglePlayStore(packageName: String) {
    try {
        openBrowser("market://details?id=$packageName")
    } catch (e: ActivityNotFoundException) {
        openBrowser("https://play.google.com/store/apps/details?id=$packageName")
    }
}

fun Activity.disableViews(vararg views: View) {
    views.forEach { it.setEnabledWithFade(false) }
}

fun Activity.hideViews(vararg views: View) {
    views.forEach { it.hide() }
}

fun View.OnClickListener.listenToViews(vararg views: View) {
    views.forEach { it.setOnClickListener(this) }
}

/** Later activities take the locale in their constructor; this one updates its own resources. */
@Suppress("DEPRECATION")
fun Activity.applyOverrideJapanesesLocaleConfiguration() {
    LocaleUtils.setLocale(Locale.JAPAN)
    resources.updateConfiguration(resources.configuration.apply { setLocale(Locale.JAPAN) }, resources.displayMetrics)
}

/**
 * The ViewModel gets the disposables of the screen that owns it: the activity's for an activity or
 * a shared ViewModel, the fragment's otherwise.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> obtain(owner: FragmentActivity, fragment: Fragment?, modelClass: Class<*>): T {
    val viewModel = ViewModelProvider(fragment ?: owner, ViewModelFactory.getInstance(owner.application))
        .get(modelClass as Class<ViewModel>) as BaseViewModel
    viewModel.disposable = (fragment as? jp.co.zalralor.iot.droom.base.BaseFragment)?.disposable
        ?: (owner as? BaseActivity)?.disposable ?: viewModel.disposable
    return viewModel as T
}

fun <T> obtainViewModel(activity: FragmentActivity, modelClass: Class<*>): T = obtain(activity, null, modelClass)

fun <T> obtainViewModel(fragment: Fragment, modelClass: Class<*>, share: Boolean): T =
    obtain(fragment.requireActivity(), if (share) null else fragment, modelClass)

fun <T : ViewModel> Fragment.obtainViewModel(modelClass: Class<T>, share: Boolean): T =
    obtainViewModel(this, modelClass, share)
