/*
 * Checks navigation on the map screen: starting it from a long press or a waypoint marker, the
 * target card and distance text, cancelling, and how the arrow overlay follows the heading. setUp
 * adds a rotation-vector sensor to the shadow SensorManager before the activity is built, and face
 * feeds it readings. nav joins card visibility, arrow state, target name and distance into one
 * string, so each check is a single comparison.
 */
package com.zenletro.au

import android.app.AlertDialog
import android.graphics.*
import android.hardware.*
import android.view.*
import android.widget.*
import com.zenletro.au.data.model.Waypoint
import com.zenletro.au.data.repository.TrailRepository
import com.zenletro.au.ui.map.*
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private lateinit var a: MapActivity
    private val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
    private fun <T : View> v(id: Int) = a.findViewById<T>(id)
    private val map get() = v<MapView>(R.id.mapView)
    private val arrow get() = map.overlays.filterIsInstance<NavigationArrowOverlay>().single()
    private fun nav() = listOf(v<View>(R.id.cardNavTarget).visibility == View.VISIBLE, arrow.isActive,
        v<TextView>(R.id.tvNavTarget).text, v<TextView>(R.id.tvNavDistance).text).joinToString()

    @Before fun setUp() {
        shadowOf(Host.prepare().getSystemService(SensorManager::class.java)).addSensor(rotation)
        a = Robolectric.buildActivity(MapActivity::class.java).setup().get()
    }
    @After fun tearDown() { Host.reset() }

    private val at99 get() = MotionEvent.obtain(0, 0, 0, 99f, 99f, 0)
    // The name box is filled only when the dialog's view is a LinearLayout whose first child is an
    // EditText; any other dialog is just clicked. The looper then runs the click's posted work.
    private fun press(button: Int, name: String = "") = ShadowAlertDialog.getLatestAlertDialog().run {
        ((shadowOf(this).view as? LinearLayout)?.getChildAt(0) as? EditText)?.setText(name)
        getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    // The fix goes south degrees below the pressed point, so the target lies due north. 0.01° of
    // latitude is about 1.11 km and 0.001° about 111 m, or 365 ft.
    private fun navHere(name: String, south: Double) {
        val p = map.projection.fromPixels(99, 99)
        map.overlays[0].onLongPress(at99, map)
        Host.fix(p.latitude - south, p.longitude)
        press(AlertDialog.BUTTON_NEUTRAL, name)
    }

    @Test
    fun navigateHereShowsTargetAndDistanceTillCancel() {
        // An empty name leaves the default label "Target".
        navHere("", 0.01)
        assertEquals("true, true, Target, 1.11 km", nav())
        v<View>(R.id.btnCancelNav).performClick()
        // Cancelling hides the card and stops the arrow but leaves the last texts in place.
        assertEquals("false, false, Target, 1.11 km", nav())
        a.getSharedPreferences("zenletro", 0).edit().putBoolean("use_imperial", true).apply()
        navHere("Hut", 0.001)
        assertEquals("true, true, Hut, 365 ft", nav())
    }

    private fun face(z: Float) = shadowOf(a.getSystemService(SensorManager::class.java))
        .sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, floatArrayOf(0f, 0f, z)).build())

    @Test
    fun waypointTapNavigatesAndArrowTurnsWithHeading() {
        // The waypoint sits 9 px below the tap at (99, 99), and the draw below gives its marker a
        // hit area that the tap can land in.
        val c = map.projection.fromPixels(99, 108)
        runBlocking { TrailRepository(a).insertWaypoint(Waypoint(0, "Hut", "", c.latitude, c.longitude)) }
        Host.waitFor { map.overlays.any { it is Marker } }
        map.draw(Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888))) // sets its hit area
        map.overlayManager.onSingleTapConfirmed(at99, map)
        Host.fix(c.latitude - 0.01, c.longitude)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("true, true, Hut, 1.11 km", nav())
        // A z of -0.7071 is sin(-45°), a 90° turn about the vertical axis. Facing east with the
        // target due north puts the arrow at 0 − 90 = 270°.
        face(-0.7071f) // east
        assertEquals(270f, arrow.arrowBearing, 0.5f)
        v<View>(R.id.btnCancelNav).performClick()
        face(-1f) // south
        // After cancel the arrow no longer follows the heading, so facing south leaves 270°.
        assertEquals(270f, arrow.arrowBearing, 0.5f)
    }
}
