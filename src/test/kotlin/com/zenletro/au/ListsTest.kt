/*
 * Opens the waypoint and track lists from MapActivity's menu and checks both the rows shown and
 * what the map does with the picked result. pick clicks the menu item and checks which list
 * activity was started. It builds that activity from the same intent, waits for the empty state,
 * fills the database, waits for rows, records them and clicks row i. The list's result is then
 * delivered back to the map as its activity result.
 */
package com.zenletro.au

import android.app.Activity
import android.content.Intent
import android.view.*
import android.widget.*
import com.zenletro.au.data.model.*
import com.zenletro.au.data.repository.TrailRepository
import com.zenletro.au.ui.map.*
import com.zenletro.au.ui.tracks.*
import com.zenletro.au.ui.waypoints.*
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ListsTest {
    @Before fun setUp() { Host.prepare() }
    @After fun tearDown() { Host.reset() }

    private val map by lazy { Robolectric.buildActivity(MapActivity::class.java).setup().get() }
    private lateinit var rows: List<String>

    /**
     * fill runs only after the empty list is showing, so rows must appear through the list's own
     * refresh and not just at startup.
     */
    private fun pick(menu: Int, cls: Class<out Activity>, i: Int, fill: suspend TrailRepository.() -> Unit): Intent {
        shadowOf(map).clickMenuItem(menu)
        val started = shadowOf(map).nextStartedActivityForResult.intent
        assertEquals(cls.name, started.component?.className)
        val list = Robolectric.buildActivity(cls, started).setup().get()
        val empty = list.findViewById<View>(R.id.tvEmpty)
        // The ListView is taken as the first child of the empty view's parent.
        val lv = (empty.parent as ViewGroup).getChildAt(0) as ListView
        Host.waitFor { empty.isShown }
        runBlocking { TrailRepository(list).fill() }
        Host.waitFor { lv.isShown && !empty.isShown }
        // Each row is rendered through the adapter and recorded as "title|subtitle".
        rows = (0 until lv.count).map { (lv.adapter.getView(it, null, lv) as TwoLineListItem).run { "${text1.text}|${text2.text}" } }
        lv.performItemClick(null, i, 0)
        assertTrue(list.isFinishing && shadowOf(list).resultCode == Activity.RESULT_OK)
        // The result goes back to the map paired with the request intent that started the list.
        return shadowOf(list).resultIntent.also { shadowOf(map).receiveResult(started, Activity.RESULT_OK, it) }
    }

    @Test
    fun waypointList() {
        val data = pick(R.id.action_waypoints, WaypointListActivity::class.java, 1) {
            insertWaypoint(Waypoint(0, "Spring", "", -1.5, 2.5, "Water"))
            insertWaypoint(Waypoint(0, "hut", "", 3.0, 4.0, "Camp"))
        }
        // "hut" sorts before "Spring", so names are expected in case-insensitive order with
        // "[category] lat, lon" at five decimals. Row 1 is Spring, whose coordinates come back as
        // nav_lat and nav_lon and fill the navigation card.
        assertEquals(listOf("hut|[Camp] 3.00000, 4.00000", "Spring|[Water] -1.50000, 2.50000"), rows)
        assertEquals(listOf(-1.5, 2.5), listOf("nav_lat", "nav_lon").map { data.getDoubleExtra(it, 0.0) })
        assertTrue(map.findViewById<View>(R.id.cardNavTarget).isShown)
        assertEquals("Spring", map.findViewById<TextView>(R.id.tvNavTarget).text)
    }

    @Test
    fun trackList() {
        var bare = 0L
        pick(R.id.action_tracks, TrackListActivity::class.java, 0) {
            // Walk starts at 2000 and Bare at 1000, yet Walk is expected as row 0, so the later
            // start lists first. Its 1500.0 is expected to show as "1.50 km".
            val id = insertTrack(Track(0, "Walk", 2000, null, 1500.0))
            for (i in 1..3) insertTrackPoint(TrackPoint(0, id, -33.0 - i, 151.0))
            bare = insertTrack(Track(0, "Bare", 1000))
        }
        assertTrue(rows[0].matches(Regex("Walk\\|.* · 1.50 km")) && rows[1].startsWith("Bare|"))
        Host.waitFor { ShadowToast.showedToast("Track loaded (3 points)") }
        assertTrue(map.findViewById<MapView>(R.id.mapView).overlays.any { it is Polyline && it.title == "Saved Track" })
        // A pointless track is sent straight back by id, skipping the list, and must yield the "No
        // track points" toast.
        shadowOf(map).run { clickMenuItem(R.id.action_tracks); receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("show_track_id", bare)) }
        Host.waitFor { ShadowToast.showedToast("No track points") }
    }
}
