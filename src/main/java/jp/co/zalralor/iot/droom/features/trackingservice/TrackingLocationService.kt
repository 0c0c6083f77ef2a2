/*
 * Runs a foreground service that watches GPS fixes and sends one "go home" push when the device
 * comes within 300 m of the user's saved location. onStartCommand shows the notification, asks for
 * location updates, gets the repository and then fetches the saved location that each later fix is
 * compared against. isPushed works as a latch: it is set when a push request is subscribed, and
 * cleared when the device moves beyond 300 m or the push fails. Rx subscriptions go into one
 * CompositeDisposable, which onDestroy disposes along with the location listener, and a missing or
 * empty access token stops the service.
 */
package jp.co.zalralor.iot.droom.features.trackingservice

import android.Manifest
import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder

import androidx.core.content.ContextCompat

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import jp.co.zalralor.iot.droom.Injection
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.data.UserLocation
import jp.co.zalralor.iot.droom.data.source.Repository
import jp.co.zalralor.iot.droom.features.splash.SplashActivity
import jp.co.zalralor.iot.droom.utils.async

class TrackingLocationService : Service(), LocationListener {

    /**
     * Null until onStartCommand assigns it and again after onDestroy; a null repository makes the
     * token checks treat the token as empty.
     */
    private var repository: Repository? = null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // Promotes the service to the foreground first, so the running notification is shown
        // before any location or network work starts.
        startForeground(NOTIFICATION_ID, createNotification())
        requestLocationUpdate()
        repository = Injection.provideRepository(this@TrackingLocationService)
        getUserLocation()
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start intent is pending.
        return Service.START_NOT_STICKY
    }

    override fun onDestroy() {
        repository = null
        // Disposing cancels pending location-fetch and push subscriptions so their callbacks stop
        // writing fields after destruction.
        disposable?.dispose()
        disposable = null
        val locationManager: LocationManager? =
            getSystemService(Service.LOCATION_SERVICE) as LocationManager?
        locationManager?.removeUpdates(this@TrackingLocationService)
        super.onDestroy()
    }

    override fun onLocationChanged(location: Location) {
        // The token is checked on every fix, so once the token becomes empty the next fix stops
        // tracking.
        if (repository?.accessToken.isNullOrEmpty()) {
            //Dừng service
            stopService()
            return
        }
        // Fixes are ignored until the saved location has loaded, and again after a failed fetch
        // has reset it to null.
        userLocation?.let {
            val distance = meterDistanceBetweenPoints(
                location.latitude, location.longitude,
                it.latitude, it.longitude
            )
            // For example, a fix 250 m away triggers a push only if none is latched, while a fix
            // 350 m away re-arms the latch so the next approach pushes again.
            if (distance <= 300) {
                //Push message go home
                if (!isPushed) {
                    pushGoHome()
                }
            } else {
                isPushed = false
            }
        }
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

    }

    override fun onProviderEnabled(provider: String) {

    }

    override fun onProviderDisabled(provider: String) {

    }

    private fun createNotification(): Notification {
        val notificationIntent = Intent(this@TrackingLocationService, SplashActivity::class.java)
        notificationIntent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP       // Clears the activities above an already-running instance

        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            notificationIntent, PendingIntent.FLAG_MUTABLE
        )

        val notification: Notification
        // From Android O a channel must exist for the channel-ID builder; older versions use the
        // builder without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
            notification = Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_running_title))
                .setContentText(getString(R.string.app_running_message))
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentIntent(pendingIntent)
                .build()
        } else {
            notification = Notification.Builder(this)
                .setContentTitle(getString(R.string.app_running_title))
                .setContentText(getString(R.string.app_running_message))
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentIntent(pendingIntent)
                .build()
        }

        return notification
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel() {
        // This runs on every start, and creating a channel whose ID already exists does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT
            )
            val manager: NotificationManager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(serviceChannel)
        }
    }

    //region Location
    private fun requestLocationUpdate() {
        // Both permissions must already be granted; if either is missing, no updates are requested
        // and the service stays up with only its notification.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Asks for GPS fixes at a minimum interval of 10,000 ms and no minimum distance,
            // delivered to this service's LocationListener callbacks.
            val locationManager: LocationManager? =
                getSystemService(Service.LOCATION_SERVICE) as LocationManager?
            locationManager?.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                10000, 0f, this@TrackingLocationService
            )
        }
    }

    /**
     * Holds the target point for the 300 m check; it is set when the fetch succeeds and cleared
     * when the fetch fails.
     */
    private var userLocation: UserLocation? = null
    private fun getUserLocation() {
        if (repository?.accessToken.isNullOrEmpty()) {
            //Dừng service
            stopService()
            return
        }
        // If the repository is null the chain yields null, and rx then tracks nothing.
        rx {
            repository?.getUserLocation()
                ?.async()
                ?.doOnSubscribe {
                    //Không xử lý
                }
                ?.subscribe({
                    //Thành công
                    userLocation = it
                }, {
                    //Lỗi
                    userLocation = null
                })
        }
    }

    /**
     * Returns the distance in metres using Location.distanceTo; the provider name is left empty
     * because only the coordinates are used.
     */
    private fun meterDistanceBetweenPoints(
        lat_a: Double, lng_a: Double, lat_b: Double,
        lng_b: Double
    ): Float {
        val pointA = Location("")
        pointA.latitude = lat_a
        pointA.longitude = lng_a

        val pointB = Location("")
        pointB.latitude = lat_b
        pointB.longitude = lng_b

        return pointA.distanceTo(pointB)
    }
    //endregion

    //region Push go home
    private var isPushed: Boolean = false
    /**
     * isPushed is set in doOnSubscribe, before the request completes, so fixes arriving while it
     * is in flight send no second push; an error clears it so a later fix within range retries,
     * and success leaves it set.
     */
    private fun pushGoHome() {
        rx {
            repository?.pushGoHome()
                ?.async()
                ?.doOnSubscribe {
                    //Bắt đầu gửi
                    isPushed = true
                }
                ?.subscribe({
                    //Thành công
                }, {
                    //Lỗi
                    isPushed = false
                })
        }
    }
    //endregion

    //region Stop service
    private fun stopService() {
        // Removing the notification and then calling stopSelf ends the service, which leads to
        // onDestroy and its cleanup.
        stopForeground(true)
        stopSelf()
    }
    //endregion

    //region Rx
    private var disposable: CompositeDisposable? = CompositeDisposable()

    /**
     * Adds the returned subscription to the shared container so onDestroy can dispose it; a null
     * result is skipped.
     */
    private fun rx(block: () -> Disposable?) {
        val result = block() ?: return
        disposable?.add(result)
    }
    //endregion

    companion object {
        /**
         * The same ID is used to create the channel and to build the notification, so both must
         * stay in step.
         */
        private const val CHANNEL_ID = "101"
        private const val CHANNEL_NAME = "IoT D-room"
        private const val NOTIFICATION_ID = 101
    }
}
