package com.zenletro.au.util

import android.content.Context
import android.net.Uri
import android.util.Xml

import com.zenletro.au.data.model.TrackPoint
import com.zenletro.au.data.model.Waypoint

import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlSerializer

/**
 * Reads and writes GPX 1.1 with the platform's pull parser and serializer. A file written by
 * exportGpx imports back with the same waypoints and track points.
 */
object GpxHelper {

    private const val GPX_NS = "http://www.topografix.com/GPX/1/1"

    /**
     * Date, time, optional fraction of a second and optional zone ("Z" or an offset such as
     * +10:00); a time without a zone is read as UTC.
     */
    private val TIME_REGEX = Regex(
        """(\d{4})-(\d{2})-(\d{2})T(\d{2}):(\d{2}):(\d{2})(?:\.(\d+))?(Z|[+-]\d{2}:?\d{2})?"""
    )

    /**
     * trackName is the name of the first <trk>, but trackPoints holds the points of every track
     * in the file, in file order.
     */
    data class GpxResult(
        val waypoints: List<Waypoint>,
        val trackPoints: List<TrackPoint>,
        val trackName: String
    )

    /**
     * Returns null when the document cannot be opened or parsed, its root is not <gpx>, or it
     * holds neither waypoints nor track points.
     */
    suspend fun parseGpx(context: Context, uri: Uri): GpxResult? = withContext(Dispatchers.IO) {
        try {
            context.contentResolver.openInputStream(uri)?.use { parse(it) }
        } catch (_: Exception) {
            null
        }
    }

    private fun parse(input: InputStream): GpxResult? {
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(input, null)

        var event = parser.next()
        while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
            event = parser.next()
        }
        if (event != XmlPullParser.START_TAG || localName(parser) != "gpx") return null

        val waypoints = mutableListOf<Waypoint>()
        val trackPoints = mutableListOf<TrackPoint>()
        var trackName: String? = null
        // Depth of the <trk> being read, or -1 outside one; only its direct <name> child names
        // the track.
        var trackDepth = -1

        // Runs until the root's end tag; a document that ends before it is malformed and throws.
        while (true) {
            event = nextEvent(parser)
            if (event == XmlPullParser.END_TAG) {
                if (parser.depth == 1) break
                if (localName(parser) == "trk") trackDepth = -1
            } else if (event == XmlPullParser.START_TAG) {
                when (localName(parser)) {
                    "wpt" -> {
                        val lat = parser.getAttributeValue(null, "lat")?.toDoubleOrNull()
                        val lon = parser.getAttributeValue(null, "lon")?.toDoubleOrNull()
                        val values = readChildren(parser)
                        if (lat != null && lon != null) {
                            val name = values["name"].orEmpty().ifEmpty { "Waypoint" }
                            val description = values["desc"].orEmpty()
                            // <type> holds the category written by exportGpx; other apps'
                            // types are kept as they are.
                            val category =
                                values["type"].orEmpty().ifEmpty { Waypoint.CATEGORIES[0] }
                            waypoints.add(
                                Waypoint(name = name, description = description,
                                    latitude = lat, longitude = lon, category = category)
                            )
                        }
                    }
                    "trk" -> trackDepth = parser.depth
                    "name" -> if (trackName == null && parser.depth == trackDepth + 1) {
                        trackName = readText(parser)
                    }
                    "trkpt" -> {
                        val lat = parser.getAttributeValue(null, "lat")?.toDoubleOrNull()
                        val lon = parser.getAttributeValue(null, "lon")?.toDoubleOrNull()
                        val values = readChildren(parser)
                        if (lat != null && lon != null) {
                            trackPoints.add(
                                TrackPoint(
                                    latitude = lat,
                                    longitude = lon,
                                    altitude = values["ele"]?.toDoubleOrNull() ?: 0.0,
                                    timestamp = values["time"]?.let { parseTime(it) } ?: 0L
                                )
                            )
                        }
                    }
                }
            }
        }

        if (waypoints.isEmpty() && trackPoints.isEmpty()) return null
        return GpxResult(waypoints, trackPoints, trackName?.ifEmpty { null } ?: "Imported Track")
    }

    /**
     * The platform parser reports a document cut off inside an element as a plain end of
     * document, so that is turned into an error here.
     */
    private fun nextEvent(parser: XmlPullParser): Int {
        val event = parser.next()
        if (event == XmlPullParser.END_DOCUMENT) {
            throw XmlPullParserException("Unexpected end of document")
        }
        return event
    }

    /**
     * Namespace processing is off, so a prefixed tag such as "gpx:wpt" is reduced to "wpt".
     */
    private fun localName(parser: XmlPullParser): String = parser.name.substringAfter(':')

    /**
     * Reads the text of each direct child of the current element, keyed by local name, and leaves
     * the parser on the element's end tag.
     */
    private fun readChildren(parser: XmlPullParser): Map<String, String> {
        val values = mutableMapOf<String, String>()
        val depth = parser.depth
        while (true) {
            val event = nextEvent(parser)
            if (event == XmlPullParser.END_TAG && parser.depth == depth) break
            if (event == XmlPullParser.START_TAG && parser.depth == depth + 1) {
                values[localName(parser)] = readText(parser)
            }
        }
        return values
    }

    /**
     * Trimmed text directly inside the current element; nested elements (such as <link><text>)
     * are skipped rather than failing the way nextText() would.
     */
    private fun readText(parser: XmlPullParser): String {
        val depth = parser.depth
        val text = StringBuilder()
        while (true) {
            val event = nextEvent(parser)
            if (event == XmlPullParser.END_TAG && parser.depth == depth) break
            if (event == XmlPullParser.TEXT && parser.depth == depth) text.append(parser.text)
        }
        return text.toString().trim()
    }

    /**
     * ISO-8601 to epoch milliseconds, with or without a fraction of a second (only its first three
     * digits count); anything unreadable gives 0.
     */
    private fun parseTime(text: String): Long {
        val match = TIME_REGEX.matchEntire(text.trim()) ?: return 0L
        val g = match.groupValues
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US).apply {
            clear()
            set(g[1].toInt(), g[2].toInt() - 1, g[3].toInt())
            set(Calendar.HOUR_OF_DAY, g[4].toInt())
            set(Calendar.MINUTE, g[5].toInt())
            set(Calendar.SECOND, g[6].toInt())
        }
        val millis = (g[7] + "000").substring(0, 3).toLong()
        val zone = g[8]
        val offsetMinutes = if (zone.isEmpty() || zone == "Z") {
            0
        } else {
            val digits = zone.substring(1).replace(":", "")
            val minutes = digits.substring(0, 2).toInt() * 60 + digits.substring(2, 4).toInt()
            if (zone[0] == '-') -minutes else minutes
        }
        return calendar.timeInMillis + millis - offsetMinutes * 60_000L
    }

    /**
     * Writes one GPX 1.1 document in UTF-8: all waypoints, then one <trk> with a single <trkseg>
     * per pair of track name and points. The stream is flushed but not closed. Points with a
     * timestamp of 0 (unknown) get no <time>, and an altitude that is not finite gets no <ele>.
     */
    fun exportGpx(
        outputStream: OutputStream,
        waypoints: List<Waypoint>,
        tracks: List<Pair<String, List<TrackPoint>>>
    ) {
        val timeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val serializer = Xml.newSerializer()
        serializer.setOutput(outputStream, "UTF-8")
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true)
        serializer.startDocument("UTF-8", true)
        serializer.setPrefix("", GPX_NS)
        serializer.startTag(GPX_NS, "gpx")
        serializer.attribute(null, "version", "1.1")
        serializer.attribute(null, "creator", "ZenleTro AU")

        for (wpt in waypoints) {
            serializer.startTag(GPX_NS, "wpt")
            serializer.attribute(null, "lat", plain(wpt.latitude))
            serializer.attribute(null, "lon", plain(wpt.longitude))
            serializer.textTag("name", wpt.name)
            if (wpt.description.isNotEmpty()) serializer.textTag("desc", wpt.description)
            serializer.textTag("type", wpt.category)
            serializer.endTag(GPX_NS, "wpt")
        }

        for ((name, points) in tracks) {
            serializer.startTag(GPX_NS, "trk")
            serializer.textTag("name", name)
            serializer.startTag(GPX_NS, "trkseg")
            for (pt in points) {
                serializer.startTag(GPX_NS, "trkpt")
                serializer.attribute(null, "lat", plain(pt.latitude))
                serializer.attribute(null, "lon", plain(pt.longitude))
                if (pt.altitude.isFinite()) serializer.textTag("ele", plain(pt.altitude))
                if (pt.timestamp != 0L) {
                    serializer.textTag("time", timeFormat.format(Date(pt.timestamp)))
                }
                serializer.endTag(GPX_NS, "trkpt")
            }
            serializer.endTag(GPX_NS, "trkseg")
            serializer.endTag(GPX_NS, "trk")
        }

        serializer.endTag(GPX_NS, "gpx")
        serializer.endDocument()
        serializer.flush()
    }

    private fun XmlSerializer.textTag(name: String, text: String) {
        startTag(GPX_NS, name)
        text(text)
        endTag(GPX_NS, name)
    }

    /**
     * Full precision as toString() gives it, but a value in exponent form ("1.0E-4"), which the
     * GPX schema's decimal type does not allow, is written out plainly ("0.00010").
     */
    private fun plain(value: Double): String {
        val text = value.toString()
        return if ('E' in text) value.toBigDecimal().toPlainString() else text
    }
}
