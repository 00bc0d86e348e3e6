/*
 * Receives a registration broadcast and hands its token to a background job. The broadcast must
 * carry the expected action, a context and a string token extra, and each check that fails logs
 * and returns early. The token goes into a one-time request for TokenRegistrationWorker under the
 * input key "TOKEN", which the worker reads back. The request needs a connected network and asks
 * to run expedited, falling back to normal work when the expedited quota is used up.
 */
package com.dorritix.deviceagent.authentication

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf

class TokenRegistrationReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "TokenRegistrationReceiver"
        private const val ACTION_DORRITIX_CLOUD_REGISTER =
            "com.dorritix.configuration.DORRITIX_CLOUD_REGISTER"
        private const val EXTRA_DORRITIX_CLOUD_REGISTER_TOKEN =
            "com.dorritix.configuration.DORRITIX_CLOUD_REGISTER_TOKEN"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d(TAG, "Received RWC token register request broadcast, processing")
        // A null intent also ends up in the run block, because the safe call yields null, so it is
        // reported as a wrong action.
        intent
            ?.takeIf { it.action == ACTION_DORRITIX_CLOUD_REGISTER }
            ?: run {
                Log.w(
                    TAG,
                    "TokenRegistrationReceiver received an intent with the wrong action, " +
                            "register will not be attempted. Have you registered the receiver incorrectly?"
                )
                return
            }
        if (context == null) {
            Log.e(
                TAG,
                "No context provided to token register broadcast receiver, register will fail."
            )
            return
        }

        // getStringExtra returns null when the extra holds a non-String value, so both a missing
        // token and a token of the wrong type reach the error branch below.
        intent
            .takeIf { it.hasExtra(EXTRA_DORRITIX_CLOUD_REGISTER_TOKEN) }
            ?.getStringExtra(EXTRA_DORRITIX_CLOUD_REGISTER_TOKEN)
            ?.let { token ->
                val registrationWorkRequest = OneTimeWorkRequest.Builder(TokenRegistrationWorker::class.java)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .setInputData(workDataOf("TOKEN" to token))
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .build()
                // Work is unique under this name with REPLACE, so a second broadcast that arrives
                // before the first job finishes cancels the pending job and registers only the
                // newer token.
                WorkManager.getInstance(context).enqueueUniqueWork(
                    "RWC_TOKEN_REGISTER",
                    ExistingWorkPolicy.REPLACE,
                    registrationWorkRequest
                )
            } ?: run {
            Log.e(
                TAG,
                "Token was missing from token register intent, register will fail."
            )
        }
    }
}
