package com.dorritix.deviceagent

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** Test helper: serves files over http from 127.0.0.1, as the cloud's file storage does. */
object FileServer {
    private val files = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()
    private val server by lazy {
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val body = files[exchange.requestURI.path]
                exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                exchange.responseBody.use { out -> body?.let(out::write) }
            }
            start()
        }
    }

    fun serve(path: String, body: ByteArray): String {
        files[path] = body
        return "http://127.0.0.1:${server.address.port}$path"
    }

    /** A minimal APK: a zip holding a manifest entry. */
    fun apk(): ByteArray = java.io.ByteArrayOutputStream().also { bytes ->
        java.util.zip.ZipOutputStream(bytes).use { it.putNextEntry(java.util.zip.ZipEntry("AndroidManifest.xml")); it.write(ByteArray(64)) }
    }.toByteArray()
}
