/*
 * Shows the main screen and, from a view click handler, schedules four background jobs with
 * JobScheduler under fixed ids. The connection and metrics jobs run once when any network is
 * available, while the Wi-Fi and connectivity logging jobs repeat about once a day. Scheduling
 * again with an id already in use replaces the earlier job with that id, so repeated clicks don't
 * stack duplicate jobs.
 */
package com.dorritix.deviceagent

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dorritix.deviceagent.metrics.MetricsCollectionJob
import com.dorritix.logging.ConnectivityLoggingJob
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Each id must differ from the others, since JobScheduler identifies, replaces and cancels
         * jobs by id.
         */
        const val CONNECTION_JOB_ID = 1
        const val METRICS_JOB_ID = 2
        const val WIFI_JOB_ID = 3
        const val CONNECTIVITY_JOB_ID = 4
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }

    /**
     * Takes a View so a layout can bind it as a click handler; the view argument is not read.
     */
    fun onStartApkService(view: View) {

        var componentName = ComponentName(this, ConnectionServiceJob::class.java)
        var info = JobInfo.Builder(CONNECTION_JOB_ID, componentName)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .build()

        var scheduler = getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
        scheduler.schedule(info)

        componentName = ComponentName(this, MetricsCollectionJob::class.java)
        info = JobInfo.Builder(METRICS_JOB_ID, componentName)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .build()

        scheduler = getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
        scheduler.schedule(info)

        componentName = ComponentName(this, WifiServiceJob::class.java)
        // One day is 86,400,000 milliseconds; a periodic job needs no other constraint to build.
        info = JobInfo.Builder(WIFI_JOB_ID, componentName)
            .setPeriodic(TimeUnit.DAYS.toMillis(1))
            .build()

        scheduler = getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
        scheduler.schedule(info)

        componentName = ComponentName(this, ConnectivityLoggingJob::class.java)
        // A job needs a constraint to build; like the boot schedule, it repeats about once a day.
        info = JobInfo.Builder(CONNECTIVITY_JOB_ID, componentName)
            .setPeriodic(TimeUnit.DAYS.toMillis(1))
            .build()

        scheduler = getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
        scheduler.schedule(info)
    }
}
