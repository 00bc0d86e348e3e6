package com.dorritix.deviceagent

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Intent
import android.widget.Button
import com.datadog.android.Datadog
import com.datadog.android.timber.DatadogTree
import com.dorritix.deviceagent.metrics.MetricsCollectionJob
import com.dorritix.logging.ConnectivityLoggingJob
import com.dorritix.realwearcloudapi.DorriTixCloudApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import timber.log.Timber
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartAndScheduleTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun pendingJobs() =
        app.getSystemService(JobScheduler::class.java).allPendingJobs.associateBy { it.id }

    @Test
    fun applicationStartsKoinAndTheLogger() {
        val application = app as MainApplication
        val koin = GlobalContext.get()
        assertNotNull(koin.get<DorriTixCloudApi>())
        assertNotNull(application.logger)
        assertTrue(Datadog.isInitialized())
        assertTrue(Timber.forest().any { it is DatadogTree })
    }

    @Test
    fun mainScreenButtonSchedulesTheFourJobs() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.start_button).performClick()

        val jobs = pendingJobs()
        assertEquals(setOf(1, 2, 3, 4), jobs.keys)
        assertEquals(ConnectionServiceJob::class.java.name, jobs.getValue(1).service.className)
        assertEquals(JobInfo.NETWORK_TYPE_ANY, jobs.getValue(1).networkType)
        assertEquals(MetricsCollectionJob::class.java.name, jobs.getValue(2).service.className)
        assertEquals(JobInfo.NETWORK_TYPE_ANY, jobs.getValue(2).networkType)
        assertEquals(WifiServiceJob::class.java.name, jobs.getValue(3).service.className)
        assertEquals(TimeUnit.DAYS.toMillis(1), jobs.getValue(3).intervalMillis)
        assertEquals(ConnectivityLoggingJob::class.java.name, jobs.getValue(4).service.className)
        assertEquals(TimeUnit.DAYS.toMillis(1), jobs.getValue(4).intervalMillis)
    }

    @Test
    fun bootSchedulesTheFourDailyJobs() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(app.mainLooper).idle()

        val jobs = pendingJobs()
        assertEquals(setOf(1, 2, 3, 4), jobs.keys)
        jobs.values.forEach {
            assertTrue(it.isPeriodic)
            assertEquals(TimeUnit.DAYS.toMillis(1), it.intervalMillis)
        }
        assertEquals(JobInfo.NETWORK_TYPE_ANY, jobs.getValue(1).networkType)
        assertEquals(JobInfo.NETWORK_TYPE_NONE, jobs.getValue(4).networkType)
    }
}
