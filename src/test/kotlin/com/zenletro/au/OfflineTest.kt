/*
 * Checks the offline download action. download saves a map source, opens the map at zoom 15 over a
 * fixed point and confirms the download dialog. It returns the tiles of the visible box at zooms
 * 13 to 17. One test follows an allowed source to completion in the tile database. The other
 * checks that a source refused for bulk download stores no zoom-17 tiles.
 */
package com.zenletro.au

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.TextView
import com.zenletro.au.ui.map.MapActivity
import com.zenletro.au.util.MapSource
import com.zenletro.au.util.OfflineMapHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.tileprovider.cachemanager.CacheManager
import org.osmdroid.tileprovider.modules.SqlTileWriter
import org.osmdroid.util.GeoPoint
import org.osmdroid.util.MapTileIndex
import org.osmdroid.views.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    @Before fun setUp() { Host.prepare() }
    @After fun tearDown() { Host.reset() }

    private fun download(source: MapSource): Pair<MapActivity, List<Long>> {
        // commit writes at once, so the activity built next reads this source on start.
        getApplication().getSharedPreferences("zenletro", 0).edit().putInt("map_source", source.ordinal).commit()
        val a = Robolectric.buildActivity(MapActivity::class.java).setup().get()
        val map = a.findViewById<MapView>(R.id.mapView)
        map.controller.setZoom(15.0)
        map.controller.setCenter(GeoPoint(-33.87, 151.21))
        a.onOptionsItemSelected(RoboMenuItem(R.id.action_download))
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        return a to CacheManager.getTilesCoverage(map.boundingBox, 13, 17)
    }

    @Test
    fun downloadFetchesTheVisibleAreaAtTheOfferedZooms() {
        val before = OfflineMapHelper.getCacheSize(getApplication())
        val (a, tiles) = download(MapSource.OPEN_TOPO)
        val stats = a.findViewById<TextView>(R.id.tvStats)
        // The download is given up to 30 s to post its completion toast.
        Host.waitFor(30_000) { ShadowToast.getTextOfLatestToast() == "Download complete!" }
        // The progress total must equal the test's own count for the same box and zooms.
        assertTrue(Regex("Downloading: \\d+ / ${tiles.size} tiles").matches(stats.text))
        assertEquals(View.GONE, stats.visibility)
        val src = MapSource.OPEN_TOPO.tileSource
        // Every covered tile must now be in the tile database under this source.
        assertTrue(tiles.all { SqlTileWriter().exists(src, it) })
        assertTrue(OfflineMapHelper.getCacheSize(getApplication()) > before)
    }

    @Test
    fun layerThatForbidsBulkDownloadGetsNothing() {
        val (_, tiles) = download(MapSource.OSM)
        Host.waitFor { ShadowToast.getTextOfLatestToast()?.contains("does not allow bulk download") == true }
        // Only zoom 17 is checked: it is above the zoom 15 the map shows, so only a bulk download
        // would store those tiles.
        assertTrue(tiles.filter { MapTileIndex.getZoom(it) == 17 }.none { SqlTileWriter().exists(MapSource.OSM.tileSource, it) })
    }
}
