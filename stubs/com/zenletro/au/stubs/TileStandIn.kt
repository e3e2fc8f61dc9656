// A small stand-in for the map tile servers (OpenStreetMap, OpenTopoMap, Esri, the state services
// and the trail overlays), which can't be reached here. It answers on the loopback test server only.
package com.zenletro.au.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/**
 * Answers any request whose path ends in three tile numbers (z/x/y, or z/y/x as ArcGIS orders
 * them, with or without an extension) with a plain 256 px PNG tile: one light colour for each
 * tile server, framed by a darker line so the tile grid shows. Any other path gets 404.
 */
class TileStandIn : HttpHandler {

    private val tilePath = Regex("""/(\d+)/(\d+)/(\d+)(\.\w+)?$""")

    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (tilePath.find(path) == null) {
            exchange.sendResponseHeaders(404, -1)
            exchange.close()
            return
        }
        // The first path segment is the tile server's host, so each server gets its own colour.
        val host = path.split("/").getOrElse(1) { "" }
        val bytes = tile(Color.getHSBColor((host.hashCode() and 0xFF) / 255f, 0.25f, 0.95f))
        exchange.responseHeaders.set("Content-Type", "image/png")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun tile(fill: Color): ByteArray {
        val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = fill
        g.fillRect(0, 0, 256, 256)
        g.color = fill.darker()
        g.drawRect(0, 0, 255, 255)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
