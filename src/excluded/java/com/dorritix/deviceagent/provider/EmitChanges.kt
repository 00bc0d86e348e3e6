package com.dorritix.deviceagent.provider

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.delay

/**
 * Emits registered changes
 *
 * After a short delay, every registered emit matching the observer URI path is notified
 * and the registered emits are cleared.
 */
 suspend fun emitChanges(observerUri: Uri, provider : ConfigurationProvider) {

    // Wait a short while before emitting the registered changes
    delay(300)

    // A copy is taken so the loop does not iterate the shared list while it is being cleared.
    val listOfChanges = ArrayList( ConfigurationProvider.listOfEmits)
    val listOfEmits = if(listOfChanges.isEmpty()) null else listOfChanges
    listOfEmits?.forEach { emitChange ->
        if (observerUri.path == emitChange) {
            provider.context ?.contentResolver ?.notifyChange(observerUri, null)
        }
        // This runs inside the loop, so the shared list is cleared after the first entry; a
        // notification fires only when the observer path matches an entry.
        ConfigurationProvider.listOfEmits.clear()
    }
    // Resetting the job lets the next change schedule a fresh emit.
    ConfigurationProvider.emitChangesJob = null

}
