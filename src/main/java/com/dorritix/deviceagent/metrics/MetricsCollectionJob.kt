package com.dorritix.deviceagent.metrics

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent

/**
 * The service functionality extends JobService with capability to start the metrics collector which performs its task.
 */
class MetricsCollectionJob : JobService() {
    /**
     * Starts the Metrics Service to collect data
     *
     * @param params JobParameters?
     * @return Boolean.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        // Only launches the collector service, which does the work outside the job.
        startService(Intent(applicationContext, MetricsCollector::class.java))
        // Returning false tells the scheduler the job is already finished, so it holds no wakelock
        // for the collection.
        return false
    }

    /**
     * The job is not rescheduled when stopped.
     *
     * @param params JobParameters?
     * @return Boolean.
     */
    override fun onStopJob(params: JobParameters?): Boolean = false
}
