/*
 * Picks a user-facing message: an ApiException's string resource when it has one, otherwise the
 * throwable's own message, which may be null.
 */
package jp.co.zalralor.iot.droom.utils

import android.content.Context

import jp.co.zalralor.iot.droom.data.source.remote.errors.ApiException

fun Throwable.getMessage(context: Context): String? {
    if (this is ApiException) {
        messageStringId?.let { return context.getString(it) }
    }
    return this.message
}
