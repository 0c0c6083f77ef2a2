/*
 * String helpers for blank checks, MAC address cleanup, delimiter-split segments, date slicing and
 * reformatting, numeric and password validation, and clickable spans.
 */
package jp.co.zalralor.iot.droom.utils

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ClickableSpan
import android.view.View

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

fun String?.presence(): String? {
    return if (this.isNullOrBlank()) null else this
}

fun String.removeColonsMacAddress(): String {
    return this.replace(":", "").replace("-", "")
}

fun String.splitMode(index: Int, splitDelimiter: String = "_"): String? {
    val valueSplit = this.split(splitDelimiter)
    // Returns null when the delimiter is absent; otherwise index must exist, e.g.
    // "cool_2".splitMode(1) gives "2" but splitMode(2) throws IndexOutOfBoundsException.
    return if(valueSplit.size == 1) null else valueSplit[index]
}

fun String.takeNumeric(index: Int = 1, splitDelimiter: String = "_"): String? {
    val valueSplit = this.split(splitDelimiter)
    // Example: "temp_25".takeNumeric() gives "25", and "temp_high" gives null.
    return if (valueSplit.size == 1) null else if(valueSplit[index].isNumeric()) valueSplit[index] else null
}

fun String.replacePrefix(prefix: String): String {
    // Removes every occurrence, not only a leading one: "ab_xab".replacePrefix("ab") gives "_x".
    return this.replace(prefix, "")
}

fun String?.toIntOrZero(): Int {
    return this?.toIntOrNull() ?: 0
}

fun String.getYear(): String {
    return this.take(4)
}

fun String.getMonth(yearSpecialIndex: Int = 1): String {
    // With 1, expects a "yyyy-MM-dd" string and keeps characters six and seven of the first seven;
    // any other value suits "yyyyMMdd", taking six characters and keeping the last two.
    return this.take(if (yearSpecialIndex == 1) 7 else 6).takeLast(2)
}

fun String.getDay(): String {
    return this.takeLast(2)
}

fun String.getFormattedTime(fromPattern: String, toPattern: String): String {
    return try {
        val dateFormat = SimpleDateFormat(fromPattern, Locale.getDefault())
        val date = dateFormat.parse(this)
        val targetFormat = SimpleDateFormat(toPattern, Locale.getDefault())
        // parse throws ParseException on unreadable input, which yields an empty string; an
        // invalid pattern throws IllegalArgumentException, which is not caught here.
        targetFormat.format(date!!)
    } catch (e: ParseException) {
        ""
    }
}

fun String.isNumeric(): Boolean {
    // Optional leading minus and optional fraction: "-3.5" matches, while "3." and "+3" do not.
    return this.matches(Regex("-?\\d+(\\.\\d+)?"))
}

fun String.isValidPassword(): Boolean {
    // Needs eight or more characters from letters, digits and !$%@#*?&; no class is mandatory, so
    // "abcdefgh" passes.
    return Regex("^[A-Za-z\\d!\$%@#*?&]{8,}\$").matches(this)
}

/**
 * Make a span of text clickable within a larger text
 * @param clickablePart subtext that requires style
 * @param onClickListener the listener
 */
fun SpannableString.withClickableSpan(clickablePart: String, onClickListener: () -> Unit): SpannableString {
    val clickableSpan: ClickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            onClickListener.invoke()
        }
    }
    // Only the first occurrence becomes clickable; if the part is absent, indexOf gives -1 and
    // setSpan throws.
    val start = indexOf(clickablePart)
    setSpan(clickableSpan, start, start + clickablePart.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    return this
}
