package com.zenletro.au.util

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint

/**
 * Fetches named hiking paths and hiking routes inside a bounding box from the Overpass API. Any
 * failure, from a dropped connection to a non-200 answer or bad JSON, yields an empty list.
 */
class OverpassTrailFetcher {

    suspend fun fetchTrails(bounds: BoundingBox): List<Trail> = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            // Overpass wants the box as south,west,north,east. Locale.US keeps the decimal point
            // a dot whatever the device language.
            val bbox = String.format(
                Locale.US, "%.6f,%.6f,%.6f,%.6f",
                bounds.latSouth, bounds.lonWest, bounds.latNorth, bounds.lonEast
            )
            val query = "[out:json][timeout:25];(" +
                "way[\"highway\"=\"path\"][\"name\"]($bbox);" +
                "way[\"highway\"~\"^(footway|track)$\"][\"sac_scale\"][\"name\"]($bbox);" +
                "relation[\"route\"=\"hiking\"]($bbox););out geom;"
            val body = "data=" + URLEncoder.encode(query, "UTF-8")
            conn = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                setRequestProperty("User-Agent", "ZenleTroAU")
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return@withContext emptyList()
            parse(conn.inputStream.bufferedReader().use { it.readText() })
        } catch (e: Exception) {
            emptyList()
        } finally {
            conn?.disconnect()
        }
    }

    private fun parse(json: String): List<Trail> {
        val trails = mutableListOf<Trail>()
        val elements = JSONObject(json).optJSONArray("elements") ?: return trails
        for (i in 0 until elements.length()) {
            val element = elements.optJSONObject(i) ?: continue
            val tags = element.optJSONObject("tags") ?: continue
            val name = tags.optString("name", "")
            // Unnamed ways and relations are dropped, as in the bundled data.
            if (name.isEmpty()) continue
            val type = element.optString("type")
            val segments = mutableListOf<List<GeoPoint>>()
            when (type) {
                "way" -> readGeometry(element)?.let { segments.add(it) }
                "relation" -> {
                    // With out geom, each member way carries its own geometry and becomes one
                    // segment of the route. Node members have none and are skipped.
                    val members = element.optJSONArray("members") ?: continue
                    for (j in 0 until members.length()) {
                        val member = members.optJSONObject(j) ?: continue
                        if (member.optString("type") != "way") continue
                        readGeometry(member)?.let { segments.add(it) }
                    }
                }
            }
            if (segments.isEmpty()) continue
            trails.add(
                Trail(
                    name = name,
                    coordinates = segments,
                    isRoute = type == "relation",
                    difficulty = tags.optString("sac_scale", "").takeIf { it.isNotEmpty() },
                    surface = tags.optString("surface", "").takeIf { it.isNotEmpty() }
                )
            )
        }
        return trails
    }

    /**
     * Returns the points of the element's geometry array, or null when it has fewer than two.
     * Overpass writes null for nodes it left out, so those entries are skipped.
     */
    private fun readGeometry(element: JSONObject): List<GeoPoint>? {
        val geometry = element.optJSONArray("geometry") ?: return null
        val points = mutableListOf<GeoPoint>()
        for (k in 0 until geometry.length()) {
            val p = geometry.optJSONObject(k) ?: continue
            points.add(GeoPoint(p.getDouble("lat"), p.getDouble("lon")))
        }
        return points.takeIf { it.size >= 2 }
    }

    companion object {
        private const val ENDPOINT = "https://overpass-api.de/api/interpreter"
        private const val TIMEOUT_MS = 15_000
    }
}
