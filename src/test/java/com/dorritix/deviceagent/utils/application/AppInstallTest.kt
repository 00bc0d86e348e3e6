package com.dorritix.deviceagent.utils.application

import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class AppInstallTest {

    private fun download(body: ByteArray): java.io.File {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/app.apk") { exchange ->
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            return AppUtils.downloadApk(RuntimeEnvironment.getApplication(), "http://127.0.0.1:${server.address.port}/app.apk")!!
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun downloadedApkIsInstalledThroughPm() {
        val apk = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("AndroidManifest.xml")); it.write(ByteArray(64)) }
        }.toByteArray()
        assertEquals(true, AppUtils.installApk(download(apk)).first)
    }

    @Test
    fun notAnApkGivesPmFailureReason() {
        val result = AppUtils.installApk(download("plain text".toByteArray()))
        assertEquals(false to "[INSTALL_PARSE_FAILED_NOT_APK]", result)
    }
}
