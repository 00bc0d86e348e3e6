/*
 * Bridges an uninstall result broadcast to a suspended coroutine, resuming it with true only when
 * the broadcast's status extra equals STATUS_SUCCESS. A missing status gives false.
 */
package com.dorritix.deviceagent.utils.application

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller.EXTRA_STATUS
import android.content.pm.PackageInstaller.STATUS_SUCCESS
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class UninstallResultReceiver(
    private val continuation: Continuation<Boolean>
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // With a non-null context, unregistering on the first broadcast keeps later broadcasts
        // from resuming the same continuation again.
        context?.unregisterReceiver(this)
        val status = intent?.extras?.get(EXTRA_STATUS)
        continuation.resume(status == STATUS_SUCCESS)
    }
}
