/*
 * Parses line geometries from bundled GeoJSON asset files into an in-memory trail list once, then
 * draws the trails near the current map view as osmdroid polylines, with text labels at high zoom.
 * loadTrails fills allTrails, and showTrailsInBounds only reads that list, so nothing is drawn
 * until loading has run. Each showTrailsInBounds call takes the previous FolderOverlay off the map
 * and adds a new one, so the map holds at most one trail layer from this class. Line colour
 * depends on the route flag and difficulty, and label bitmaps are cached across calls by name and
 * colour.
 */
package com.zenletro.au.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.FolderOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

class TrailDataManager(private val context: Context) {

    /**
     * Filled only by loadTrails, in asset-file order and then feature order; showTrailsInBounds
     * walks it in that same order.
     */
    private val allTrails = mutableListOf<Trail>()
    /**
     * Set only after every region file has been attempted, so a completed load is never repeated.
     */
    private var loaded = false
    /**
     * The overlay most recently put on the map, or null before the first showTrailsInBounds call.
     */
    private var trailOverlay: FolderOverlay? = null
 

    private val regionFiles = listOf(
        "trails/nsw_south.json",
        "trails/nsw_north.json",
        "trails/vic.json",
        "trails/qld.json",
        "trails/tas.json",
        "trails/sa.json"
    )

    /**
     * Runs on the IO dispatcher because it reads and parses whole asset files.
     */
    suspend fun loadTrails() = withContext(Dispatchers.IO) {
        if (loaded) return@withContext
        for (filename in regionFiles) {
            // The try wraps an entire file: a missing asset or bad feature stops that file, but
            // trails already added from it stay in allTrails.
            try {
                val json = context.assets.open(filename)
                    .bufferedReader().use { it.readText() }
                val geojson = JSONObject(json)
                val features = geojson.getJSONArray("features")
                for (i in 0 until features.length()) {
                    val feature = features.getJSONObject(i)
                    val props = feature.getJSONObject("properties")
                    val geom = feature.getJSONObject("geometry")
                    // Features with an empty or absent "n" property are dropped before their
                    // geometry is read.
                    val name = props.optString("n", "")
                    if (name.isEmpty()) continue
                    val coordList = mutableListOf<List<GeoPoint>>()
                    // Geometry types other than these two leave coordList empty, so the feature is
                    // skipped below.
                    when (geom.getString("type")) {
                        "LineString" -> {
                            val coords = geom.getJSONArray("coordinates")
                            val points = mutableListOf<GeoPoint>()
                            for (j in 0 until coords.length()) {
                                val c = coords.getJSONArray(j)
                                // GeoJSON positions are [longitude, latitude], so index 1 is
                                // passed as latitude.
                                points.add(GeoPoint(c.getDouble(1), c.getDouble(0)))
                            }
                            // Lines with fewer than two points are dropped, which is why every
                            // stored segment has at least two points.
                            if (points.size >= 2) coordList.add(points)
                        }
                        "MultiLineString" -> {
                            val lines = geom.getJSONArray("coordinates")
                            for (j in 0 until lines.length()) {
                                val coords = lines.getJSONArray(j)
                                val points = mutableListOf<GeoPoint>()
                                for (k in 0 until coords.length()) {
                                    val c = coords.getJSONArray(k)
                                    points.add(GeoPoint(c.getDouble(1), c.getDouble(0)))
                                }
                                if (points.size >= 2) coordList.add(points)
                            }
                        }
                    }
                    if (coordList.isNotEmpty()) {
                        // Empty optional strings become null, which lets the popup snippet leave
                        // them out; "r" equal to 1 marks a route.
                        val trail = Trail(
                            name = name,
                            coordinates = coordList,
                            isRoute = props.optInt("r", 0) == 1,
                            difficulty = props.optString("d", "").takeIf { it.isNotEmpty() },
                            surface = props.optString("s", "").takeIf { it.isNotEmpty() },
                            distance = props.optString("km", "").takeIf { it.isNotEmpty() }
                        )
                        allTrails.add(trail)
                    }
                }
            } catch (e: Exception) { }
        }
        // Set even if every file failed, so a later call will not retry.
        loaded = true
    }

    fun showTrailsInBounds(mapView: MapView, bounds: BoundingBox, zoomLevel: Double) {
        // Removing the old layer first keeps repeated calls from stacking trail layers on the map.
        trailOverlay?.let { mapView.overlays.remove(it) }
        val overlay = FolderOverlay()
        trailOverlay = overlay

        // Below zoom 8 an empty overlay is still added, so trailOverlay refers to what is on the
        // map.
        if (zoomLevel < 8.0) {
            mapView.overlays.add(overlay)
            return
        }

        // Padding is in degrees. At zoom 11 a view from -34 to -33 latitude is widened to -34.3 to
        // -32.7.
        val padding = when {
            zoomLevel < 10.0 -> 0.5
            zoomLevel < 13.0 -> 0.3
            else -> 0.15
        }

        // osmdroid's BoundingBox constructor takes north, east, south, west.
        val paddedBounds = BoundingBox(
            bounds.latNorth + padding,
            bounds.lonEast + padding,
            bounds.latSouth - padding,
            bounds.lonWest - padding
        )

        var count = 0
        // The cap counts trails, not segments, so earlier-loaded trails fill it first.
        val maxTrails = when {
            zoomLevel < 10.0 -> 1000
            zoomLevel < 13.0 -> 2000
            else -> 5000
        }

        for (trail in allTrails) {
            if (count >= maxTrails) break
            var inBounds = false
            for (segment in trail.coordinates) {
                // Sample about 20 points per segment, then check the last point too
                for (i in 0 until segment.size step maxOf(1, segment.size / 20)) {
                    val p = segment[i]
                    if (p.latitude >= paddedBounds.latSouth &&
                        p.latitude <= paddedBounds.latNorth &&
                        p.longitude >= paddedBounds.lonWest &&
                        p.longitude <= paddedBounds.lonEast) {
                        inBounds = true
                        break
                    }
                }
                if (!inBounds && segment.isNotEmpty()) {
                    val p = segment.last()
                    if (p.latitude >= paddedBounds.latSouth &&
                        p.latitude <= paddedBounds.latNorth &&
                        p.longitude >= paddedBounds.lonWest &&
                        p.longitude <= paddedBounds.lonEast) {
                        inBounds = true
                    }
                }
                // One point in range anywhere in the trail draws all of its segments, including
                // those outside the box.
                if (inBounds) break
            }
            if (!inBounds) continue

            val lineColor = getTrailColor(trail)

            for (segment in trail.coordinates) {
                val polyline = Polyline().apply {
                    setPoints(segment)
                    outlinePaint.apply {
                        color = lineColor
                        // Routes are drawn thicker than other trails.
                        strokeWidth = if (trail.isRoute) 5f else 3.5f
                        style = Paint.Style.STROKE
                        strokeCap = Paint.Cap.ROUND
                        strokeJoin = Paint.Join.ROUND
                        isAntiAlias = true
                    }
                    title = trail.name
                    // Becomes null when difficulty, surface and distance are all absent.
                    snippet = buildString {
                        trail.difficulty?.let { append("Difficulty: $it  ") }
                        trail.surface?.let { append("Surface: $it  ") }
                        trail.distance?.let { append("Distance: $it") }
                    }.takeIf { it.isNotEmpty() }
                }
                overlay.add(polyline)

                // Add text label at mid-point of each segment
                if (zoomLevel >= 14.0 && segment.size >= 2 && trail.name.isNotEmpty()) {
                    // For 5 points this picks index 2, the middle; for 4 points it picks index 2.
                    val midIdx = segment.size / 2
                    val labelMarker = Marker(mapView).apply {
                        position = segment[midIdx]
                        setTitle(trail.name)
                        icon = createTextLabel(mapView, trail.name, lineColor)
                        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                        // A null info window stops a tap on the label from opening a popup.
                        infoWindow = null
                    }
                    overlay.add(labelMarker)
                }
            }
            count++
        }
        // Added at the end of the overlay list, after all polylines and labels are in the folder.
        mapView.overlays.add(overlay)
    }

    /**
     * The route flag takes precedence over difficulty; unknown or null difficulty falls to the
     * last colour.
     */
    private fun getTrailColor(trail: Trail): Int {
        return when {
            trail.isRoute -> Color.parseColor("#E65100")
            trail.difficulty == "hiking" -> Color.parseColor("#2E7D32")
            trail.difficulty == "mountain_hiking" -> Color.parseColor("#F57F17")
            trail.difficulty == "demanding_mountain_hiking" -> Color.parseColor("#D32F2F")
            trail.difficulty == "alpine_hiking" -> Color.parseColor("#7B1FA2")
            else -> Color.parseColor("#1565C0")
        }
    }

    /**
     * Entries are never removed, so the cache grows with each distinct name and colour pair.
     */
    private val labelCache = mutableMapOf<String, BitmapDrawable>()

    private fun createTextLabel(mapView: MapView, text: String, color: Int): BitmapDrawable {
        // The colour is part of the key because the same name can be drawn in different colours.
        val key = "$text-$color"
        labelCache[key]?.let { return it }
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textSize = 28f
            typeface = Typeface.DEFAULT_BOLD
            setShadowLayer(3f, 1f, 1f, Color.WHITE)
        }
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = Color.parseColor("#DDFFFFFF")
            this.style = Paint.Style.FILL
        }
        val maxChars = 25
        // A 30-character name becomes its first 25 characters plus "...", 28 characters in all.
        val displayText = if (text.length > maxChars) text.take(maxChars) + "..." else text
        val textWidth = textPaint.measureText(displayText)
        val pad = 12f
        // Width is the text width plus 12 px on each side. With the fixed 36 px height, the text
        // baseline sits at 25.92 px.
        val w = (textWidth + pad * 2).toInt()
        val h = 36
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawRoundRect(0f, 0f, w.toFloat(), h.toFloat(), 10f, 10f, bgPaint)
        canvas.drawText(displayText, pad, h * 0.72f, textPaint)
        return BitmapDrawable(mapView.context.resources, bitmap).also {
            labelCache[key] = it
        }
    }

    /**
     * Null until showTrailsInBounds has run at least once.
     */
    fun getTrailOverlay(): FolderOverlay? = trailOverlay
    fun getTrailCount(): Int = allTrails.size
    fun isLoaded(): Boolean = loaded
}
