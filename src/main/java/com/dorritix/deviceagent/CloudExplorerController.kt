/*
 * Fetches remote-support rollout keys from a companion app when a cloud direct method asks for
 * them. invokeDirectMethod blocks on invokeRolloutService, which registers a permission-protected
 * broadcast receiver and then starts the companion's foreground service with a run flag. The
 * receiver parses the string-array reply into a keys object, sends the service a stop flag,
 * unregisters itself and resumes the suspended call. Only one receiver is tracked, in
 * rolloutServiceCallback, and each new registration first drops the previous one. A missing app, a
 * timeout, malformed keys or an exception all end as null, which becomes the error response.
 */
package com.dorritix.deviceagent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.microsoft.azure.sdk.iot.device.twin.DirectMethodResponse
import com.dorritix.deviceagent.model.cloud.DirectMethodInfo
import com.dorritix.deviceagent.model.headset.RWCExplorerRolloutKeys
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class CloudExplorerController {
    /**
     * Holds the currently registered receiver, or null when none is registered; both the receiver
     * itself and removeRolloutCallback clear it.
     */
    @VisibleForTesting
    var rolloutServiceCallback: BroadcastReceiver? = null

    /**
     * Status 1 with a JSON error body, returned by invokeDirectMethod for every null or failed
     * result.
     */
    @VisibleForTesting
    val directMethodError: () -> DirectMethodResponse =  {
        DirectMethodResponse(
            1,
            """{
    "error": "Unable to generate TeamViewer keys"
  }"""
        )
    }

    @VisibleForTesting
    val createRolloutCallback: (Continuation<RWCExplorerRolloutKeys?>) -> BroadcastReceiver =
        { continuation ->
            object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    // Any other action, a missing array or a parse exception gives null, and the
                    // cleanup below still runs, so the first broadcast this receiver gets always
                    // ends the wait.
                    runCatching {
                        if (intent?.action == DEVICE_AGENT_ROLLOUT_ACTION) {
                            val rolloutKeys = intent.extras?.getStringArray(TEAM_VIEWER_ROLLOUT_INFO)
                            rolloutKeys?.let {
                                Log.d(TAG, "Rollout Key Received")
                                // A reply array shorter than three elements throws in
                                // mapRolloutKeys and is caught here as a failure.
                                rolloutKeys.mapRolloutKeys().convertToDataObject()
                            }
                        } else null
                    }.onFailure {
                        Log.d(TAG, "Failed to Report Rollout Key", it)
                    }.onSuccess {
                        Log.d(TAG, "Shutting Down Rollout Service")
                    }.getOrNull().also {
                        // Cleanup runs on success and failure alike: it stops the service, forgets
                        // and unregisters this receiver, then resumes the waiting call with the
                        // keys or null.
                        context?.let { rolloutServiceState(false, it) }
                        rolloutServiceCallback = null
                        context?.unregisterReceiver(this)
                        continuation.resume(it)
                    }
                }
            }
        }

    suspend fun invokeRolloutService(context: Context): RWCExplorerRolloutKeys? {
        // Suspends until the rollout broadcast arrives; a caller that stops waiting cancels it,
        // which drops the receiver.
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { removeRolloutCallback(context) }
            if (isRolloutServiceInstalled(context)) {
                // The receiver is registered before the service starts, so a fast reply cannot
                // arrive unheard.
                initRolloutCallback(context, continuation)
                initRolloutService(context)
            } else continuation.resume(null)
        }
    }

    fun invokeDirectMethod(directMethodInfo: DirectMethodInfo): DirectMethodResponse {
        // Blocks the calling thread until the rollout broadcast resolves the suspended call, or
        // until ROLLOUT_TIMEOUT passes without it.
        return runBlocking {
            // withTimeoutOrNull returns null after 20000 ms and cancels the suspended call;
            // runCatching turns any thrown exception into null too.
            runCatching {
                async {
                    withTimeoutOrNull(ROLLOUT_TIMEOUT) { invokeRolloutService(directMethodInfo.context) }
                }.await()
            }.onFailure {
                Log.d(TAG, "Failed to get coroutine result", it)
            }.onSuccess {
                Log.d(TAG, "Coroutine result received = ${it != null}")
            }.getOrNull()
        }?.let {
            // Status 0, with the keys object as the payload.
            DirectMethodResponse(0, it)
        } ?: directMethodError()
    }

    fun initRolloutCallback(context: Context, continuation: Continuation<RWCExplorerRolloutKeys?>) {
        // An earlier receiver is dropped, so the broadcast resumes the continuation passed here.
        removeRolloutCallback(context)
        rolloutServiceCallback = createRolloutCallback(continuation)
        // With no handler given, onReceive runs on the process's main thread; the permission
        // limits delivery to senders that hold it.
        context.registerReceiver(
            rolloutServiceCallback,
            IntentFilter(DEVICE_AGENT_ROLLOUT_ACTION),
            DEVICE_AGENT_ROLLOUT_PERMISSION,
            null
        )
    }

    fun removeRolloutCallback(context: Context) {
        rolloutServiceCallback?.let {
            // The field is cleared before unregistering, so it is null even when unregister throws
            // for a receiver that is no longer registered.
            rolloutServiceCallback = null
            runCatching {
                context.unregisterReceiver(it)
            }.onFailure {
                Log.d(TAG, "Unable to unregister non-registered Rollout receiver")
            }.onSuccess {
                Log.d(TAG, "Rollout Receiver Unregistered")
            }
        }
    }

    fun initRolloutService(context: Context) {
        Log.d(TAG, "Initializing Rollout Service")
        rolloutServiceState(true, context)
    }

    fun Map<String, Any>.convertToDataObject(): RWCExplorerRolloutKeys? {
        // Each value is cast to String, and a non-String value throws. Empty strings are dropped,
        // so all three keys must be non-empty; for example, rcid "5", guid "" and rok "k" leaves
        // two entries and returns null.
        return this.filter { (it.value as String).isNotEmpty() }.let { rolloutKeys ->
            if (rolloutKeys.size == 3) {
                val keys = rolloutKeys[TEAM_VIEWER_ROLLOUT_KEY] as String
                val guid = rolloutKeys[TEAM_VIEWER_GUID] as String
                val rcId = rolloutKeys[TEAM_VIEWER_RCID] as String
                RWCExplorerRolloutKeys(keys, guid, rcId)
            } else null
        }
    }

    // The rollout service sends the keys ordered as rcid, guid, rollout key
    fun Array<String>.mapRolloutKeys(): Map<String, Any> {
        // Index 0 goes to rcid, 1 to guid and 2 to rok, and elements beyond index 2 are ignored.
        // For example, ["r","g","k"] maps to rok=k, guid=g, rcid=r.
        return mutableMapOf<String, Any>().also {
            it[TEAM_VIEWER_ROLLOUT_KEY] = this[2]
            it[TEAM_VIEWER_GUID] = this[1]
            it[TEAM_VIEWER_RCID] = this[0]
        }
    }

    fun rolloutIntent(shouldRunService: Boolean): Intent {
        // This is an explicit intent to the service class inside the rollout package. The run flag
        // goes under the same extra key that the reply uses for its string array.
        return Intent()
            .setClassName(
                TEAM_VIEWER_ROLLOUT_PACKAGE,
                "$TEAM_VIEWER_ROLLOUT_PACKAGE.CloudExplorerRolloutService"
            )
            .putExtra(
                TEAM_VIEWER_ROLLOUT_CALLER,
                "com.dorritix.deviceagent"
            )
            .putExtra(
                TEAM_VIEWER_ROLLOUT_INFO,
                shouldRunService
            )
    }

    /**
     * Both starting (true) and stopping (false) go through startForegroundService, so the service
     * reads the flag rather than being stopped directly.
     */
    fun rolloutServiceState(shouldRunService: Boolean, context: Context) {
        Log.d(TAG, "Rollout Service Started = $shouldRunService")
        context.startForegroundService(rolloutIntent(shouldRunService))
    }

    fun isRolloutServiceInstalled(context: Context): Boolean {
        // The device model decides which add-on package is required.
        val guid = if (Build.MODEL == ARCHER) {
            TEAM_VIEWER_ADDON_ARCHER
        } else {
            TEAM_VIEWER_ADDON_HMT
        }
        return runCatching {
            // getPackageInfo throws when a package is absent, so the first missing package ends
            // the check through runCatching.
            context.packageManager.getPackageInfo(TEAM_VIEWER_ROLLOUT_PACKAGE, 0) != null &&
                    context.packageManager.getPackageInfo(TEAM_VIEWER_HOST_PACKAGE, 0) != null &&
                    context.packageManager.getPackageInfo(guid, 0) != null
        }.onSuccess {
            Log.d(TAG, "CloudExplorer Apps Installed = $it")
        }.getOrNull() ?: false.also {
            Log.d(
                TAG,
                "CloudExplorer Apps not installed, service not launched"
            )
        }
    }

    companion object {
        private const val DEVICE_AGENT_ROLLOUT_PERMISSION = "com.dorritix.deviceagent.WRITE_ROLLOUT"
        private const val DEVICE_AGENT_ROLLOUT_ACTION = "com.dorritix.deviceagent.ROLLOUT"
        private const val TEAM_VIEWER_ROLLOUT_PACKAGE = "com.dorritix.teamviewer"
        private const val TEAM_VIEWER_HOST_PACKAGE = "com.teamviewer.host.market"
        private const val TEAM_VIEWER_ADDON_HMT = "com.teamviewer.quicksupport.addon.dorritix"
        private const val TEAM_VIEWER_ADDON_ARCHER = "com.teamviewer.quicksupport.addon.dorritix_n_500"
        private const val TEAM_VIEWER_ROLLOUT_KEY = "rok"
        private const val TEAM_VIEWER_ROLLOUT_INFO = "rolloutInfo"
        private const val TEAM_VIEWER_ROLLOUT_CALLER = "calling_info"
        private const val TEAM_VIEWER_GUID = "guid"
        private const val TEAM_VIEWER_RCID = "rcid"
        private const val ARCHER = "T21G"
        private const val TAG = "CloudExplorerController"
        /**
         * 20 seconds, held as 20000 milliseconds for withTimeoutOrNull.
         */
        private val ROLLOUT_TIMEOUT = TimeUnit.SECONDS.toMillis(20)
    }
}
