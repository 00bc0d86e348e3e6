package com.dorritix.deviceagent

import android.content.Intent
import android.provider.Settings
import com.dorritix.deviceagent.metrics.MetricsService
import com.dorritix.stubs.CloudStandIn
import com.dorritix.stubs.IotHubStandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helper: the device with a serial, the cloud and the hub, and the connection job run as the host runs it. */
object HubConnection {
    private val app get() = RuntimeEnvironment.getApplication()

    fun device(serial: String, workspace: String? = "workspace-1") {
        CloudStandIn.start()
        IotHubStandIn.start()
        workspace?.let { CloudStandIn.provision(serial, it) }
        Settings.Global.putString(app.contentResolver, "kirk_sn", serial)
        // The host binds the connection service, once its System module connects, to the app's metrics service.
        val metrics = Intent("com.dorritix.deviceagent.connection_service_action").setClassName(app, MetricsService::class.java.name)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(metrics, metrics.component, Robolectric.buildService(MetricsService::class.java).create().get().onBind(metrics))
    }

    /** Runs ConnectionServiceJob and creates the service from the intent it sent. */
    fun startConnection(): ConnectionService {
        Robolectric.buildService(ConnectionServiceJob::class.java).create().get().onStartJob(null)
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(ConnectionService::class.java, intent).create().startCommand(0, 1).get()
    }

    fun waitFor(seconds: Int = 60, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; hub saw ${IotHubStandIn.events}" }
            shadowOf(app.mainLooper).idle()
            Thread.sleep(50)
        }
    }

    /** Connects the device's modules and waits until the System module has been given its twin after syncing. */
    fun connected(serial: String): ConnectionService = startConnection().also {
        waitFor { IotHubStandIn.events.count { it == "$serial/System twin GET" } >= 2 }
    }
}
