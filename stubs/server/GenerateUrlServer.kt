/*
 * Stand-in for the API server behind OnrampApiService, which can't be reached here; the README
 * names it. It serves GET /generate-url on 127.0.0.1 at a port chosen at start and answers
 * {"data":{"url":…}} with a widget URL built from the request: the X-SDK-FLOW header names the
 * path and the request's query is passed on. A request without appId gets a 400 with an error body.
 */
package com.obrevia.onrampsdk.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class GenerateUrlServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/generate-url") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty()
            val flow = exchange.requestHeaders.getFirst("X-SDK-FLOW").orEmpty().lowercase()
            val (code, body) = if (query.split("&").any { it.startsWith("appId=") }) {
                200 to Gson().toJson(mapOf("data" to mapOf("url" to "$baseUrl/widget/$flow?$query")))
            } else {
                400 to Gson().toJson(mapOf("error" to "appId is required"))
            }
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
