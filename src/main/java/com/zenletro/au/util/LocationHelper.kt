package com.zenletro.au.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat

/**
 * GPS fixes from the platform LocationManager. Every call checks the fine location grant first
 * and does nothing, or reports null, without it.
 */
class LocationHelper(private val context: Context) {

    private val locationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var listener: LocationListener? = null

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Reports the last GPS fix, or the last network fix when GPS has none. The callback runs
     * before this returns.
     */
    fun getLastLocation(callback: (Location?) -> Unit) {
        if (!hasPermission()) {
            callback(null)
            return
        }
        callback(lastKnown(LocationManager.GPS_PROVIDER) ?: lastKnown(LocationManager.NETWORK_PROVIDER))
    }

    /**
     * Requests GPS fixes every intervalMs with no minimum distance, delivered on the main thread.
     * A listener from an earlier call is removed first, so only the latest callback receives
     * fixes.
     */
    fun startUpdates(intervalMs: Long, callback: (Location) -> Unit) {
        if (!hasPermission()) return
        stopUpdates()
        // All methods are overridden: before API 30 the status and provider methods have no
        // default body, and a device would throw AbstractMethodError on the first status change.
        val newListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                callback(location)
            }

            @Suppress("OVERRIDE_DEPRECATION")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
        try {
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, intervalMs, 0f, newListener, Looper.getMainLooper()
            )
            listener = newListener
        } catch (e: SecurityException) {
            // The grant was revoked between the check and the request.
        } catch (e: IllegalArgumentException) {
            // The device has no GPS provider.
        }
    }

    fun stopUpdates() {
        val current = listener ?: return
        listener = null
        try {
            locationManager.removeUpdates(current)
        } catch (e: SecurityException) {
            // Nothing is left to remove once the grant is gone.
        }
    }

    /**
     * A provider the device lacks, or a revoked grant, gives null instead of an exception.
     */
    private fun lastKnown(provider: String): Location? = try {
        locationManager.getLastKnownLocation(provider)
    } catch (e: SecurityException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    }
}
