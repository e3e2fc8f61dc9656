/*
 * Checks adding waypoints by long press and searching for places by name. AnsweringGeocoder
 * replaces the platform Geocoder for this class, so each search returns the addresses the test
 * sets. addWaypoint fills and confirms the long-press form. search fills and confirms the search
 * dialog, then lets the map move.
 */
package com.zenletro.au

import android.app.AlertDialog
import android.location.*
import android.os.Looper
import android.view.MotionEvent
import android.widget.*
import com.zenletro.au.data.model.Waypoint
import com.zenletro.au.data.repository.TrailRepository
import com.zenletro.au.ui.map.MapActivity
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.*
import java.time.Duration

/** The host's Geocoder, answering every query with [answer]. */
@Implements(Geocoder::class)
class AnsweringGeocoder {
    /**
     * Calls the listener at once, on the caller's thread, with whatever answer holds; name and max
     * are ignored.
     */
    @Implementation
    fun getFromLocationName(name: String, max: Int, listener: Geocoder.GeocodeListener) = listener.onGeocode(answer)
    /**
     * This is shared by every test in the run, so each search sets it before asking.
     */
    companion object { var answer = emptyList<Address>() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnsweringGeocoder::class])
class WaypointSearchTest {
    private lateinit var a: MapActivity
    private val map get() = a.findViewById<MapView>(R.id.mapView)
    private val dialog get() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Before fun setUp() { Host.prepare(); a = Robolectric.buildActivity(MapActivity::class.java).setup().get() }
    @After fun tearDown() { Host.reset() }

    private fun addWaypoint(name: String, category: Int) {
        map.overlays[0].onLongPress(MotionEvent.obtain(0, 0, 0, 100f, 100f, 0), map)
        // The form must be a LinearLayout holding name, description and category spinner, in that
        // order.
        val form = shadowOf(dialog).view as LinearLayout
        (form.getChildAt(0) as EditText).setText(name)
        (form.getChildAt(1) as EditText).setText("creek")
        (form.getChildAt(2) as Spinner).run { onItemSelectedListener!!.onItemSelected(this, null, category, 0) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun longPressSavesAWaypointWithItsCategoryAndShowsItsMarker() {
        addWaypoint("Spring", 2)
        addWaypoint("", 0)
        // Waits for two markers whose titles start with "[", one for each saved waypoint.
        Host.waitFor { map.overlays.count { it is Marker && it.title.startsWith("[") } == 2 }
        val stored = runBlocking { TrailRepository(a).getAllWaypointsList() }
        // An empty name is saved as "Waypoint".
        assertEquals(setOf("Spring ${Waypoint.CATEGORIES[2]} creek", "Waypoint ${Waypoint.CATEGORIES[0]} creek"),
            stored.map { "${it.name} ${it.category} ${it.description}" }.toSet())
        // Both waypoints were placed at the same pixel, so the first stored one must carry the
        // press point's latitude.
        assertEquals(map.projection.fromPixels(100, 100).latitude, stored[0].latitude, 1e-6)
    }

    private fun search(query: String, vararg answer: Pair<Double, Double>) {
        AnsweringGeocoder.answer = answer.map { (lat, lon) -> Address(null).apply { latitude = lat; longitude = lon } }
        a.onOptionsItemSelected(RoboMenuItem(R.id.action_search))
        (shadowOf(dialog).view as EditText).setText(query)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Two seconds of main-looper time let the map finish moving.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun searchMovesToTheFirstResultOrSaysNone() {
        // With two results, the map moves to the first one at zoom 14.
        search("Hobart", -42.88 to 147.33, -12.46 to 130.84)
        assertEquals(-42.88, map.mapCenter.latitude, 0.01)
        assertEquals(14.0, map.zoomLevelDouble, 0.01)
        // An empty answer gives a toast that names the query.
        search("Nowhere")
        assertEquals("No results found for \"Nowhere\"", ShadowToast.getTextOfLatestToast())
    }
}
