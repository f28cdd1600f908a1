/*
 * Stand-in for the site's server at base_url, which can't be had here. It serves a plain page at
 * the root, whose button calls the app's bridge, and save_gps_server.asp, which records each
 * position report (latitude, longitude, user agent) and answers with a status text.
 */
package us.obdetix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.LinkedBlockingQueue

class StandInServer(baseUrl: String) : AutoCloseable {

    data class Report(val latitude: Double, val longitude: Double, val userAgent: String)

    /** Each report received, in order; a caller takes them with poll(timeout). */
    val reports = LinkedBlockingQueue<Report>()

    private val server = HttpServer.create(
        InetSocketAddress(InetAddress.getLoopbackAddress(), URI(baseUrl).port), 0)

    init {
        server.createContext("/") { exchange ->
            respond(exchange, 200, "text/html", PAGE)
        }
        server.createContext("/save_gps_server.asp") { exchange ->
            val query = (exchange.requestURI.rawQuery ?: "").split("&").associate {
                val pair = it.split("=", limit = 2)
                pair[0] to URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
            }
            val latitude = query["latitude"]?.toDoubleOrNull()
            val longitude = query["longitude"]?.toDoubleOrNull()
            val userAgent = query["useragent"]
            if (latitude == null || longitude == null || userAgent == null) {
                respond(exchange, 400, "text/plain", "latitude, longitude and useragent are needed")
            } else {
                reports += Report(latitude, longitude, userAgent)
                respond(exchange, 200, "text/plain", "saved $latitude,$longitude")
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun respond(exchange: HttpExchange, status: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private companion object {
        const val PAGE = "<html><body><button onclick=\"Android.updateLocation()\">Send my position</button>" +
                "</body></html>"
    }
}
