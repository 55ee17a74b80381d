/*
 * Runs a foreground service that takes GPS fixes from the platform LocationManager and sends each
 * fix, and each change in the number of satellites used in a fix, as broadcasts limited to this
 * app's package. onCreate wires a location listener and a satellite-status callback (GnssStatus
 * from API 24, the older GpsStatus listener before that), then goes foreground with a notification
 * that shows the satellite count. Both status paths reduce to a used-in-fix count handed to
 * satelliteStatusChanged. That method shares lastLocation, mLastLocationMillis and lastSats with
 * the location path, to judge the fix state and to skip repeated broadcasts and notification
 * updates. Clients bind through LocationServiceBinder to reach the service instance, and tracking
 * is torn down by onDestroy or by a notification-flagged start.
 */
package ru.bellania.trainnote.tracker

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.GnssStatus
import android.location.GpsStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.SystemClock
import android.provider.Settings
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import ru.bellania.trainnote.R

class MyGpsService : Service() {
    private val binder = LocationServiceBinder()
    private var mServiceHandler: Handler? = null
    private var locationManager: LocationManager? = null
    private var listener: LocationListener? = null
    /**
     * Stays null until the first fix arrives, and while it is null satelliteStatusChanged leaves
     * isGPSFix unchanged.
     */
    private var lastLocation: Location? = null
    private var isGPSFix = false
    /**
     * Taken from elapsedRealtime, which is monotonic, so wall-clock changes cannot distort the
     * 2000 ms fix window.
     */
    private var mLastLocationMillis: Long = 0
    /**
     * Starts at -1 so the first reported count, even 0, counts as a change and produces a
     * broadcast and a notification update.
     */
    private var lastSats = -1
    private var gpsStatusListener: GpsStatus.Listener? = null
    private var gnssCallback: GnssStatus.Callback? = null

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    /**
     * A start carrying the notification extra stops tracking and the service; any other start
     * keeps it running and asks the system to restart it if killed. A restart after a kill brings
     * no intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Comparing with true turns a null intent or a missing extra into false, so those starts
        // fall through to START_STICKY.
        val startedFromNotification = intent?.getBooleanExtra(EXTRA_STARTED_FROM_NOTIFICATION, false) == true

        if (startedFromNotification) {
            removeLocationUpdates()
            stopSelf()
            return START_NOT_STICKY
        }

        return START_STICKY
    }

    override fun onCreate() {
        listener = GpsLocationListener()
        locationManager = (applicationContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)
        if (locationManager != null) {
            // Uses the GPS provider only, with a 700 ms minimum interval and a 5 m minimum
            // distance between updates; with no looper passed, callbacks arrive on the main thread
            // that runs onCreate.
            locationManager!!.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 700, 5f, listener!!
            )
            registerGpsStatusCallback(locationManager!!)
        }

        createServiceHandler()

        // The notification starts at 0 satellites, and createNotification registers the channel
        // before building, so the channel exists by the time this runs on API 26 and later.
        startForeground(NOTIFICATION_ID, createNotification(0))
    }

    inner class LocationServiceBinder : Binder() {
        fun getService(): MyGpsService = this@MyGpsService
    }

    private fun createServiceHandler() {
        val handlerThread =
            HandlerThread(TAG)
        handlerThread.start()
        mServiceHandler = Handler(handlerThread.looper)
    }

    /**
     * The timestamp is stamped before the broadcast so the 2000 ms fix check sees this fix;
     * lastLocation is set only after receivers have been told.
     */
    private fun locationChanged(location: Location) {
        updateLastChangedTime()
        sendNewLocationBroadcast(location)
        lastLocation = location
    }

    private fun updateLastChangedTime() {
        mLastLocationMillis = SystemClock.elapsedRealtime()
    }

    private fun sendNewLocationBroadcast(location: Location) {
        // setPackage keeps this implicit broadcast inside the app, so only this app's receivers
        // get the fix.
        val localIntent = Intent("location_update")
        localIntent.setPackage(packageName)
        localIntent.putExtra("extra_location", location)
        sendBroadcast(localIntent)
    }

    private fun launchLocationSettings() {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        // A service has no activity task, so starting an activity from it needs NEW_TASK.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    inner class GpsLocationListener : LocationListener {
        override fun onLocationChanged(location: Location) {
            locationChanged(location)
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }

        override fun onProviderEnabled(provider: String) {
        }

        /**
         * Turning the GPS provider off opens the system location settings screen.
         */
        override fun onProviderDisabled(provider: String) {
            launchLocationSettings()
        }
    }

    private fun registerGpsStatusCallback(locationManager: LocationManager) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            registerModernGpsStatusCallback(locationManager)
        } else {
            registerLollipopGpsStatusCallback(locationManager)
        }
    }

    @RequiresApi(android.os.Build.VERSION_CODES.N)
    private fun registerModernGpsStatusCallback(locationManager: LocationManager) {
        gnssCallback = object : GnssStatus.Callback() {
            override fun onSatelliteStatusChanged(status: GnssStatus) {
                satelliteCountChanged(status)
            }

            // Marks the fix as held; later satellite updates may clear it again through the time
            // check in satelliteStatusChanged.
            override fun onFirstFix(ttffMillis: Int) {
                gpsFixAcquired()
            }
        }
        locationManager.registerGnssStatusCallback(gnssCallback!!)
    }

    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    private fun registerLollipopGpsStatusCallback(locationManager: LocationManager) {
        val statusListener = GpsStatus.Listener { event ->
            when (event) {
                GpsStatus.GPS_EVENT_FIRST_FIX -> gpsFixAcquired()
                GpsStatus.GPS_EVENT_SATELLITE_STATUS -> satelliteCountBeforeNChanged()
            }
        }
        gpsStatusListener = statusListener
        locationManager.addGpsStatusListener(statusListener)
    }

    @RequiresApi(Build.VERSION_CODES.N)
    private fun satelliteCountChanged(status: GnssStatus) {
        // satelliteCount covers every satellite in view, and the loop counts only indices flagged
        // usedInFix; for example, 12 in view with 7 used gives 7.
        val count = status.satelliteCount
        var usedInFixCount = 0
        if (count > 0) {
            var i = 0
            while (i < count) {
                if (status.usedInFix(i)) {
                    usedInFixCount++
                }
                i++
            }
        }
        satelliteStatusChanged(usedInFixCount)
    }

    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    private fun satelliteCountBeforeNChanged() {
        var usedInFixCount = 0
        try {
            // If the permission is missing, the SecurityException is swallowed and the count stays
            // 0, so receivers and the notification show zero satellites.
            val status = locationManager?.getGpsStatus(null)

            @Suppress("DEPRECATION")
            val satelliteList = status?.satellites
            if (satelliteList != null) {
                for (satellite in satelliteList) {
                    if (satellite.usedInFix()) {
                        usedInFixCount++
                    }
                }
            }
        } catch (e: SecurityException) {
        }
        satelliteStatusChanged(usedInFixCount)
    }

    private fun unregisterGpsStatusCallback() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            if (gnssCallback != null) {
                locationManager?.unregisterGnssStatusCallback(gnssCallback!!)
            }
        } else {
            locationManager?.removeGpsStatusListener(gpsStatusListener)
        }
    }

    private fun gpsFixAcquired() {
        isGPSFix = true
    }

    /**
     * Example: last fix at 10000 ms; a status at 11500 gives 1500 < 2000, so a fix is held, while
     * one at 12500 gives 2500, so it is not.
     */
    private fun satelliteStatusChanged(satellites: Int) {
        if (lastLocation != null) {
            isGPSFix = ((SystemClock.elapsedRealtime() - mLastLocationMillis) < 2000) // Поймали фикс в последние 2 секунды
        }

        // Broadcasts and notifications go out only when the count changes; for example, counts 7,
        // 7, 8 send two updates, one for 7 and one for 8.
        if (lastSats != satellites) {
            val localIntent = Intent("satellite_status_changed")
            localIntent.setPackage(packageName)
            localIntent.putExtra("satellites", satellites)
            sendBroadcast(localIntent)

            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Reuses the foreground notification's id, so this replaces it in place;
            // setOnlyAlertOnce keeps the updates silent.
            notificationManager.notify(NOTIFICATION_ID, createNotification(satellites))

            lastSats = satellites
        }
    }

    override fun onDestroy() {
        mServiceHandler?.removeCallbacksAndMessages(null)
        listener?.let { locationManager?.removeUpdates(it) }
        unregisterGpsStatusCallback()
    }

    private fun removeLocationUpdates() {
        if (locationManager != null) {
            if (listener != null) {
                locationManager!!.removeUpdates(listener!!)
            }
            unregisterGpsStatusCallback() // ⭐ Отписываемся
            // Reports zero after unsubscribing so receivers and the notification show no
            // satellites; with a stored location this also recomputes isGPSFix.
            satelliteStatusChanged(0)
        }
    }

    private fun createNotification(sats: Int): Notification {
        val builder = createNotificationBuilder(sats)

        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as? NotificationManager

        // Runs on every notification build; registering a channel id that already exists does not
        // reset that channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            val mChannel = createNotificationChannel()
            notificationManager?.createNotificationChannel(mChannel)
        }

        return builder.build()
    }

    @RequiresApi(android.os.Build.VERSION_CODES.O)
    private fun createNotificationChannel(): NotificationChannel {
        val name: CharSequence = getString(R.string.app_name)
        val importance = NotificationManager.IMPORTANCE_LOW
        val mChannel = NotificationChannel(
            CHANNEL_ID, name, importance
        )

        // Clearing the sound keeps the low-importance channel silent on API 26 and later, where
        // channel settings override the builder's.
        mChannel.setSound(null, null)
        return mChannel
    }

    private fun createNotificationBuilder(sats: Int): NotificationCompat.Builder {
        val intent = Intent(this, MyGpsService::class.java)

        intent.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true)

        // Tapping the notification opens MainTrackerActivity.
        val trackerIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainTrackerActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Поехали")
            .setContentText("Спутники " + sats)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setSound(null)
            .setOnlyAlertOnce(true)
            .setContentIntent(trackerIntent)
    }

    companion object {
        /**
         * Prefix for the public broadcast action and the notification-start extra key.
         */
        private const val PACKAGE_NAME = "ru.bellania.trainnote.gles.mygpsservice"
        private val TAG = "MyGpsService"
        const val ACTION_BROADCAST = "$PACKAGE_NAME.broadcast"
        private const val EXTRA_STARTED_FROM_NOTIFICATION = "$PACKAGE_NAME.started_from_notification"
        /**
         * Shared by startForeground and notify so that count updates replace the foreground
         * notification instead of adding another.
         */
        private const val NOTIFICATION_ID = 2
        private const val CHANNEL_ID = "go_tracker"
    }
}
