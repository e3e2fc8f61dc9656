/*
 * Drives GPX import and export through MapActivity's menu the way a user would. pick selects the
 * menu item, answers the document picker with a file and pumps the main looper until the
 * activity's final toast appears. The results are then read from the repository and from the map
 * overlays. setUp grants location, enables GPS and binds TrackingService before the lazily built
 * activity is first touched.
 */
package com.zenletro.au

import android.graphics.Color
import android.net.Uri
import com.zenletro.au.data.model.*
import com.zenletro.au.data.repository.TrailRepository
import com.zenletro.au.ui.map.MapActivity
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline
import org.robolectric.*
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GpxTest {
    @get:Rule val tmp = TemporaryFolder()
    @Before fun setUp() { Host.prepare() }
    @After fun tearDown() { Host.reset() }

    private val repo by lazy { TrailRepository(RuntimeEnvironment.getApplication()) }
    /**
     * Being lazy, the activity is created on first use inside a test, after setUp has prepared the
     * host.
     */
    private val map by lazy { Robolectric.buildActivity(MapActivity::class.java).setup().get() }
    /**
     * The same toast is expected for the hand-written file and for the exported round trip, since
     * both hold 2 waypoints and 3 points.
     */
    private val ok = "2 waypoints, 3 track points imported"

    private fun pick(menu: Int, file: File, toast: String) {
        map.onOptionsItemSelected(RoboMenuItem(menu))
        Host.answerPicker(map, Uri.fromFile(file))
        // Parsing and writing run off the main thread, so the looper is pumped until the toast
        // shows; waitFor fails after 10 s.
        Host.waitFor { ShadowToast.showedToast(toast) }
    }
    private fun file(text: String) = tmp.newFile().apply { writeText(text) }
    private fun tracks() = runBlocking { repo.getAllTracksList() }
    /**
     * Waypoints and points are flattened to pipe-joined strings, so a whole list is compared in
     * one assertion.
     */
    private fun wpts() = runBlocking { repo.getAllWaypointsList() }.map { with(it) { "$name|$description|$category|$latitude|$longitude" } }
    private fun pts(id: Long) = runBlocking { repo.getTrackPoints(id) }.map { with(it) { "$latitude|$longitude|$altitude|$timestamp" } }

    @Test
    fun importStoresAndDrawsOrRejects() {
        // A root element other than gpx must give the parse error and store nothing, even though a
        // wpt element is inside.
        pick(R.id.action_import_gpx, file("<html><wpt lat='1' lon='2'/></html>"), "Failed to parse GPX file. Check file format.")
        assertTrue(wpts().isEmpty() && tracks().isEmpty())
        pick(R.id.action_import_gpx, file("""<gpx><wpt lat="-33.5" lon="151.25"><name>Hut</name><desc>dry</desc><type>Camp</type></wpt>
<wpt lat="-33.6" lon="151.3"><name>Spring</name></wpt><trk><name>Ridge</name><trkseg>
<trkpt lat="-33.7" lon="151.1"><ele>120.5</ele><time>2024-01-01T10:00:00+10:00</time></trkpt>
<trkpt lat="-33.8" lon="151.2"><ele>130</ele><time>2024-01-01T00:00:01.5Z</time></trkpt>
<trkpt lat="-33.9" lon="151.3"><ele>140</ele><time>2024-01-01T00:00:03Z</time></trkpt></trkseg></trk></gpx>"""), ok)
        // A waypoint with no desc or type is expected back with an empty description and the
        // category General.
        assertEquals(listOf("Hut|dry|Camp|-33.5|151.25", "Spring||General|-33.6|151.3"), wpts())
        val track = tracks().single().also { assertEquals("Ridge", it.name) }
        // The +10:00 offset is applied, so the first time equals 00:00:00Z. The others follow 1500
        // ms and 3000 ms later, keeping fractional seconds. An ele of 130 reads back as 130.0.
        assertEquals(listOf("-33.7|151.1|120.5|1704067200000", "-33.8|151.2|130.0|1704067201500", "-33.9|151.3|140.0|1704067203000"), pts(track.id))
        // The imported track is expected as the only blue Polyline, with its points in file order.
        assertEquals(listOf(-33.7, -33.8, -33.9), map.findViewById<MapView>(R.id.mapView).overlays.filterIsInstance<Polyline>()
            .single { it.outlinePaint.color == Color.BLUE }.actualPoints.map { it.latitude })
    }

    @Test
    fun exportImportsBackEqual() {
        runBlocking { with(repo) {
            // The & and < in the description check that export escapes XML and import unescapes
            // it.
            insertWaypoint(Waypoint(0, "Falls", "a & <b>", -33.1, 150.25, "Water"))
            // Double.toString writes 0.0001 as 1.0E-4, so this latitude makes the "E-" check below
            // fail unless export writes plain decimals.
            insertWaypoint(Waypoint(0, "Peak", "", 0.0001, 151.0))
            val a = insertTrack(Track(name = "A", startTime = 1))
            insertTrackPoint(TrackPoint(0, a, -33.0, 151.0, 10.5, 0f, 1_700_000_000_123))
            insertTrackPoint(TrackPoint(0, a, -33.1, 151.1, 12.0, 0f, 1_700_000_001_000))
            insertTrackPoint(TrackPoint(0, insertTrack(Track(name = "B", startTime = 2)), -34.0, 150.0))
        } }
        val wp = wpts()
        val all = tracks().flatMap { pts(it.id) }
        val out = File(tmp.root, "out.gpx")
        pick(R.id.action_export_gpx, out, "GPX exported")
        // Both track names must be written, and no number may appear in scientific notation.
        assertTrue(out.readText().let { "<name>A<" in it && "<name>B<" in it && "E-" !in it })
        pick(R.id.action_import_gpx, out, ok)
        // Importing the export adds a copy of each waypoint, so each appears twice, side by side
        // in list order.
        assertEquals(wp.flatMap { listOf(it, it) }, wpts())
        // The re-imported track, listed first, must hold A's and B's points in order, with
        // altitude and millisecond times unchanged.
        assertEquals(all, pts(tracks().first().id))
    }
}
