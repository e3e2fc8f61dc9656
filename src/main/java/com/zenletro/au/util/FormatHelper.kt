package com.zenletro.au.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Text for coordinates, distances, durations and dates shown on the map screen. Numbers use
 * Locale.US, so the decimal separator is always a dot.
 */
object FormatHelper {

    /**
     * Five decimals is about a metre, so Sydney shows as "-33.86880, 151.20930".
     */
    fun formatCoordinate(lat: Double, lon: Double): String =
        String.format(Locale.US, "%.5f, %.5f", lat, lon)

    /**
     * Uses the same thresholds as the recording HUD: below 1000 m whole metres ("850 m"), from
     * there km with two decimals ("1.50 km"); in imperial whole feet below 5280 ft ("2789 ft"),
     * from there miles with two decimals ("1.00 mi").
     */
    fun formatDistance(meters: Double, imperial: Boolean): String {
        if (imperial) {
            val feet = meters * 3.28084
            return if (feet >= 5280) {
                String.format(Locale.US, "%.2f mi", feet / 5280)
            } else {
                String.format(Locale.US, "%.0f ft", feet)
            }
        }
        return if (meters >= 1000) {
            String.format(Locale.US, "%.2f km", meters / 1000)
        } else {
            String.format(Locale.US, "%.0f m", meters)
        }
    }

    /**
     * "MM:SS" under an hour and "H:MM:SS" from an hour, so 65 s shows as "01:05" and 3725 s as
     * "1:02:05". A negative duration shows as "00:00".
     */
    fun formatDuration(ms: Long): String {
        val totalSeconds = ms.coerceAtLeast(0) / 1000
        val hours = totalSeconds / 3600
        val minutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) {
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%02d:%02d", minutes, seconds)
        }
    }

    /**
     * "yyyy-MM-dd HH:mm" in the device's locale and time zone, as used in new track names.
     */
    fun formatDateTime(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(ms))
}
