/*
 * Builds the app's view models on request from the lifecycle library. Each one gets the shared
 * application and repository and, where its constructor needs them, the remote manager, the local
 * notification handler or Gson. getInstance keeps a single factory and gathers the repository,
 * analytics and Gson from Injection. The remote manager and notification handler come from
 * Injection only when a model first needs them. create picks the constructor by class, then hands
 * the analytics object to the new model before returning it.
 */
package jp.co.zalralor.iot.droom.features

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.google.gson.Gson

import jp.co.zalralor.iot.droom.Injection
import jp.co.zalralor.iot.droom.base.BaseViewModel
import jp.co.zalralor.iot.droom.common.Analytics
import jp.co.zalralor.iot.droom.data.source.Repository
import jp.co.zalralor.iot.droom.features.chartelectric.ChartElectricViewModel
import jp.co.zalralor.iot.droom.features.connectremote.ConnectRemoteSelectTypeViewModel
import jp.co.zalralor.iot.droom.features.connectremote.connectremote.ConnectRemoteViewModel
import jp.co.zalralor.iot.droom.features.connectremote.connectremoteconfirm.ConnectRemoteConfirmViewModel
import jp.co.zalralor.iot.droom.features.connectremote.devicelist.ConnectRemoteDeviceListViewModel
import jp.co.zalralor.iot.droom.features.connectremote.scanqrcode.ConnectRemoteScanQRCodeViewModel
import jp.co.zalralor.iot.droom.features.home.HomeViewModel
import jp.co.zalralor.iot.droom.features.home.electricityconsumption.ElectricityConsumptionViewModel
import jp.co.zalralor.iot.droom.features.home.timer.TimerViewModel
import jp.co.zalralor.iot.droom.features.login.LoginViewModel
import jp.co.zalralor.iot.droom.features.notification.NotificationViewModel
import jp.co.zalralor.iot.droom.features.notification.detail.NotificationDetailViewModel
import jp.co.zalralor.iot.droom.features.pushnotification.local.LocalNotification
import jp.co.zalralor.iot.droom.features.register.changepassword.ChangePasswordViewModel
import jp.co.zalralor.iot.droom.features.register.confirmationcode.RegisterConfirmationCodeViewModel
import jp.co.zalralor.iot.droom.features.resetpassword.ResetPasswordViewModel
import jp.co.zalralor.iot.droom.features.selectinfrared.SelectInfraredViewModel
import jp.co.zalralor.iot.droom.features.selectmaker.SelectMakerViewModel
import jp.co.zalralor.iot.droom.features.selectroom.SelectRoomViewModel
import jp.co.zalralor.iot.droom.features.settings.SettingsViewModel
import jp.co.zalralor.iot.droom.features.settings.scenario.ScenarioSettingViewModel
import jp.co.zalralor.iot.droom.features.splash.SplashViewModel
import jp.co.zalralor.iot.droom.features.tutorials.tutorial1.Tutorial1ViewModel
import jp.co.zalralor.iot.droom.features.tutorials.tutorial2.Tutorial2ViewModel
import jp.co.zalralor.iot.droom.features.wifiremote.IRemoteManager

/**
 * All models built through one factory share these same repository, analytics and Gson instances.
 */
class ViewModelFactory(
        val application: Application,
        val repository: Repository,
        val analytics: Analytics,
        val gson: Gson
) : ViewModelProvider.Factory {
    /**
     * Built on first access and then reused; within create only the Home, ConnectRemoteConfirm and
     * ConnectRemote view models read it.
     */
    val remoteManager: IRemoteManager by lazy { Injection.provideRemoteManager(application) }
    /**
     * Also lazy and shared; within create only the Home and Settings view models receive it.
     */
    val localNotification: LocalNotification by lazy { Injection.provideNotificationHandler(application) }

    /**
     * T is erased, so the final cast to T cannot be checked at run time, which is why the warning
     * is suppressed; a type mismatch would only show up where the caller uses the result.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {

        return with(modelClass) {
            // Each test asks whether the requested class is the listed view model or one of its
            // supertypes, and the first true branch wins. A request for a supertype shared by
            // several models therefore gets the earliest matching entry, so order matters when
            // adding branches.
            when {
                isAssignableFrom(SplashViewModel::class.java) ->
                    SplashViewModel(application, repository)
                isAssignableFrom(LoginViewModel::class.java) ->
                    LoginViewModel(application, repository)
                isAssignableFrom(HomeViewModel::class.java) ->
                    HomeViewModel(application, repository,localNotification,remoteManager)
                isAssignableFrom(SelectRoomViewModel::class.java) ->
                    SelectRoomViewModel(application, repository)
                isAssignableFrom(SelectInfraredViewModel::class.java) ->
                    SelectInfraredViewModel(application, repository)
                isAssignableFrom(ConnectRemoteSelectTypeViewModel::class.java) ->
                    ConnectRemoteSelectTypeViewModel(application, repository)
                isAssignableFrom(ConnectRemoteConfirmViewModel::class.java) ->
                    ConnectRemoteConfirmViewModel(application, repository,remoteManager)
                isAssignableFrom(ConnectRemoteDeviceListViewModel::class.java) ->
                    ConnectRemoteDeviceListViewModel(application, repository)
                isAssignableFrom(ConnectRemoteViewModel::class.java) ->
                    ConnectRemoteViewModel(application, repository,remoteManager)
                isAssignableFrom(SettingsViewModel::class.java) ->
                    SettingsViewModel(application, repository, localNotification)
                isAssignableFrom(ConnectRemoteScanQRCodeViewModel::class.java) ->
                    ConnectRemoteScanQRCodeViewModel(application, repository)
                isAssignableFrom(SelectMakerViewModel::class.java) ->
                    SelectMakerViewModel(application, repository)
                isAssignableFrom(NotificationViewModel::class.java) ->
                    NotificationViewModel(application, repository)
                isAssignableFrom(NotificationDetailViewModel::class.java) ->
                    NotificationDetailViewModel(application, repository)
                isAssignableFrom(TimerViewModel::class.java) ->
                    TimerViewModel(application, repository)
                isAssignableFrom(ScenarioSettingViewModel::class.java) ->
                    ScenarioSettingViewModel(application, repository)
                isAssignableFrom(RegisterConfirmationCodeViewModel::class.java) ->
                    RegisterConfirmationCodeViewModel(application, repository)
                isAssignableFrom(ResetPasswordViewModel::class.java) ->
                    ResetPasswordViewModel(application, repository)
                isAssignableFrom(ChangePasswordViewModel::class.java) ->
                    ChangePasswordViewModel(application, repository)
                isAssignableFrom(ChartElectricViewModel::class.java) ->
                    ChartElectricViewModel(application, repository)
                isAssignableFrom(ElectricityConsumptionViewModel::class.java) ->
                    ElectricityConsumptionViewModel(application, repository, gson)
                // Tutorial1ViewModel takes only the application, while every other branch also
                // passes the repository.
                isAssignableFrom(Tutorial1ViewModel::class.java) ->
                    Tutorial1ViewModel(application)
                isAssignableFrom(Tutorial2ViewModel::class.java) ->
                    Tutorial2ViewModel(application, repository)
                else ->
                    throw IllegalArgumentException("Unknown ViewModel: ${this.name}")
            }
        }.also {
            // Runs for every branch that builds a model, so no view model leaves create without
            // the analytics object; the unknown-class branch throws before reaching it.
            it.setFirebaseAnalyticsInstant(analytics)
        } as T
    }

    companion object {

        /**
         * Volatile makes a factory stored by one thread visible to another thread's unlocked read
         * in getInstance.
         */
        @Volatile
        private var INSTANCE: ViewModelFactory? = null

        /**
         * The fast path returns the stored factory without locking. Only the first call's
         * application is used, and later calls with a different application still get the existing
         * factory.
         */
        fun getInstance(application: Application): ViewModelFactory =
                INSTANCE ?: synchronized(ViewModelFactory::class.java) {
                    // The second check inside the lock stops two threads that both saw null from
                    // each building a factory; the also block stores the new factory before it is
                    // returned.
                    INSTANCE ?: ViewModelFactory(
                            application,
                            Injection.provideRepository(application.applicationContext),
                            Injection.provideAnalytics(application.applicationContext),
                            Injection.provideGson()).also { INSTANCE = it }
                }
    }
}
