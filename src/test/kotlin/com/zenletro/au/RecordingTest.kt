/*
 * Records a track through the map screen's record button, against the TrackingService that
 * Host.prepare returns. The tests feed location fixes and read the HUD texts and the repository.
 * The first checks points, distance, speed, altitude and steps in metric and then imperial units,
 * and the saved track after stop. The second checks that a recreated activity shows the running
 * recording and its line.
 */
package com.zenletro.au

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.zenletro.au.data.repository.TrailRepository
import com.zenletro.au.ui.map.MapActivity
import com.zenletro.au.util.TrackingService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    private lateinit var svc: TrackingService
    @Before fun setUp() { svc = Host.prepare() }
    @After fun tearDown() { Host.reset() }

    private fun hud(a: Activity, vararg ids: Int) = ids.map { a.findViewById<TextView>(it).text.toString() }
    /**
     * Waits until the service reports tracking, so the fixes that follow are recorded.
     */
    private fun record(a: Activity) { a.findViewById<View>(R.id.fabRecord).performClick(); Host.waitFor { svc.isTracking } }
    // The service asks for fixes every 2 s: the shadow drops faster ones, so a fix is repeated until it counts.
    private fun fixUntil(lat: Double, done: () -> Boolean) = Host.waitFor { Host.fix(lat, 151.0, 120.0, 1.5f); done() }

    @Test
    fun recordsPointsAndDistanceInChosenUnitsAndSavesOnStop() {
        val a = Robolectric.buildActivity(MapActivity::class.java).setup().get()
        val repo = TrailRepository(a)
        record(a)
        val id = svc.trackId
        // The repository's recording track must be the one the service writes to.
        assertEquals(id, runBlocking { repo.getRecordingTrack() }!!.id)
        assertEquals("tracking_channel", shadowOf(svc).lastForegroundNotification.channelId)
        Host.fix(-33.0, 151.0)
        // Fixes 0.01° of latitude apart, about 1.11 km, give the first distance.
        fixUntil(-33.01) { svc.totalDistance > 0 }
        Host.waitFor { runBlocking { repo.getTrackPoints(id) }.size == 2 }
        val ids = intArrayOf(R.id.tvSpeedValue, R.id.tvSpeedUnit, R.id.tvAltValue, R.id.tvAltUnit, R.id.tvDistValue, R.id.tvDistUnit, R.id.tvStepsValue)
        // 5.4 km/h is 1.5 m/s, and 1,478 steps matches about 1.11 km over a 0.75 m stride.
        assertEquals(listOf("5.4", "km/h", "120", "m alt", "1.11", "km", "1,478"), hud(a, *ids))
        assertTrue(hud(a, R.id.tvTimeValue)[0].matches(Regex("00:\\d\\d")))
        a.getSharedPreferences("zenletro", 0).edit().putBoolean("use_imperial", true).commit()
        // The test waits for a further fix that shows the unit as "mph".
        fixUntil(-33.012) { hud(a, R.id.tvSpeedUnit)[0] == "mph" }
        // 3.4 mph is the same 1.5 m/s and 394 ft is 120 m. 4366 ft is about the 1.33 km from -33.0
        // to -33.012. The steps value is left out.
        assertEquals(listOf("3.4", "mph", "394", "ft alt", "4366", "ft"), hud(a, *ids).take(6))
        a.findViewById<View>(R.id.fabRecord).performClick()
        Host.waitFor { runBlocking { repo.getTrackById(id) }!!.isRecording.not() }
        val t = runBlocking { repo.getTrackById(id) }!!
        // 1300 m lies just under those 1.33 km.
        assertTrue(t.endTime != null && t.totalDistance > 1300 && !svc.isTracking)
        assertEquals("Track saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun recreatedMapPicksUpTheRunningRecording() {
        val c = Robolectric.buildActivity(MapActivity::class.java).setup()
        record(c.get())
        Host.fix(-33.0, 151.0)
        // A stored point means the recreated activity has recorded data to draw.
        Host.waitFor { runBlocking { TrailRepository(c.get()).getTrackPoints(svc.trackId) }.isNotEmpty() }
        val a = c.recreate().get()
        Host.waitFor { a.findViewById<View>(R.id.hudContainer).visibility == View.VISIBLE }
        assertEquals(a.getColor(R.color.recording_red), a.findViewById<View>(R.id.fabRecord).backgroundTintList!!.defaultColor)
        // A filled altitude text shows that the new activity receives the service's updates.
        fixUntil(-33.01) { hud(a, R.id.tvAltValue)[0] == "120" }
        val lines = a.findViewById<MapView>(R.id.mapView).overlays.filterIsInstance<Polyline>()
        // The line must hold both the point recorded before recreation and the one after.
        assertTrue(lines.any { l -> l.actualPoints.map { it.latitude } == listOf(-33.0, -33.01) })
    }
}
