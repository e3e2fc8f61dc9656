/*
 * Records a GPS track as a foreground service. A bound client gets the service instance through
 * the binder, calls startTracking with a track id, and later calls stopTracking. Each location fix
 * adds its distance from the previous fix to a running total. Each fix is also saved as a track
 * point on an IO coroutine and passed to the optional onLocationUpdate listener. Stopping writes
 * the end time and distance to the stored track, then removes the notification and stops the
 * service.
 */
package com.zenletro.au.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.location.Location
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.zenletro.au.R
import com.zenletro.au.data.model.TrackPoint
import com.zenletro.au.data.repository.TrailRepository
import com.zenletro.au.ui.map.MapActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class TrackingService : Service() {

    private val binder = TrackingBinder()
    /**
     * The SupervisorJob keeps one failed insert from cancelling the other jobs in this scope;
     * onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private lateinit var locationHelper: LocationHelper
    lateinit var repository: TrailRepository

    /**
     * Stays -1 until startTracking assigns the id that point inserts and the final update use.
     */
    var trackId: Long = -1L
        private set
    var isTracking: Boolean = false
        private set
    var totalDistance: Double = 0.0
        private set
    var startTime: Long = 0L
        private set
    var lastLocation: Location? = null
        private set
    /**
     * Invoked on each fix, after the distance and the point insert have been handled.
     */
    var onLocationUpdate: ((Location) -> Unit)? = null

    inner class TrackingBinder : Binder() {
        /**
         * Hands a bound client the live service, so it can read the state fields and call the
         * start and stop methods directly.
         */
        val service: TrackingService get() = this@TrackingService
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        locationHelper = LocationHelper(this)
        repository = TrailRepository(this)
        // Android 8 and later post a notification only to a channel that exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel("tracking_channel", "Track recording", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    fun startTracking(id: Long) {
        trackId = id
        isTracking = true
        totalDistance = 0.0
        startTime = System.currentTimeMillis()
        lastLocation = null

        // The notification id comes from the companion constant.
        startForeground(NOTIFICATION_ID, createNotification())

        locationHelper.startUpdates(intervalMs = 2000) { location ->
            lastLocation?.let { last ->
                totalDistance += last.distanceTo(location)
            }
            // This is assigned after the distance step, so the first fix only sets the starting
            // point. For example, fixes 10 m and then 15 m apart give a total of 25.0.
            lastLocation = location

            // Each fix launches its own insert, which is not awaited. The timestamp is read when
            // the job runs, not taken from the fix.
            scope.launch {
                repository.insertTrackPoint(
                    TrackPoint(
                        trackId = trackId,
                        latitude = location.latitude,
                        longitude = location.longitude,
                        altitude = location.altitude,
                        speed = location.speed,
                        timestamp = System.currentTimeMillis()
                    )
                )
            }

            onLocationUpdate?.invoke(location)
        }
    }

    fun stopTracking() {
        isTracking = false
        locationHelper.stopUpdates()

        scope.launch {
            // If no track matches trackId, nothing is written.
            repository.getTrackById(trackId)?.let { track ->
                repository.updateTrack(
                    track.copy(
                        endTime = System.currentTimeMillis(),
                        totalDistance = totalDistance,
                        isRecording = false
                    )
                )
            }
        }

        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun createNotification(): Notification {
        val intent = Intent(this, MapActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single pending intent that opens
        // MapActivity.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // This channel id must match the one created in onCreate.
        return NotificationCompat.Builder(this, "tracking_channel")
            .setContentTitle("Recording Track")
            .setContentText("ZenleTro AU is recording your GPS track")
            .setSmallIcon(R.drawable.ic_tracking)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        scope.cancel()
        // Stops updates even when the service is destroyed without a call to stopTracking.
        locationHelper.stopUpdates()
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = 1
    }
}
