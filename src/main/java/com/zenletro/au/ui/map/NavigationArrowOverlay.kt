package com.zenletro.au.ui.map

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point

import com.zenletro.au.util.FormatHelper

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.Overlay

/**
 * Draws, at the user's position, an arrow pointing to the navigation destination and the distance
 * left. The arrow is turned by the compass bearing, so it points the way the user has to walk
 * relative to where the phone is facing. Nothing is drawn while inactive or before both the user
 * location and the destination are known.
 */
class NavigationArrowOverlay : Overlay() {

    private var destination: GeoPoint? = null
    private var userLocation: GeoPoint? = null
    private var userBearing = 0f
    private var useImperial = false
    private var active = false

    /**
     * Read through a getter over a private field, because a `private set` property would clash on
     * the JVM with the setActive function MapActivity calls.
     */
    val isActive: Boolean get() = active

    /**
     * Bearing to the destination minus the user's compass bearing, in 0..360. With the
     * destination due east (90) and the user facing south (180) the arrow points at 270, to the
     * left, because east is on the left of someone facing south. It is 0 while either point is
     * unknown.
     */
    val arrowBearing: Float
        get() {
            val user = userLocation ?: return 0f
            val dest = destination ?: return 0f
            val bearing = user.bearingTo(dest).toFloat() - userBearing
            return ((bearing % 360f) + 360f) % 360f
        }

    // Sizes are in dp scaled by the system density, because the overlay is built without a
    // context.
    private val density = Resources.getSystem().displayMetrics.density
    private val arrowPath = Path().apply {
        moveTo(0f, -24f * density)
        lineTo(14f * density, 16f * density)
        lineTo(0f, 8f * density)
        lineTo(-14f * density, 16f * density)
        close()
    }
    private val arrowFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(255, 111, 0)
        style = Paint.Style.FILL
    }
    private val arrowOutline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
    }
    private val textOutline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeWidth = 3f * density
        textSize = 14f * density
        textAlign = Paint.Align.CENTER
    }
    private val textFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 14f * density
        textAlign = Paint.Align.CENTER
    }
    private val screenPoint = Point()

    fun setDestination(point: GeoPoint) {
        destination = point
    }

    fun setUserLocation(point: GeoPoint) {
        userLocation = point
    }

    /**
     * Compass heading of the phone in degrees, 0 being north.
     */
    fun setUserBearing(degrees: Float) {
        userBearing = degrees
    }

    fun setUseImperial(flag: Boolean) {
        useImperial = flag
    }

    fun setActive(flag: Boolean) {
        active = flag
    }

    /**
     * osmdroid calls this only for the non-shadow pass, so shadow draws nothing.
     */
    override fun draw(pCanvas: Canvas, pProjection: Projection) {
        if (!active) return
        val user = userLocation ?: return
        val dest = destination ?: return

        pProjection.toPixels(user, screenPoint)
        val x = screenPoint.x.toFloat()
        val y = screenPoint.y.toFloat()

        pCanvas.save()
        pCanvas.translate(x, y)
        pCanvas.rotate(arrowBearing)
        pCanvas.drawPath(arrowPath, arrowFill)
        pCanvas.drawPath(arrowPath, arrowOutline)
        pCanvas.restore()

        // The distance sits below the arrow and does not turn with it, so it stays readable.
        val text = FormatHelper.formatDistance(user.distanceToAsDouble(dest), useImperial)
        val textY = y + 42f * density
        pCanvas.drawText(text, x, textY, textOutline)
        pCanvas.drawText(text, x, textY, textFill)
    }
}
