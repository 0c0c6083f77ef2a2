/*
 * Extension helpers for views: selection and visibility toggles, a faded disabled state, snackbar
 * messages with an optional action, and form validation that keeps a view enabled only while a set
 * of text fields are all non-empty. doValidateWhenTextsChanged hooks each field's text watcher to
 * disableIfInvalid, which runs validationBy over the fields' inner EditTexts.
 */
package jp.co.zalralor.iot.droom.utils

import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.common.controls.HREditText
import jp.co.zalralor.iot.droom.common.listeners.SimpleTextWatcher

/**
 * The receiver ends up as the only selected view among those passed; it need not be in the list
 * itself.
 */
fun View.selectInViews(vararg views: View) {
    views.forEach { v ->
        if (this != v) {
            v.isSelected = false
        }
    }

    isSelected = true
}

fun View.setEnabledWithFade(enabled: Boolean) {
    isEnabled = enabled
    // Disabled views are drawn at 30% opacity.
    alpha = if (enabled) 1.0f else 0.3f
}

fun View.hide() {
    // INVISIBLE keeps the view's layout space, unlike gone(), which removes it.
    this.visibility = View.INVISIBLE
}

fun View.gone(isGone: Boolean = true) {
    this.visibility = if (isGone) View.GONE else View.VISIBLE
}

fun View.show() {
    this.visibility = View.VISIBLE
}

/**
 * false hides with INVISIBLE rather than GONE, so the view still takes space.
 */
fun View.visible(isVisible: Boolean) {
    if (isVisible) {
        this.show()
    } else {
        this.hide()
    }
}


fun View.showSnackBar(
    snackBarText: String,
    timeLength: Int = 3000,
    @StringRes actionText: Int? = null,
    listener: View.OnClickListener? = null
) {
    // timeLength goes straight to Snackbar.make, so the default shows for 3000 ms. The action is
    // added only when both actionText and listener are given, and its button text is then
    // recoloured and set to all caps.
    Snackbar.make(this, snackBarText, timeLength).also { snackbar ->
        if (actionText != null && listener != null) {
            snackbar.setAction(actionText, listener)
            snackbar.view.findViewById<TextView>(jp.co.zalralor.iot.droom.R.id.snackbar_action)?.let {
                it.setTextColor(
                    ContextCompat.getColor(snackbar.context, R.color.colorPrimaryDark)
                )
                it.isAllCaps = true
            }

        }
        snackbar.show()
    }
}

fun View.showError(
    error: Throwable,
    timeLength: Int = 3000,
    @StringRes actionText: Int? = null,
    listener: View.OnClickListener? = null
) {
    // orEmpty keeps a null message from getMessage out of the snackbar call.
    showSnackBar(
        error.getMessage(context).orEmpty(),
        timeLength, actionText, listener
    )
}

/**
 * Returns false as soon as one of the fields is empty.
 */
fun View.validationBy(vararg editTexts: EditText): Boolean {
    // With no fields passed the loop never runs and the result is true; the receiver view plays no
    // part in the result.
    var isValidate = true
    for (et in editTexts) {
        if (et.text.toString().isEmpty()) {
            isValidate = false
            break
        }
    }
    return isValidate
}

fun View.OnClickListener.unSelected(vararg views: View) {
    views.forEach { v ->
        v.isSelected = false
    }
}

fun View.selected() {
    isSelected = true
}

fun View.doValidateWhenTextsChanged(vararg tilList: HREditText) {
    // Nothing runs until the first edit, so the receiver keeps its current enabled state until
    // then.
    val validateAction = { _: Editable ->
        this.disableIfInvalid(*tilList)
    }

    tilList.forEach { text ->
        text.editText?.addTextChangedListener(SimpleTextWatcher(validateAction))
    }

}

fun View.disableIfInvalid(vararg tilList: HREditText) {

    // Fields whose editText is null are dropped, so they never count as empty.
    this.isEnabled = validationBy(*tilList.mapNotNull { it.editText }.toTypedArray())
}

fun ViewGroup.inflate(layoutId: Int, attachToRoot: Boolean = false): View {
    // With attachToRoot false the inflated view is returned unattached, with this group used only
    // for its layout params; with true, LayoutInflater returns this group instead.
    return LayoutInflater.from(context).inflate(layoutId, this, attachToRoot)
}
