/*
 * Checks the two screens the launcher reaches. The splash hands over to the map after its
 * animation and then finishes. The map opens zoomed out over Australia, with a scale bar, compass,
 * app title, coordinate readout and the bundled trails loaded.
 */
package com.zenletro.au

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.TextView
import com.zenletro.au.ui.map.MapActivity
import com.zenletro.au.ui.splash.SplashActivity
import com.zenletro.au.util.FormatHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.ScaleBarOverlay
import org.osmdroid.views.overlay.compass.CompassOverlay
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Before fun setUp() { Host.prepare() }
    @After fun tearDown() { Host.reset() }

    @Test
    fun splashStartsTheMapAfterItsAnimation() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // 2.6 s of main-looper time runs past the splash's wait, so the map start is queued by
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600))
        assertEquals(MapActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun mapScreenOpensOverAustralia() {
        val activity = Robolectric.buildActivity(MapActivity::class.java).setup().get()
        val map = activity.findViewById<MapView>(R.id.mapView)
        assertEquals(5.0, map.zoomLevelDouble, 0.01)
        assertEquals(-25.27, map.mapCenter.latitude, 0.5)
        assertTrue(map.overlays.any { it is ScaleBarOverlay } && map.overlays.any { it is CompassOverlay })
        val toolbar = activity.findViewById<ViewGroup>(R.id.toolbar)
        assertTrue((0 until toolbar.childCount).any { (toolbar.getChildAt(it) as? TextView)?.text == "ZenleTro AU" })
        // Lifting a finger makes the activity write the map centre into the coordinate text, in
        // FormatHelper's format.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 10f, 0))
        assertEquals(FormatHelper.formatCoordinate(map.mapCenter.latitude, map.mapCenter.longitude),
            activity.findViewById<TextView>(R.id.tvCoords).text.toString())
        // Only the ending of the toast is checked, not its count of trails.
        Host.waitFor { ShadowToast.getTextOfLatestToast()?.endsWith("trails loaded") == true }
    }
}
