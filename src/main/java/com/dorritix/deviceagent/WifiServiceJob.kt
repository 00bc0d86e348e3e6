/*
 * A job that only starts the Wifi service; returning false from both callbacks ends the job and
 * asks for no reschedule.
 */
package com.dorritix.deviceagent

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent

class WifiServiceJob : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        startService(Intent(applicationContext, WifiService::class.java))
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        return false
    }
}
