/*
 * Turns an install direct-method payload into a DirectAppInstallData that holds a weak context
 * reference and a list of per-app requests. Parsing happens in two stages. First,
 * parseInstallJsonString extracts the AppInstallRequest array, or marks the data with a failure
 * reason. Then buildInstallRequests reads each array element, but only if no reason is set yet.
 * Each stage records its outcome in a reason string, which later code checks for the word SUCCESS.
 */
package com.dorritix.deviceagent.utils.application

import android.util.Log
import com.dorritix.deviceagent.model.cloud.DirectMethodInfo
import com.dorritix.deviceagent.model.headset.AppInstallRequest
import com.dorritix.deviceagent.model.headset.DirectAppInstallData
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

object RequestParsingUtils {
    private const val TAG = "AppInstallRequestUtils"
    private const val APP_INSTALL_NAME = "App"
    private const val APP_INSTALL_URL = "DownloadUrl"
    private const val APP_INSTALL_PACKAGE = "PackageName"

    @Throws(JSONException::class)
    fun parseInstallRequests(directMethodInfo: DirectMethodInfo): DirectAppInstallData {
        val data = parseInstallJsonString(directMethodInfo)
        return buildInstallRequests(data)
    }

    fun parseInstallJsonString(directMethodInfo: DirectMethodInfo): DirectAppInstallData {
        // A missing payload, malformed JSON or an absent AppInstallRequest key all end as a null
        // array. Parse exceptions are caught and logged here rather than thrown.
        val appJSONArray = kotlin.runCatching {
            directMethodInfo.data.payloadAsJsonString
                ?.let { JSONObject(it) }
                ?.let { json -> if (json.has("AppInstallRequest"))
                        json.getJSONArray("AppInstallRequest")
                    else null
                }
        }.onFailure {
            Log.d(TAG, "parseInstallJsonString(): App JSON Parsed = FAILED", it)
        }.onSuccess {
            Log.d(TAG, "parseInstallJsonString(): App JSON Parsed = SUCCESS")
        }.getOrNull()

        return appJSONArray?.let {
            DirectAppInstallData(
                context = WeakReference(directMethodInfo.context),
                appJSONArray = it,
            )
        } ?: run {
            // The failure result carries no context, and its reason stops buildInstallRequests
            // from reading any elements.
            DirectAppInstallData(
                reason = "App JSON Parsed = FAILED",
            )
        }
    }

    @Throws(JSONException::class)
    fun buildInstallRequests(data: DirectAppInstallData): DirectAppInstallData {
        val appList = mutableListOf<AppInstallRequest>()

        if (data.reason.isNullOrEmpty()) {
            data.appJSONArray?.let {
                for (i in 0 until it.length()) {
                    // getJSONObject throws JSONException for an element that is not an object, and
                    // that exception escapes both this method and parseInstallRequests.
                    val appInstallJson = it.getJSONObject(i)
                    appInstallJson?.let { appJson ->
                        parseAppInstallRequestJson(appJson)
                            .takeIf { request -> request.reason == "App JSON Parsed = SUCCESS" }
                            ?.let {
                                appList.add(it)
                            }
                    }
                }
            }

            data.reason = if (appList.isNotEmpty()) "App Install Request JSON Parsed = SUCCESS"
            else "App Install Request JSON Parsed = FAILED"
            data.appList = appList
        }

        return data
    }

    fun parseAppInstallRequestJson(json: JSONObject): AppInstallRequest {
        return runCatching {
            AppInstallRequest(
                name = json.getString(APP_INSTALL_NAME).takeIf { it.isNotEmpty() },
                url = json.getString(APP_INSTALL_URL).takeIf { it.isNotEmpty() },
                packageName = json.getString(APP_INSTALL_PACKAGE).takeIf { it.isNotEmpty() },
                reason = "App JSON Parsed = SUCCESS"
            )
        }.onFailure {
            Log.w(TAG, "parseAppInstallRequestJson(): App Install Request JSON Parsed = FAILED")
        }.onSuccess {
            Log.d(TAG, "parseAppInstallRequestJson(): App Install Request JSON Parsed = SUCCESS")
        }.getOrNull() ?: AppInstallRequest(reason = "App JSON Parsed = FAILED")
    }
}
