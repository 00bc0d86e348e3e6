package com.dorritix.deviceagent

import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.provider.Settings
import com.dorritix.deviceagent.HubConnection.connected
import com.dorritix.deviceagent.HubConnection.device
import com.dorritix.deviceagent.HubConnection.waitFor
import com.dorritix.stubs.IotHubStandIn
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ForesightModuleTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val dpm get() = app.getSystemService(DevicePolicyManager::class.java)

    private fun reported(serial: String) = IotHubStandIn.reported(serial, "Foresight")

    private fun configStatus(serial: String, key: String) =
        reported(serial)["Configuration"]?.jsonObject?.get(key)?.jsonObject?.get("status")?.jsonPrimitive?.content

    /** A name ending in "/" is a folder entry. */
    private fun zip(vararg entries: Pair<String, String>) = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { out -> entries.forEach { (name, content) -> out.putNextEntry(ZipEntry(name)); out.write(content.toByteArray()) } }
    }.toByteArray()

    private fun desired(serial: String, apkUrl: String, zipUrl: String, scriptsUrl: String = "") = IotHubStandIn.setDesired(serial, "Foresight", """{
        "CameraSettings": {"horizonCorrection": true},
        "PinPolicy": {"LockTime": 300, "MaxAttempts": 8},
        "Apps": [
            {"PackageName": "com.example.viewer", "AppName": "Viewer", "DownloadUrl": "$apkUrl", "VersionCode": "2"},
            {"PackageName": "com.dorritix.camera", "VersionName": "1.0",
             "Configuration": [{"ConfigurationUrl": "$zipUrl", "ConfigurationName": "camera.zip", "ConfigurationType": 1}]},
            {"PackageName": "com.example.scripts", "VersionName": "1",
             "Configuration": [{"ConfigurationUrl": "$scriptsUrl", "ConfigurationName": "scripts.zip", "ConfigurationType": 2}]}
        ]
    }""")

    @Test
    fun foresightTwinIsApplied() {
        val serial = "SN-FS-1"
        device(serial)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(app.mainLooper).idle()
        assertEquals(true, DeviceAdmin.isAppDeviceAdmin(app))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.viewer"; longVersionCode = 1 })
        desired(serial, FileServer.serve("/viewer.apk", FileServer.apk()),
            FileServer.serve("/camera.zip", zip("settings.json" to """{"zoom":3}""", "extra/" to "", "extra/notes.json" to "{}")),
            FileServer.serve("/scripts.zip", zip("nested/" to "", "nested/inner.xml" to "<Command/>", "open_menu.xml" to "<Command>open</Command>")))

        connected(serial)
        waitFor { configStatus(serial, "comdorritixcamera") == "INSTALL_SUCCESS" && reported(serial)["Apps"] != null }
        waitFor { configStatus(serial, "comexamplescripts") == "INSTALL_SUCCESS" }
        // The unzipped files are removed once the providers hold them.
        waitFor { !File(app.filesDir, "com.dorritix.camera/config").exists() && !File(app.filesDir, "com.example.scripts").exists() }
        val scripts = app.contentResolver.query(Uri.parse("content://com.dorritix.deviceagent.provider.globalwearml/global_wearml/"), null, "com.example.scripts", null, null)!!
            .use { generateSequence { if (it.moveToNext()) it.getString(1) else null }.toList() }
        assertEquals(listOf("open_menu"), scripts)

        assertEquals(1, Settings.Secure.getInt(app.contentResolver, "horizon_correction"))

        val component = DeviceAdmin.getComponentName(app)
        assertEquals(300_000L, dpm.getMaximumTimeToLock(component))
        assertEquals(8, dpm.getMaximumFailedPasswordsForWipe(component))
        val pinPolicy = reported(serial).getValue("PinPolicy").jsonObject
        assertEquals("300", pinPolicy.getValue("LockTime").jsonPrimitive.content)
        assertEquals("8", pinPolicy.getValue("MaxAttempts").jsonPrimitive.content)

        assertEquals(true, ShadowLog.getLogsForTag("Datadog").any { it.msg.startsWith("App installed") && it.msg.contains("com.example.viewer") })
        val apps = reported(serial).getValue("Apps").jsonObject
        assertEquals("1", apps.getValue("comexampleviewer").jsonObject.getValue("versionCode").jsonPrimitive.content)

        val configuration = app.contentResolver.query(
            Uri.parse("content://com.dorritix.deviceagent.provider.ConfigurationProvider/com.dorritix.camera/config"),
            null, null, arrayOf("settings.json"), null
        )!!.use { if (it.moveToFirst()) String(it.getBlob(0)) else null }
        assertEquals("""{"zoom":3}""", configuration)
    }

    @Test
    fun withoutDeviceAdminNoPinPolicyAndBadZipUrlIsReported() {
        val serial = "SN-FS-2"
        device(serial)
        desired(serial, FileServer.serve("/viewer2.apk", FileServer.apk()), "http://127.0.0.1:1/missing.zip")

        connected(serial)
        waitFor { configStatus(serial, "comdorritixcamera") == "DOWNLOAD_ZIP_FAILED" }

        assertEquals(0L, dpm.getMaximumTimeToLock(null))
        assertEquals(null, reported(serial)["PinPolicy"])
    }
}
