package jp.co.zalralor.iot.droom.data.source.remote.errors

import java.io.IOException

import jp.co.zalralor.iot.droom.R

import org.json.JSONObject

import retrofit2.HttpException

/**
 * Any failure of a back-end call. [message] is the server's own text ("message" of the error
 * body) when it sent one; otherwise [messageStringId] names the text to show.
 */
class ApiException(cause: Throwable) : Exception(serverMessage(cause), cause) {

    val errorCode: ErrorCode = when {
        cause is IOException -> ErrorCode.NETWORK_EXCEPTION
        cause is HttpException && cause.code() == HTTP_LOCKED -> ErrorCode.HTTP_LOCKED_EXCEPTION
        cause is HttpException -> ErrorCode.HTTP_EXCEPTION
        else -> ErrorCode.UNEXPECTED_EXCEPTION
    }

    val messageStringId: Int? = when {
        errorCode == ErrorCode.NETWORK_EXCEPTION -> R.string.error_network
        message == null -> R.string.error_unexpected
        else -> null
    }

    companion object {
        /** The account exists but is not activated yet. */
        const val HTTP_LOCKED = 423

        private fun serverMessage(cause: Throwable): String? = try {
            (cause as? HttpException)?.response()?.errorBody()?.string()
                ?.let { JSONObject(it).optString("message") }?.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            null
        }
    }
}
