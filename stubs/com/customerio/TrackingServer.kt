// Stand-in for Customer.io's tracking server, which can't be reached here: an HTTP server on
// loopback, on the port it is given, that takes POST /api/v1/push/events and prints and keeps
// each body. Start it with: mvn -q compile exec:java -Dexec.mainClass=com.customerio.TrackingServer -Dexec.arguments=8089
package com.customerio

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue

class TrackingServer(port: Int) {
    val bodies = LinkedBlockingQueue<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/v1/push/events") { exchange ->
            if (exchange.requestMethod == "POST") {
                val body = exchange.requestBody.readBytes().decodeToString()
                println("POST ${exchange.requestURI}: $body")
                bodies.add(body)
                exchange.sendResponseHeaders(200, -1)
            } else {
                exchange.sendResponseHeaders(405, -1)
            }
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = TrackingServer(args.firstOrNull()?.toInt() ?: 8089)
            println("Customer.io stand-in listening on ${server.url}")
        }
    }
}
