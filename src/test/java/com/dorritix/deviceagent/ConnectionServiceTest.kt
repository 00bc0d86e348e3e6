package com.dorritix.deviceagent

import android.app.job.JobScheduler
import com.dorritix.deviceagent.HubConnection.device
import com.dorritix.deviceagent.HubConnection.startConnection
import com.dorritix.deviceagent.HubConnection.waitFor
import com.dorritix.stubs.CloudStandIn
import com.dorritix.stubs.IotHubStandIn
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ConnectionServiceTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun registersConnectsModulesAndSyncsTheirTwins() {
        device("SN-CONN-1")
        val service = startConnection()
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached)

        waitFor {
            listOf("System", "Foresight", "Companion").all { module ->
                IotHubStandIn.events.count { it == "SN-CONN-1/$module twin GET" } >= 2
            }
        }
        assertEquals(1, CloudStandIn.registrations.count { it == "SN-CONN-1" })
        listOf("System", "Foresight", "Companion").forEach { module ->
            assertTrue(IotHubStandIn.events.contains("SN-CONN-1/$module open"))
            assertEquals(JsonObject(mapOf("resetValues" to JsonNull)), IotHubStandIn.reportedPatches.getValue("SN-CONN-1/$module").first())
            assertEquals(true, app.getSharedPreferences("AZURE_SETTINGS", 0).getBoolean("${module}_azure_sync_status", false))
        }

        // A second start connects with the stored connection strings, without registering again.
        val gets = IotHubStandIn.events.count { it == "SN-CONN-1/System twin GET" }
        val restarted = startConnection()
        waitFor { IotHubStandIn.events.count { it == "SN-CONN-1/System twin GET" } > gets }
        assertEquals(1, CloudStandIn.registrations.count { it == "SN-CONN-1" })

        // Destroying the service closes its module clients.
        restarted.onDestroy()
        waitFor { listOf("System", "Foresight", "Companion").all { IotHubStandIn.events.contains("SN-CONN-1/$it close") } }
    }

    @Test
    fun registrationWithoutModulesSchedulesTheRetryJob() {
        device("SN-CONN-2", workspace = null)
        val service = startConnection()
        val scheduler = app.getSystemService(JobScheduler::class.java)
        waitFor { scheduler.getPendingJob(1)?.minLatencyMillis == TimeUnit.MINUTES.toMillis(5) }
        assertEquals(ConnectionServiceJob::class.java.name, scheduler.getPendingJob(1)!!.service.className)
        assertEquals(listOf("SN-CONN-2"), CloudStandIn.registrations.filter { it == "SN-CONN-2" })

        // Destroyed before the metrics service was ever bound, as the platform does it throws on unbinding it.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true)
        service.onDestroy()
    }
}
