/*
 * Each scroll or zoom cancels any pending trail refresh and schedules a new one, so a burst of map
 * moves ends in a single call to refreshTrailsOnMap.
 */
package com.zenletro.au.ui.map

import android.os.Handler
import android.os.Looper

import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent

// Debounce listener: refreshes trails 300ms after user stops moving the map
class LoadBundledTrailsListener(private val activity: MapActivity) : MapListener {
    /**
     * Bound to the main looper, so the refresh runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One Runnable instance is kept because removeCallbacks cancels only posts of that same
     * object.
     */
    private val refreshRunnable = Runnable { activity.refreshTrailsOnMap() }

    override fun onScroll(event: ScrollEvent): Boolean {
        handler.removeCallbacks(refreshRunnable)
        handler.postDelayed(refreshRunnable, 300)
        // Returns false so the event is not reported as handled.
        return false
    }

    override fun onZoom(event: ZoomEvent): Boolean {
        handler.removeCallbacks(refreshRunnable)
        handler.postDelayed(refreshRunnable, 300)
        return false
    }
}
