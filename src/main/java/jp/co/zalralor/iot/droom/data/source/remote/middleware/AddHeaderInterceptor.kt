/*
 * Adds the repository's access token as a "token" header to each request, and broadcasts
 * ACTION_UNAUTHORIZED locally when a response comes back with code 401, while still returning that
 * response to the caller.
 */
package jp.co.zalralor.iot.droom.data.source.remote.middleware

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import jp.co.zalralor.iot.droom.data.source.Repository

import okhttp3.Interceptor
import okhttp3.Response

class AddHeaderInterceptor(private val context: Context) :
        Interceptor {

    /**
     * Must be set through setRepository before the first request, or reading it in intercept
     * throws.
     */
    private lateinit var mRepository: Repository

    override fun intercept(chain: Interceptor.Chain): Response {
        val newRequest = chain.request().newBuilder()
                .header("token", mRepository.accessToken)
                .build()

        val response = chain.proceed(newRequest)
        if (response.code() == 401)
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(UnauthorizedBroadcast.ACTION_UNAUTHORIZED))
        return response
    }

    fun setRepository(repo: Repository) {
        this.mRepository = repo
    }

}
