package com.dorritix.deviceagent

import android.app.Notification
import android.app.NotificationManager
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.dorritix.deviceagent.HubConnection.connected
import com.dorritix.deviceagent.HubConnection.device
import com.dorritix.deviceagent.HubConnection.startConnection
import com.dorritix.deviceagent.HubConnection.waitFor
import com.dorritix.stubs.IotHubStandIn
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.apache.commons.codec.digest.DigestUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class SystemModuleTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun reported(serial: String) = IotHubStandIn.reported(serial, "System")

    private fun status(serial: String, table: String) = reported(serial)[table]?.jsonObject?.get("status")?.jsonPrimitive?.content

    private fun statuses(serial: String, table: String) = IotHubStandIn.reportedPatches.getValue("$serial/System")
        .mapNotNull { it[table]?.jsonObject?.get("status")?.jsonPrimitive?.content }

    @Test
    fun systemTwinIsReportedAndApplied() {
        val serial = "SN-SYS-1"
        device(serial)
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 0)
        val apk = FileServer.apk()
        IotHubStandIn.setDesired(serial, "System", """{
            "system_settings": {"adb_setting": true},
            "userRegistration": {"isUserRegistered": true},
            "com.example.tool": {"packageName": "com.example.tool", "apkFile": "${FileServer.serve("/tool.apk", apk)}",
                "sha256Hash": "${DigestUtils.sha256Hex(apk)}", "version": "3"},
            "com.example.bad": {"packageName": "com.example.bad", "apkFile": "${FileServer.serve("/bad.apk", apk)}",
                "sha256Hash": "${"0".repeat(64)}", "version": "1"}
        }""")
        connected(serial)
        waitFor { status(serial, "comexamplebad") == "VALIDATING_SHA_FAILED" && status(serial, "comexampletool") == "INSTALLING_SUCCEEDED" }

        val systemData = reported(serial).getValue("SystemData").jsonObject
        assertEquals(Build.DISPLAY, systemData.getValue("FirmwareVersion").jsonPrimitive.content)
        assertEquals("10034194", systemData.getValue("DeviceAgentVersionCode").jsonPrimitive.content)
        assertEquals("127.0.0.1", systemData.getValue("IPAddress").jsonPrimitive.content)
        assertEquals(Build.MODEL, reported(serial).getValue("HardwareData").jsonObject.getValue("Model").jsonPrimitive.content)
        assertEquals(true, reported(serial).getValue("WifiCredentials").jsonObject.getValue("publicWrap").jsonPrimitive.content.isNotBlank())

        assertEquals(1, Settings.Global.getInt(app.contentResolver, Settings.Global.ADB_ENABLED))
        assertEquals("true", reported(serial).getValue("system_settings").jsonObject.getValue("adb_setting").jsonPrimitive.content)
        assertEquals(true, securePreferences().getBoolean("registrationStatus", false))
        val registered = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1960)
        assertEquals("Device Registered", registered.extras.getString(Notification.EXTRA_TEXT))

        assertEquals(listOf("DOWNLOADING", "INSTALLING", "INSTALLING_SUCCEEDED"), statuses(serial, "comexampletool"))
        assertEquals(listOf("DOWNLOADING", "VALIDATING_SHA_FAILED"), statuses(serial, "comexamplebad"))
    }

    @Test
    fun wifiCredentialsWrappedWithTheReportedKeyAreAdded() {
        val serial = "SN-SYS-2"
        device(serial)
        connected(serial)
        waitFor { reported(serial)["WifiCredentials"] != null }
        val wrapKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(
            Base64.getMimeDecoder().decode(reported(serial).getValue("WifiCredentials").jsonObject.getValue("publicWrap").jsonPrimitive.content)
        ))

        // The cloud encrypts the network list with a fresh AES key and wraps key, iv and link with the device's key.
        val key = ByteArray(32).also(SecureRandom()::nextBytes)
        val iv = ByteArray(16).also(SecureRandom()::nextBytes)
        val networks = """[{"ssid": "Office", "psk": "secret123", "networkType": "WPA2_PSK", "randomizeMacAddress": true}]"""
        val cipherText = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }
            .doFinal(networks.toByteArray())
        val link = FileServer.serve("/wifi-$serial", Base64.getEncoder().encode(cipherText))
        val wrap = { bytes: ByteArray ->
            Base64.getEncoder().encodeToString(Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.ENCRYPT_MODE, wrapKey) }.doFinal(bytes))
        }
        IotHubStandIn.setDesired(serial, "System", """{"WifiCredentials": {"wrappedCredential":
            {"key": "${wrap(key)}", "iv": "${wrap(iv)}", "credentialLink": "${wrap(link.toByteArray())}"}}}""")

        val wifiManager = app.getSystemService(WifiManager::class.java)
        val gets = IotHubStandIn.events.count { it == "$serial/System twin GET" }
        startConnection()
        waitFor { wifiManager.configuredNetworks.any { it.SSID == "\"Office\"" } }
        waitFor { securePreferences().contains("cloud_synced_networks") }
        // The network asks for a random MAC, kept for it across connections.
        assertEquals(WifiConfiguration.RANDOMIZATION_PERSISTENT, wifiManager.configuredNetworks.first { it.SSID == "\"Office\"" }.macRandomizationSetting)

        // The same twin again adds nothing.
        startConnection()
        waitFor { IotHubStandIn.events.count { it == "$serial/System twin GET" } >= gets + 2 }
        Thread.sleep(2000)
        assertEquals(1, wifiManager.configuredNetworks.count { it.SSID == "\"Office\"" })
    }

    private fun securePreferences() = EncryptedSharedPreferences.create(
        app, "secure_preferences",
        MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
}
