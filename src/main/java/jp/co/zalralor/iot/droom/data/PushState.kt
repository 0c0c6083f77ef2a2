/*
 * Two-state on/off value that maps to and from text regardless of case. of returns null for null
 * input or for any other name.
 */
package jp.co.zalralor.iot.droom.data

import java.util.Locale

enum class PushState {
    ON, OFF;

    val lowerName = name.toLowerCase(Locale.getDefault())

    companion object {
        fun of(value: String?): PushState? {
            value ?: return null
            return try {
                valueOf(value.toUpperCase(Locale.getDefault()))
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }
}
