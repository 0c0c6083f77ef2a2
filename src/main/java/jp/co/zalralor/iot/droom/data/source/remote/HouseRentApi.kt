/*
 * Declares the app's HTTP endpoints as a Retrofit interface whose calls come back as RxJava types.
 * A Single emits one decoded body, and a Completable only reports success or failure and throws
 * away any body. The returned Single or Completable sends nothing until it is subscribed, and each
 * subscription sends the request again. Only login and activate return an AuthToken; no other call
 * takes a credential parameter.
 */
package jp.co.zalralor.iot.droom.data.source.remote

import io.reactivex.Completable
import io.reactivex.Single
import jp.co.zalralor.iot.droom.data.AuthToken
import jp.co.zalralor.iot.droom.data.DeviceSerial
import jp.co.zalralor.iot.droom.data.Dialog
import jp.co.zalralor.iot.droom.data.Notification
import jp.co.zalralor.iot.droom.data.ScenarioDevice
import jp.co.zalralor.iot.droom.data.Sensor
import jp.co.zalralor.iot.droom.data.UserLocation
import jp.co.zalralor.iot.droom.data.source.remote.response.AirConActivationResponse
import jp.co.zalralor.iot.droom.data.source.remote.response.AuthResponse
import jp.co.zalralor.iot.droom.data.source.remote.response.AwsThingResponse
import jp.co.zalralor.iot.droom.data.source.remote.response.ElectricResponse
import jp.co.zalralor.iot.droom.data.source.remote.response.FcmTokenResponse
import jp.co.zalralor.iot.droom.data.source.remote.response.HomeElectronicResponse
import jp.co.zalralor.iot.droom.data.source.remote.response.LatestHomeElectronicResponse
import jp.co.zalralor.iot.droom.data.source.remote.response.MacResponse
import jp.co.zalralor.iot.droom.data.source.remote.response.MakerResponse
import jp.co.zalralor.iot.droom.data.source.remote.response.RoomResponse
import jp.co.zalralor.iot.droom.data.source.remote.response.TimerResponse
import jp.co.zalralor.iot.droom.data.source.remote.response.VersionResponse
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * A path that starts with "/" is resolved against the host root and drops any path segment of the
 * base URL. A path without it is resolved relative to the base URL. Both forms appear below, so
 * check each route when the base URL changes.
 */
interface HouseRentApi {
    @GET("/api/v2/app/authorizations")
    fun checkAuthorize(): Single<AuthResponse>

    @FormUrlEncoded
    @POST("api/v2/app/login")
    fun login(@Field("email") email: String, @Field("password") password: String): Single<AuthToken>

    /**
     * Callers that leave out agent send "android" through Kotlin's default argument.
     */
    @FormUrlEncoded
    @POST("api/v2/app/users")
    fun register(
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("agent") agent: String = "android"
    ): Completable

    @DELETE("api/v2/app/logout")
    fun logout(): Completable

    @FormUrlEncoded
    @POST("/api/v2/app/wifimodule_firmwares")
    fun sendFileWifiUpdate(
        @Field("filename") filename: String,
        @Field("room_name") room_name: String
    ): Completable

    @FormUrlEncoded
    @POST("/api/v2/app/users/check")
    fun userCheck(
        @Field("contract_number") contractNumber: String,
        @Field("phone_number") phoneNumber: String
    ): Completable

    /**
     * Wrapping the result in Response<ResponseBody> delivers a non-2xx status through onSuccess
     * instead of as an error, so the caller must check code() itself and consume or close the raw
     * body.
     */
    @GET("/api/v2/app/wifimodule_firmwares")
    fun checkWifiFirmware(
        @Query("room_name") room_name: String
    ): Single<Response<ResponseBody>>

    /**
     * homeElectronicId is an Int and is written into the form as decimal text.
     */
    @FormUrlEncoded
    @POST("api/v2/app/commands")
    fun sendCommand(
        @Field("code") code: String,
        @Field("home_electronic_id") homeElectronicId: Int,
        @Field("heatstroke") heatstroke: String
    ): Completable

    @GET("api/v2/app/rooms")
    fun getListRoom(): Single<RoomResponse>

    @GET("api/v2/app/sensors")
    fun getSensor(
        @Query("room_name") roomName: String
    ): Single<Sensor>

    @GET("api/v2/app/makers")
    fun getMakers(
        @Query("type") type: String
    ): Single<MakerResponse>

    @GET("api/v2/app/home_electronics")
    fun getHomeElectronics(): Single<HomeElectronicResponse>

    @FormUrlEncoded
    @POST("api/v2/app/home_electronics/verify")
    fun sendTestSignal(
        @Field("device_id") deviceId: String,
        @Field("mac_address") macAddress: String
    ): Completable

    @FormUrlEncoded
    @POST("api/v2/app/home_electronics")
    fun registerHomeElectronic(
        @Field("device_id") deviceId: String,
        @Field("type") type: String,
        @Field("room_name") roomName: String,
        @Field("sequence_number") sequenceNumber: Int
    ): Single<HomeElectronicResponse>

    /**
     * As with checkWifiFirmware, HTTP error statuses arrive as a successful Response and the raw
     * body is left to the caller.
     */
    @GET("/api/v2/app/firmwares")
    fun checkFirmware(
        @Query("room_name") roomName: String
    ): Single<Response<ResponseBody>>

    /**
     * Retrofit replaces {id} with notificationNo; readNotification uses the same path with PATCH.
     */
    @GET("api/v2/app/notifications/{id}")
    fun getNotification(@Path("id") notificationNo: Int): Single<Notification>

    @GET("api/v2/app/notifications")
    fun getNotifications(): Single<List<Notification>>

    @PATCH("api/v2/app/notifications/{id}")
    fun readNotification(@Path("id") notificationNo: Int): Completable

    @FormUrlEncoded
    @POST("api/v2/app/mac_addresses")
    fun registerWfirexDevice(
        @Field("mac_address") macAddress: String,
        @Field("room_name") roomName: String
    ): Completable

    @GET("api/v2/app/things")
    fun getAwsThing(): Single<AwsThingResponse>

    @GET("api/v2/app/users/serial")
    fun getDeviceSerials(): Single<List<DeviceSerial>>

    @FormUrlEncoded
    @POST("api/v2/app/users/activate")
    fun activate(
        @Field("contract_number") contractNumber: String,
        @Field("phone_number") phoneNumber: String,
        @Field("authentication_code") authenticationCode: String,
        @Field("email") email: String,
        @Field("password") password: String
    ): Single<AuthToken>

    @FormUrlEncoded
    @POST("api/v2/app/password_resets")
    fun resetPassword(@Field("email") email: String): Completable

    @DELETE("/api/v2/app/users")
    fun deleteAccount(): Completable

    @GET("/api/v2/app/dialogs")
    fun getDialog(): Single<Dialog>

    @GET("/api/v2/app/gohome")
    fun pushGoHome(): Completable

    @GET("/api/v2/app/scenarios/{senario_code}")
    fun getScenario(
        @Path("senario_code") senarioCode: String,
        @Query("room_name") roomName: String
    ): Single<List<ScenarioDevice>>

    @FormUrlEncoded
    @PATCH("/api/v2/app/passwords")
    fun changePassword(
        @Field("password") password: String
    ): Completable

    @FormUrlEncoded
    @PUT("/api/v2/app/push_notifications")
    fun updateFcmToken(
        @Field("device_token") deviceToken: String,
        @Field("agent") agent: String,
        @Field("active") active: String
    ): Single<FcmTokenResponse>

    /**
     * room_name is sent in the URL query string, while aircon and light are sent in the form body.
     */
    @FormUrlEncoded
    @PUT("/api/v2/app/scenarios/{senario_code}")
    fun saveScenario(
        @Path("senario_code") senarioCode: String,
        @Query("room_name") roomName: String,
        @Field("aircon") aircon: String,
        @Field("light") light: String
    ): Completable

    /**
     * エアコン利用可否
     */
    @GET("/api/v2/app/aircon")
    fun checkAirconActivation(): Single<AirConActivationResponse>

    @GET("/api/v2/app/mac_addresses")
    fun getMacAddress(): Single<MacResponse>

    /**
     * The trailing slash is kept in the request URL exactly as written.
     */
    @GET("/api/v2/app/home_electronics/latest/")
    fun getLatestHomeElectronic(@Query("home_electronic_id") id: Int): Single<LatestHomeElectronicResponse>

    @FormUrlEncoded
    @POST("/api/v2/app/timers")
    fun setTimer(
        @Field("home_electronic_id") home_electronic_id: Int,
        @Field("timer_id") timer_id: Int?,
        @Field("on") timer_on: String?,
        @Field("off") timer_off: String?,
        @Field("at_home") at_home: String?
    ): Completable

    @GET("/api/v2/app/timers")
    fun getTimer(@Query("home_electronic_id") id: Int): Single<TimerResponse>

    @GET("/api/v2/app/versions")
    fun getVersion(): Single<VersionResponse>


    /**
     * All three arguments are URL-encoded and appended as query parameters, for example
     * ?from=...&to=...&type=....
     */
    @GET("/api/v2/app/electrics")
    fun getElectrics(
        @Query("from") from: String,
        @Query("to") to: String,
        @Query("type") type: String
    ): Single<ElectricResponse>

    /**
     * アプリ位置情報取得
     */
    @GET("/api/v2/app/coordinates")
    fun getUserLocation(): Single<UserLocation>
}
