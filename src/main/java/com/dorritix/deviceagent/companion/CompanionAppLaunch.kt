/*
 * Handles a cloud direct method that opens another installed app. The package name comes from the
 * method's JSON payload, the package manager supplies that package's launch intent, and the app is
 * started on the main dispatcher. The reply depends only on whether a matching intent was found;
 * parse and lookup failures become null and yield the error reply.
 */
package com.dorritix.deviceagent.companion

import android.content.Context
import android.content.Intent
import android.util.Log

import com.microsoft.azure.sdk.iot.device.twin.DirectMethodResponse
import com.dorritix.deviceagent.model.cloud.DirectMethodInfo
import com.dorritix.deviceagent.utils.companion.CompanionDataUtils
import com.dorritix.logging.Logging

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

object CompanionAppLaunch : DirectMethod {
    private const val TAG = "CompanionAppLaunch"
    private const val LAUNCH_APP_KEY = "launch_app"
    private const val PACKAGE_NAME = "packageName"

    /**
     * Returns status 0 for a non-empty name and status 1 otherwise, so passing null is how callers
     * report failure.
     */
    val response = { packageName: String? ->
        if (packageName.isNullOrEmpty())
            DirectMethodResponse(1, """{"error":"Unable to launch application"}""")
        else
            DirectMethodResponse(0, """{"success":"Launching $packageName"}""")
    }

    override fun invokeDirectMethod(directMethodInfo: DirectMethodInfo) =
        directMethodInfo.launchPackage()


    /**
     * The start is posted to a new main-thread coroutine, so the reply is built before the app
     * opens and is not affected by what startActivity does.
     */
    fun DirectMethodInfo.launchPackage() =
        parsePackageName().let { packageName ->
            packageName
                ?.launchIntentForPackageName(context)
                ?.also { intent -> CoroutineScope(Dispatchers.Main).launch { context.startActivity(intent) } }
                .let { intent ->
                    // Success is reported only when a launch intent exists for the requested package
                    response(
                        packageName
                            .takeIf { name -> name == intent?.`package` }
                            .also { name ->
                                if (name != null) Logging.i("Companion Agent", mapOf(LAUNCH_APP_KEY to name))
                            })
                }
        }

    /**
     * Null when the payload string is missing, is not JSON, or lacks the field named by
     * PACKAGE_NAME.
     */
    fun DirectMethodInfo.parsePackageName() =
        CompanionDataUtils.parseDataString(this)?.let { json ->
            try {
                JSONObject(json).getString(PACKAGE_NAME)
            } catch (e: Throwable) {
                Log.e(TAG, "Unable to parse package name")
                null
            }
        }

    /**
     * A lookup exception is logged and becomes null, the same result as a package with no launch
     * activity.
     */
    fun String.launchIntentForPackageName(context: Context): Intent? = try {
        context.packageManager.getLaunchIntentForPackage(this)
    } catch (e: Throwable) {
        Log.d(TAG, "Unable to get Launch intent for $this")
        null
    }

}
