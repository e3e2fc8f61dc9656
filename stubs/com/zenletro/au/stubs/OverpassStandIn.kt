// A small stand-in for the Overpass API (overpass-api.de), which can't be reached here. It serves
// the ways and route relations in stubs/overpass_ways.json on the loopback test server only.
package com.zenletro.au.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers an Overpass QL query with the ways and relations of [dataFile] that have at least one
 * point inside the query's first "(south,west,north,east)" box, as Overpass JSON with geometry
 * (`out geom`: a relation's points are those of its member ways, each carrying its own). A query
 * without such a box gets 400. The query is read from the POST body (form-encoded `data=`, or
 * raw) or from the GET parameter `data`.
 */
class OverpassStandIn(dataFile: File) : HttpHandler {

    private val data = JSONArray(dataFile.readText())
    private val bboxRegex = Regex(
        """\(\s*(-?\d+(?:\.\d+)?)\s*,\s*(-?\d+(?:\.\d+)?)\s*,\s*(-?\d+(?:\.\d+)?)\s*,\s*(-?\d+(?:\.\d+)?)\s*\)"""
    )

    override fun handle(exchange: HttpExchange) {
        val query = if (exchange.requestMethod == "POST") {
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            formParam(body) ?: body
        } else {
            formParam(exchange.requestURI.rawQuery.orEmpty()).orEmpty()
        }
        val box = bboxRegex.find(query)?.groupValues?.drop(1)?.map { it.toDouble() }
        if (box == null) {
            send(exchange, 400, "text/plain", "no bounding box in query")
            return
        }
        val (south, west, north, east) = box
        val elements = JSONArray()
        for (i in 0 until data.length()) {
            val element = data.getJSONObject(i)
            val geometries = element.optJSONArray("geometry")?.let { listOf(it) }
                ?: element.getJSONArray("members").let { members ->
                    (0 until members.length()).mapNotNull { members.getJSONObject(it).optJSONArray("geometry") }
                }
            val inside = geometries.any { geometry ->
                (0 until geometry.length()).any {
                    val p = geometry.getJSONObject(it)
                    p.getDouble("lat") in south..north && p.getDouble("lon") in west..east
                }
            }
            if (inside) elements.put(element)
        }
        val answer = JSONObject().put("version", 0.6).put("elements", elements)
        send(exchange, 200, "application/json", answer.toString())
    }

    private fun formParam(form: String): String? = form.split("&")
        .firstOrNull { it.startsWith("data=") }
        ?.let { URLDecoder.decode(it.removePrefix("data="), "UTF-8") }

    private fun send(exchange: HttpExchange, code: Int, type: String, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
