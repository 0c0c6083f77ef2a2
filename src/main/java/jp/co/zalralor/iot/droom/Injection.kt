/*
 * A hand-written factory that builds the app's dependencies on demand, with no caching in this
 * object: each call constructs new instances. The network stack is assembled from the inside out:
 * header interceptor, then OkHttp client, then Retrofit API. provideRepository joins this stack
 * with SharedPrefs through Repository.getInstance. provideAnalytics calls provideRepository, so it
 * also builds the whole network stack.
 */
package jp.co.zalralor.iot.droom

import android.content.Context

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.util.concurrent.TimeUnit

import jp.co.zalralor.iot.droom.common.Analytics
import jp.co.zalralor.iot.droom.data.source.Repository
import jp.co.zalralor.iot.droom.data.source.local.SharedPrefs
import jp.co.zalralor.iot.droom.data.source.remote.HouseRentApi
import jp.co.zalralor.iot.droom.data.source.remote.middleware.AddHeaderInterceptor
import jp.co.zalralor.iot.droom.data.source.remote.middleware.RxErrorHandlingCallAdapterFactory
import jp.co.zalralor.iot.droom.features.pushnotification.local.LocalNotification
import jp.co.zalralor.iot.droom.features.pushnotification.local.LocalNotificationImpl
import jp.co.zalralor.iot.droom.features.wifiremote.IRemoteManager
import jp.co.zalralor.iot.droom.features.wifiremote.RemoteManagerImpl

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object Injection {

    fun provideAddHeaderInterceptor(context: Context) = AddHeaderInterceptor(context)

    /**
     * Each call goes through provideRepository, which builds a new interceptor, client and API
     * before calling Repository.getInstance.
     */
    fun provideAnalytics(context: Context): Analytics = Analytics(context, provideRepository(context))

    /**
     * The base URL comes from Constants.apiBaseUrl(). Responses are parsed with the given Gson,
     * and Rx calls are wrapped by RxErrorHandlingCallAdapterFactory.
     */
    fun provideApi(
        client: OkHttpClient,
        gson: Gson
    ): HouseRentApi = Retrofit
        .Builder()
        .baseUrl(Constants.apiBaseUrl())
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addCallAdapterFactory(
            RxErrorHandlingCallAdapterFactory.create()
        )
        .client(client)
        .build()
        .create(HouseRentApi::class.java)

    fun provideGson(): Gson {
        return GsonBuilder().create()
    }

    fun provideNotificationHandler(context: Context): LocalNotification =
        LocalNotificationImpl(context)

    /**
     * Read and connect timeouts are 30 seconds each. The interceptor is added with addInterceptor,
     * so it sees every request this client sends.
     */
    fun provideOkHttpClient(
        interceptor: AddHeaderInterceptor
    ): OkHttpClient = OkHttpClient.Builder()
        .readTimeout(30, TimeUnit.SECONDS)
        .connectTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(interceptor)
        .build()

    fun provideRemoteManager(context: Context): IRemoteManager = RemoteManagerImpl(context)

    fun provideRepository(context: Context): Repository {
        // One interceptor instance goes both into the HTTP client and to the repository, so both
        // hold the same object.
        val addHeaderInterceptor = provideAddHeaderInterceptor(context)
        return Repository
            .getInstance(
            provideSharedPrefs(context),
            provideApi(provideOkHttpClient(addHeaderInterceptor), provideGson()),
            addHeaderInterceptor
        )
    }

    fun provideSharedPrefs(context: Context) = SharedPrefs(context)
}
