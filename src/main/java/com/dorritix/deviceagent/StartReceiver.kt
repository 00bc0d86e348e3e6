/*
 * Restores the agent's background work after a device boot or after this app is updated. It turns
 * on device admin again and then schedules four jobs through JobScheduler, each repeating once a
 * day. The four jobs handle the connection service, metrics collection, a Wi-Fi check and
 * connectivity logging. Only the first two wait for a network.
 */
package com.dorritix.deviceagent

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.dorritix.deviceagent.metrics.MetricsCollectionJob
import com.dorritix.logging.ConnectivityLoggingJob
import java.util.concurrent.TimeUnit

/** Broadcast receiver to handle start up initialisation */
class StartReceiver : BroadcastReceiver() {
    /**
     * Any other broadcast action is ignored.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // Set up on boot or update
        if(intent.action == Intent.ACTION_BOOT_COMPLETED ||
            intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            // Device admin is restored before any jobs are scheduled.
            DeviceAdmin.forceStartDeviceAdmin(context)

            // Run the connection service job every day.
            val connectionJobComponentName =
                    ComponentName(context, ConnectionServiceJob::class.java)
            // Scheduling with an ID that already exists replaces the earlier job, so running this
            // again after an update does not add duplicates. This relies on each job ID in
            // MainActivity being distinct.
            val connectionJobInfo = JobInfo.Builder(MainActivity.CONNECTION_JOB_ID, connectionJobComponentName)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(TimeUnit.DAYS.toMillis(1))
                    .build()
            (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler)
                    .schedule(connectionJobInfo)

            // Collect metrics every day.
            val metricsCollectionJob =
                ComponentName(context, MetricsCollectionJob::class.java)
            // A one-day period with any network type means this job runs at most daily and only
            // while some network is connected.
            val jobInfo = JobInfo.Builder(MainActivity.METRICS_JOB_ID, metricsCollectionJob)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(TimeUnit.DAYS.toMillis(1))
                .build()
            (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler)
                .schedule(jobInfo)

            // Check Wifi state every 1 day.
            val wifiJobComponentName =
                ComponentName(context, WifiServiceJob::class.java)
            // This job has no network constraint, so it can also run while the device is offline.
            val wifiJobInfo = JobInfo.Builder(MainActivity.WIFI_JOB_ID, wifiJobComponentName)
                .setPeriodic(TimeUnit.DAYS.toMillis(1))
                .build()
            (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler)
                .schedule(wifiJobInfo)

            // Periodic connectivity logging job
            val loggingJobComponentName =
                ComponentName(context, ConnectivityLoggingJob::class.java)
            // Also scheduled without a network constraint, and like the other three jobs it
            // repeats about once every day.
            val loggingJobInfo = JobInfo.Builder(MainActivity.CONNECTIVITY_JOB_ID, loggingJobComponentName)
                .setPeriodic(TimeUnit.DAYS.toMillis(1))
                .build()
            (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler)
                .schedule(loggingJobInfo)
        }
    }
}
