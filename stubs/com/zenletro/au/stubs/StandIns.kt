// The loopback server that hosts the stand-ins of this folder (TileStandIn, OverpassStandIn), and
// the routing that sends the app's outgoing https requests to it. Used by the tests and the start.
package com.zenletro.au.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

/**
 * Starts the stand-ins once per JVM and routes every https URL to them as
 * `http://127.0.0.1:port/<host><path>?<query>`; the app keeps the services' real URLs. Robolectric
 * may load this class in more than one sandbox, so the port lives in a system property and the
 * routing, which the JVM accepts only once, is installed with the server.
 */
object StandIns {

    private const val PORT_PROPERTY = "zenletro.standins.port"

    val port: Int get() = System.getProperty(PORT_PROPERTY).toInt()

    fun install() {
        synchronized(System::class.java) {
            if (System.getProperty(PORT_PROPERTY) != null) return
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.createContext("/", TileStandIn())
            server.createContext("/overpass-api.de/", OverpassStandIn(File("stubs/overpass_ways.json")))
            server.executor = null
            server.start()
            val port = server.address.port
            System.setProperty(PORT_PROPERTY, port.toString())
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection =
                        URL("http", "127.0.0.1", port, "/" + u.host + u.file).openConnection()
                }
            }
        }
    }
}
