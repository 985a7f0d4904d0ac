// Stand-in for the ad configuration server: serves
// /client-service/mobile/config/banner/v5/<application>[/<hash>] from <configDir>/<application>.json,
// Base64-encoded as the real server sends it, and 404 for an application it has no file for.
// It listens on this machine only.
package com.lormeren.configserver

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64

class ConfigServer(port: Int = 80, private val configDir: File = File("stubs/config")) {
    private val path = "/client-service/mobile/config/banner/v5/"
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext(path) { exchange ->
            val file = File(configDir, exchange.requestURI.path.removePrefix(path).substringBefore('/') + ".json")
            if (file.isFile) {
                val body = Base64.getEncoder().encode(file.readBytes())
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            } else {
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)
}
