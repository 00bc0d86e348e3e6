package com.dorritix.deviceagent

import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import com.dorritix.stubs.ShadowFactoryMacWifiManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WifiWatchTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val aboutDevice = Uri.parse("content://com.dorritix.deviceagent.provider.ConfigurationProvider/com.about.dorritix.aboutdevice")

    private fun macRow(): String? = app.contentResolver.query(aboutDevice, null, null, null, null)!!.use {
        if (it.moveToFirst()) it.getString(it.getColumnIndexOrThrow("mac_address")) else null
    }

    private fun wifiEnabledBroadcast() =
        app.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED))

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(app.mainLooper).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun wifiEnabledCachesTheFactoryMacForTheAboutDeviceProvider() {
        ShadowFactoryMacWifiManager.factoryMacAddress = "02:11:22:33:44:55"
        val wifiManager = app.getSystemService(WifiManager::class.java)
        wifiManager.isWifiEnabled = false

        Robolectric.buildService(WifiServiceJob::class.java).create().get().onStartJob(null)
        val started = shadowOf(app).nextStartedService
        assertEquals(WifiService::class.java.name, started.component?.className)
        val wifiService = Robolectric.buildService(WifiService::class.java, started).create().startCommand(0, 1)
        waitFor { shadowOf(app).registeredReceivers.any { it.broadcastReceiver is WifiReceiver } }
        // The next daily start keeps the one receiver.
        wifiService.startCommand(0, 2)
        Thread.sleep(300)
        assertEquals(1, shadowOf(app).registeredReceivers.count { it.broadcastReceiver is WifiReceiver })

        // Wi-Fi is off on the device: the broadcast's state alone caches nothing.
        wifiEnabledBroadcast()
        Thread.sleep(300)
        assertEquals(null, macRow())

        wifiManager.isWifiEnabled = true
        wifiEnabledBroadcast()
        waitFor { ShadowLog.getLogsForTag("NetworkUtils").isNotEmpty() }
        wifiManager.isWifiEnabled = false
        // The row can now only come from the cache, since the device's Wi-Fi is off again.
        waitFor { macRow() != null }
        assertEquals("02:11:22:33:44:55", macRow())
    }
}
