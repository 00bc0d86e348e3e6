/*
 * Scheduled job whose only work is to start ConnectivityService as a started service.
 */
package com.dorritix.logging

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent

class ConnectivityLoggingJob : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        val intent = Intent(applicationContext, ConnectivityService::class.java)

        startService(intent)
        // False reports the job finished on return, so no later jobFinished call is expected.
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        return false
    }
}
