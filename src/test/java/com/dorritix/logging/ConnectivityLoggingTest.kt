package com.dorritix.logging

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ConnectivityLoggingTest {

    @Test
    fun jobStartsTheServiceThatLogsConnectivity() {
        val app = RuntimeEnvironment.getApplication()
        val connectivityManager = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivityManager).setNetworkCapabilities(
            connectivityManager.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            }
        )
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIsCharging(true)

        Robolectric.buildService(ConnectivityLoggingJob::class.java).create().get().onStartJob(null)
        val intent = shadowOf(app).nextStartedService
        assertEquals(ConnectivityService::class.java.name, intent.component?.className)
        val service = Robolectric.buildService(ConnectivityService::class.java, intent).create().startCommand(0, 1).get()

        val messages = ShadowLog.getLogsForTag("Datadog").map { it.msg }
        assertEquals(
            listOf("Wifi Connect", "Bluetooth Connect", "Power status"),
            messages.map { it.substringBefore(" {") }
        )
        assertEquals(true, messages[0].contains("\"wifi\":\"connected\""))
        assertEquals(true, messages[1].contains("\"bluetooth\":\"disconnected\""))
        assertEquals(true, messages[2].contains("\"power\":\"charging\""))
        assertEquals(true, shadowOf(service).isStoppedBySelf)
    }
}
