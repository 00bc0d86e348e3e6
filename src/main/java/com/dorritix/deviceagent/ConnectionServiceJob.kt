/*
 * Starts the connection service as a foreground service whenever the scheduler runs this job.
 */
package com.dorritix.deviceagent

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent

class ConnectionServiceJob : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        val i = Intent(applicationContext, ConnectionService::class.java)
        startForegroundService(i)
        // Returning false reports that no work is still running, so the job ends once the start is
        // requested.
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        // False means the job is not rescheduled when stopped.
        return false
    }
}
