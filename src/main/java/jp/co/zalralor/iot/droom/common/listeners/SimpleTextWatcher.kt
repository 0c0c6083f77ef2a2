package jp.co.zalralor.iot.droom.common.listeners

import android.text.Editable
import android.text.TextWatcher

/** A [TextWatcher] that only reports the text after each change. */
class SimpleTextWatcher(private val afterChanged: (Editable) -> Unit) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        s?.let(afterChanged)
    }
}
