package com.zenletro.au

import android.app.AlertDialog
import android.location.Address
import android.location.Geocoder
import android.os.Looper
import android.view.MotionEvent
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import com.zenletro.au.data.model.Waypoint
import com.zenletro.au.data.repository.TrailRepository
import com.zenletro.au.ui.map.MapActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Locale

/** The Geocoder of the host: answers every query with [answer]. */
@Implements(Geocoder::class)
class AnsweringGeocoder {
    @Implementation
    fun getFromLocationName(name: String, max: Int, listener: Geocoder.GeocodeListener) = listener.onGeocode(answer)

    companion object { var answer: List<Address> = emptyList() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnsweringGeocoder::class])
class WaypointSearchTest {
    private lateinit var activity: MapActivity
    private val map get() = activity.findViewById<MapView>(R.id.mapView)

    @Before fun setUp() {
        Host.prepare()
        activity = Robolectric.buildActivity(MapActivity::class.java).setup().get()
    }
    @After fun tearDown() { Host.reset() }

    private fun addWaypoint(name: String, category: Int) {
        (map.overlays[0] as MapEventsOverlay).onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 100f, 0), map)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val form = shadowOf(dialog).view as LinearLayout
        (form.getChildAt(0) as EditText).setText(name)
        (form.getChildAt(1) as EditText).setText("by the creek")
        val spinner = form.getChildAt(2) as Spinner
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, category, 0)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun longPressSavesAWaypointWithItsCategoryAndShowsItsMarker() {
        addWaypoint("Spring", 2)
        addWaypoint("", 0)
        Host.waitFor { map.overlays.count { it is Marker && it.title.startsWith("[") } == 2 }
        val stored = runBlocking { TrailRepository(activity).getAllWaypointsList() }
        assertEquals(setOf(Triple("Spring", Waypoint.CATEGORIES[2], "by the creek"), Triple("Waypoint", Waypoint.CATEGORIES[0], "by the creek")),
            stored.map { Triple(it.name, it.category, it.description) }.toSet())
        assertEquals(map.projection.fromPixels(100, 100).latitude, stored[0].latitude, 1e-6)
    }

    private fun search(query: String) {
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_search))
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText(query)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun searchMovesToTheFirstResultOrSaysNone() {
        AnsweringGeocoder.answer = listOf(-42.88 to 147.33, -12.46 to 130.84).map { (lat, lon) ->
            Address(Locale.US).apply { latitude = lat; longitude = lon }
        }
        search("Hobart")
        assertEquals(-42.88, map.mapCenter.latitude, 0.01)
        assertEquals(14.0, map.zoomLevelDouble, 0.01)

        AnsweringGeocoder.answer = emptyList()
        search("Nowhere")
        assertEquals("No results found for \"Nowhere\"", ShadowToast.getTextOfLatestToast())
    }
}
