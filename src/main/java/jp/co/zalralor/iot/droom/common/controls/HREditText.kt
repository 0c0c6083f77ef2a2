/*
 * Wraps a material text input with an inflated inner edit field and a gradient divider line, and
 * adds validators. Each validator is a pair of the field and a function that returns an error
 * message or null. validateTextInputLayouts runs every pair and shows its error on its field.
 * validateTextInputLayoutsWithResult only reports the first message and sets no errors.
 * setErrorEnabled is deferred until the inner views exist, and initView replays the stored flag
 * afterwards.
 */
package jp.co.zalralor.iot.droom.common.controls

import android.annotation.SuppressLint
import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout

import androidx.annotation.StringRes

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import io.reactivex.functions.Function

import jp.co.zalralor.iot.droom.R

open class HREditText(context: Context, attrs: AttributeSet?) : TextInputLayout(context, attrs) {
    /**
     * Holds the last requested error-enabled flag so initView can apply it once the child views
     * are present.
     */
    private var mIsErrorEnabledTmp = false

    companion object {
        fun validateTextInputLayouts(vararg etsWithPredicate: Pair<HREditText, Function<String, String?>>): Boolean {
            // map is used only for its side effect. Every pair is evaluated and every field's
            // error is overwritten, so earlier failures do not stop later checks.
            etsWithPredicate.map {
                it.first.error = it.second.apply(it.first.getText())
            }
            // True only when no field has a non-empty error.
            return etsWithPredicate.all { it.first.error.isNullOrEmpty() }
        }

        fun validateTextInputLayoutsWithResult(vararg etsWithPredicate: Pair<HREditText, Function<String, String?>>): String? {
            // Returns the first non-empty message. With no pairs it returns null, and if every
            // check passes it returns whatever the last check produced, null or an empty string.
            var result: String? = null
            for (i in etsWithPredicate) {
                result = i.second.apply(i.first.getText())
                if (result.isNullOrEmpty()) continue
                else break
            }
            return result
        }
    }

    init {
        initView(attrs)
    }

    fun textValidator(text: String, @StringRes messageRes: Int): Pair<HREditText, Function<String, String?>> {
        return Pair(this@HREditText, Function<String, String?> {
            // The check uses the text passed when the pair is built, not the string given to
            // apply. Seven characters such as "abcdefg" fail; eight pass.
            when (text.length <= 7) {
                true -> context.getString(messageRes)
                else -> null
            }
        })
    }

    fun emailValidator(@StringRes messageRes: Int): Pair<HREditText, Function<String, String?>> {
        return Pair(this@HREditText, Function<String, String?> {
            when {
                getText().isEmpty() -> context.getString(messageRes)
                !Regex("^[A-Z0-9a-z_+-]+([.]{1}[A-Z0-9a-z_+-]+)*@([\\w.\\-]+\\.+[\\w]{2,})$").matches(getText()) -> context.getString(messageRes)
                else -> null
            }
        })
    }

    fun initView(attrs: AttributeSet?) {
        // Inflating with a null root drops the layout root's layout_ attributes, so the inflated
        // view gets default params from addView.
        this.addView(LayoutInflater.from(context).inflate(R.layout.view_hr_editttext, null))
        this.addView(View(context).apply {
            // LinearLayout params are used because TextInputLayout is a LinearLayout. The line is
            // match_parent wide, dp_1 tall and sits dp_10 below the input.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                this.context.resources.getDimension(R.dimen.dp_1).toInt()).apply {
                topMargin = context.resources.getDimension(R.dimen.dp_10).toInt()
            }
            background = this.context.getDrawable(R.drawable.bg_gradient_line)
        })
        // applyStyle must run after inflation because it looks up textInputEditText.
        this.applyStyle(attrs)
        this.isErrorEnabled = mIsErrorEnabledTmp
    }

    override fun setErrorEnabled(enabled: Boolean) {
        mIsErrorEnabledTmp = enabled
        // Before initView adds its views the call is only recorded, not applied.
        if (childCount > 1) {
            super.setErrorEnabled(enabled)
        }
    }

    @SuppressLint("Recycle")
    fun applyStyle(attrs: AttributeSet?) {
        context.obtainStyledAttributes(
            attrs,
            R.styleable.HREditTextStyleable
        ).apply {
            try {
                this@HREditText.isHintEnabled = false
                this@HREditText.setErrorTextAppearance(R.style.AppTextInputLayoutErrorStyle)
                // A missing android:text becomes an empty string rather than null.
                this@HREditText.setText(
                    this.getString(R.styleable.HREditTextStyleable_android_text) ?: ""
                )
                this@HREditText.findViewById<TextInputEditText>(R.id.textInputEditText).inputType =
                    this.getInt(
                        R.styleable.HREditTextStyleable_android_inputType,
                        InputType.TYPE_CLASS_TEXT
                    )
                this@HREditText.findViewById<TextInputEditText>(R.id.textInputEditText).imeOptions =
                    this.getInt(R.styleable.HREditTextStyleable_android_imeOptions, EditorInfo.IME_ACTION_DONE)
                // Copies the layout's typeface onto the inner field so both use the same font.
                this@HREditText.findViewById<TextInputEditText>(R.id.textInputEditText).typeface =
                    this@HREditText.typeface
            } finally {
                recycle()
            }
        }
    }

    fun getText(): String = this.findViewById<TextInputEditText>(R.id.textInputEditText).text.toString()

    fun setText(value: String) {
        this.findViewById<TextInputEditText>(R.id.textInputEditText).setText(value)
    }

    /** The field's text as a property, for callers that read and assign it. */
    var text: String
        /**
         * JvmName renames the accessors so they do not clash on the JVM with the getText() and
         * setText(String) functions above.
         */
        @JvmName("getTextValue") get() = getText()
        @JvmName("setTextValue") set(value) = setText(value)
}
