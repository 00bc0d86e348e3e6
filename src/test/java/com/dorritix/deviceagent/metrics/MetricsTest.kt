package com.dorritix.deviceagent.metrics

import android.content.ComponentName
import android.content.Intent
import android.os.BatteryManager
import com.dorritix.deviceagent.HubConnection
import com.dorritix.deviceagent.IMetricsInterface
import com.dorritix.stubs.IotHubStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

@RunWith(RobolectricTestRunner::class)
class MetricsTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun batteryMetricReachesTheHubAsSystemTelemetry() {
        shadowOf(app.getSystemService(BatteryManager::class.java)).apply {
            setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 77)
            setIsCharging(true)
        }
        HubConnection.device("SN-METRICS-1")
        // The host binds both clients of MetricsService to the one running service.
        val metricsService = Robolectric.buildService(MetricsService::class.java).create().get()
        val component = ComponentName(app, MetricsService::class.java)
        listOf(Intent().setClassName(app.packageName, component.className), Intent("com.dorritix.deviceagent.connection_service_action").setClassName(app.packageName, component.className))
            .forEach { shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(it, component, metricsService.onBind(it)) }

        HubConnection.connected("SN-METRICS-1")
        Robolectric.buildService(MetricsCollectionJob::class.java).create().get().onStartJob(null)
        val collector = shadowOf(app).nextStartedService
        assertEquals(MetricsCollector::class.java.name, collector.component?.className)
        Robolectric.buildService(MetricsCollector::class.java, collector).create().startCommand(0, 1)

        // ConnectionService binds the metrics service 25 s after the System module connects.
        HubConnection.waitFor(90) { IotHubStandIn.telemetry.any { it.device == "SN-METRICS-1" } }
        val message = IotHubStandIn.telemetry.first { it.device == "SN-METRICS-1" }
        assertEquals("System", message.module)
        assertEquals("BatteryLevel", message.properties["TelemetryType"])
        assertEquals("SN-METRICS-1", message.properties["serial"])
        val event = JSONObject(message.body)
        assertEquals("BatteryLevel", event.getString("name"))
        val metadata = event.getJSONArray("metadata")
        assertEquals("77", metadata.getJSONObject(0).getString("battery_level"))
        assertEquals("true", metadata.getJSONObject(2).getString("charging"))

        // After a collector unbinds, a metric that arrives while another thread holds the lock still reaches the hub.
        val collectorIntent = Intent().setClassName(app.packageName, component.className)
        metricsService.onUnbind(collectorIntent)
        val metrics = IMetricsInterface.Stub.asInterface(metricsService.onBind(collectorIntent))
        val lock = MetricsService::class.java.getDeclaredField("sharedLock").apply { isAccessible = true }.get(metricsService) as ReentrantLock
        val holder = Executors.newSingleThreadExecutor()
        holder.submit { lock.lock() }.get()
        val sent = CompletableFuture.runAsync { metrics.sendEvent("HeldLock", mutableListOf("key"), mutableListOf("value")) }
        Thread.sleep(300)
        holder.submit { lock.unlock() }.get()
        sent.get(10, TimeUnit.SECONDS)
        HubConnection.waitFor { IotHubStandIn.telemetry.any { it.properties["TelemetryType"] == "HeldLock" } }
    }
}
