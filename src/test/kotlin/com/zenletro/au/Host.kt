package com.zenletro.au

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import com.zenletro.au.data.db.ZenleTroDatabase
import com.zenletro.au.stubs.StandIns
import com.zenletro.au.util.TrackingService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The host's part that Android itself would do and Robolectric leaves to the caller, shared by
 * the tests and the start: the stand-ins and routing, the location permission and GPS provider,
 * TrackingService answering MapActivity's bindService, and the document pickers.
 */
object Host {

    fun prepare(): TrackingService {
        StandIns.install()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val service = Robolectric.buildService(TrackingService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, TrackingService::class.java), ComponentName(app, TrackingService::class.java), service.onBind(null)
        )
        return service
    }

    /** A GPS fix as the provider would deliver it (to the listeners and as the last known location). */
    fun fix(lat: Double, lon: Double, altitude: Double = 0.0, speed: Float = 0f) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; this.altitude = altitude; this.speed = speed
            time = System.currentTimeMillis(); elapsedRealtimeNanos = System.nanoTime()
        }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)).simulateLocation(location)
    }

    /** Answers the document picker the activity opened last with [uri]. */
    fun answerPicker(activity: Activity, uri: Uri) {
        val shadow = shadowOf(activity)
        val started = shadow.nextStartedActivityForResult
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Runs the main looper until [done] holds; Room and Dispatchers.IO work on real threads. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        check(done()) { "condition not reached in $timeoutMs ms" }
    }

    /** Forgets the shared database, whose files Robolectric deletes after each test. */
    fun reset() {
        val field = ZenleTroDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as ZenleTroDatabase?)?.close()
        field.set(null, null)
    }
}
