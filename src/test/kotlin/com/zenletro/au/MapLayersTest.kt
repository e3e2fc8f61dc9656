/*
 * Drives the map screen's layer menus and its my-location button in Robolectric. Host prepares the
 * app before each test and resets it after. pick opens a menu item, checks the list in the latest
 * dialog and clicks one entry. trails reads back the tile sources of the map's tile overlays.
 * Together they check that a choice reaches the map, the saved preferences and a recreated
 * activity, and that the button recentres and zooms on a fix.
 */
package com.zenletro.au

import android.os.Looper
import android.view.View
import com.zenletro.au.ui.map.MapActivity
import com.zenletro.au.util.MapSource
import com.zenletro.au.util.OverlaySource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.tileprovider.MapTileProviderBase
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.TilesOverlay
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MapLayersTest {
    @Before fun setUp() { Host.prepare() }
    @After fun tearDown() { Host.reset() }

    private fun map(a: MapActivity) = a.findViewById<MapView>(R.id.mapView)
    /**
     * Fails unless the dialog lists exactly names in that order, so a renamed or reordered entry
     * breaks the test before which is clicked.
     */
    private fun pick(a: MapActivity, menu: Int, names: List<String>, which: Int) {
        a.onOptionsItemSelected(RoboMenuItem(menu))
        val d = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(names, d.items.map { it.toString() })
        d.clickOnItem(which)
    }
    // osmdroid has no getter for it
    private fun trails(a: MapActivity) = map(a).overlays.filterIsInstance<TilesOverlay>().map {
        (TilesOverlay::class.java.getDeclaredField("mTileProvider").apply { isAccessible = true }.get(it) as MapTileProviderBase).tileSource
    }

    @Test
    fun layersAreChosenKeptAndRestored() {
        val c = Robolectric.buildActivity(MapActivity::class.java).setup()
        val prefs = c.get().getSharedPreferences("zenletro", 0)
        val names = listOf("None") + OverlaySource.entries.map { it.displayName }
        val esri = MapSource.ESRI_TOPO
        pick(c.get(), R.id.action_layers, MapSource.entries.map { it.displayName }, esri.ordinal)
        // The overlay list starts with "None", so index 2 is the second overlay source, which the
        // checks below expect to be CYCLING; 2 is also the value saved.
        pick(c.get(), R.id.action_overlays, names, 2)
        assertEquals(esri.ordinal to 2, prefs.getInt("map_source", 0) to prefs.getInt("overlay_source", 0))
        // The first pass checks the live activity, the second the one rebuilt from the saved
        // preferences.
        repeat(2) {
            if (it == 1) c.recreate()
            assertEquals(esri.tileSource, map(c.get()).tileProvider.tileSource)
            assertEquals(listOf(OverlaySource.CYCLING.tileSource), trails(c.get()))
        }
        pick(c.get(), R.id.action_overlays, names, 0)
        // The default of 9 makes a 0 here mean a 0 was written, not that the key is missing.
        assertEquals(0 to listOf<Any>(), prefs.getInt("overlay_source", 9) to trails(c.get()))
    }

    @Test
    fun myLocationButtonCentresOnTheFix() {
        val a = Robolectric.buildActivity(MapActivity::class.java).setup().get()
        val me = map(a).overlays.filterIsInstance<MyLocationNewOverlay>().single()
        me.disableFollowLocation() // as a pan does
        Host.fix(-42.88, 147.33)
        Host.waitFor { me.myLocation != null }
        a.findViewById<View>(R.id.fabMyLocation).performClick()
        // Two seconds of main-looper time let the centring finish before the centre is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("-42.88 147.33 16.0", map(a).run { "%.2f %.2f %.1f".format(mapCenter.latitude, mapCenter.longitude, zoomLevelDouble) })
    }
}
