/*
 * Checks when trails are drawn as the map moves. Bundled trails from the app's assets appear from
 * zoom 8 and get title markers from zoom 14. Trails fetched from the Overpass service appear only
 * from zoom 12. items flattens every FolderOverlay, and drawn picks polylines by their outline
 * colour, so each kind of trail is told apart by its colour.
 */
package com.zenletro.au

import android.os.Looper
import com.zenletro.au.ui.map.MapActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.FolderOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TrailsTest {
    private lateinit var activity: MapActivity
    private val map get() = activity.findViewById<MapView>(R.id.mapView)
    private val items get() = map.overlays.filterIsInstance<FolderOverlay>().flatMap { it.items }

    /** Titles of the trail polylines drawn in [color]. */
    private fun drawn(color: Long) = items.filterIsInstance<Polyline>().filter { it.outlinePaint.color == color.toInt() }.map { it.title }

    @Before fun setUp() {
        Host.prepare()
        activity = Robolectric.buildActivity(MapActivity::class.java).setup().get()
        // Sums the features of every asset file so that the wait matches the toast's full count;
        // the tests start only after all bundled trails are loaded.
        val count = activity.assets.list("trails")!!.sumOf {
            JSONObject(activity.assets.open("trails/$it").reader().readText()).getJSONArray("features").length()
        }
        Host.waitFor { ShadowToast.getTextOfLatestToast() == "$count trails loaded" }
    }
    @After fun tearDown() { Host.reset() }

    /** Moves the map, then lets the 300 ms debounce run. */
    private fun goTo(lat: Double, lon: Double, zoom: Double) {
        map.controller.setZoom(zoom)
        map.controller.setCenter(GeoPoint(lat, lon))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    @Test
    fun bundledTrailsInViewAreDrawnFromZoom8WithLabelsFrom14() {
        goTo(-41.77, 145.965, 10.0)
        val box = map.boundingBox
        // At zoom 10 the view spans between 0.1° and 2° each way, so only nearby trails are in
        // view.
        assertTrue(box.latitudeSpan in 0.1..2.0 && box.longitudeSpanWithDateLine in 0.1..2.0)
        assertTrue("Overland Track" in drawn(0xFFE65100) && "Dove Lake Circuit" in drawn(0xFF2E7D32))
        // A trail outside the view is not drawn, and below zoom 14 there are no title markers.
        assertTrue("Great Ocean Walk" !in drawn(0xFFE65100) && items.none { it is Marker })
        goTo(-41.77, 145.965, 14.0)
        assertTrue(items.any { it is Marker && it.title == "Overland Track" })
        goTo(-41.77, 145.965, 7.0)
        // At zoom 7, below 8, nothing is drawn.
        assertEquals(0, items.size)
    }

    @Test
    fun overpassTrailsInViewAreDrawnInGreenFromZoom12() {
        goTo(-33.733, 150.314, 14.0)
        // The fetch lands in the background, so this waits until both trails appear.
        Host.waitFor { drawn(0x804CAF50).containsAll(listOf("Prince Henry Cliff Walk", "Grand Cliff Top Walk")) }
        // "Zig Zag Track" is checked as absent here, and again at the second place after the move.
        assertTrue("Zig Zag Track" !in drawn(0x804CAF50))
        goTo(-42.897, 147.243, 11.0)
        Thread.sleep(500) // below zoom 12 nothing is fetched: a fetch would land by now
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("Zig Zag Track" !in drawn(0x804CAF50))
    }
}
