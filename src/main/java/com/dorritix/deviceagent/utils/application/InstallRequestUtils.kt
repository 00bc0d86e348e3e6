/*
 * Runs an install direct method: it parses the payload into requests, downloads and installs each
 * APK in turn, and answers with a numeric status plus an InstallStatus array of package-to-reason
 * entries. Each request's reason string is its only state. Download writes it, install overwrites
 * it, and the response entries and the status read it afterwards, so the order download, install,
 * report, status matters.
 */
package com.dorritix.deviceagent.utils.application

import android.content.Context
import android.util.Log
import com.microsoft.azure.sdk.iot.device.twin.DirectMethodResponse
import com.dorritix.deviceagent.model.cloud.DirectMethodInfo
import com.dorritix.deviceagent.model.headset.AppInstallRequest
import com.dorritix.deviceagent.model.headset.DirectAppInstallData
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object InstallRequestUtils {
    private const val TAG = "AppInstallRequestUtils"

    fun runAppInstallRequests(directMethodInfo: DirectMethodInfo): DirectMethodResponse {
        val data = RequestParsingUtils.parseInstallRequests(directMethodInfo)

        val responseJson = JSONArray()
        data.appList?.forEach { request ->
            data.context?.get()?.let {
                installApk(downloadApk(request, it), it)
            } ?: Log.d(TAG, "Reference to context is null")

            generateJsonResponse(request, responseJson)
        }

        data.status = determineStatus(data)

        return DirectMethodResponse (
            data.status,
            JSONObject().put("InstallStatus", responseJson)
        )
    }

    fun determineStatus(data: DirectAppInstallData) = with(data) {
        // Success is judged by the word SUCCESS in each final reason. For example, three requests
        // with two installed gives PARTIAL (2), all three gives OK (0), and none gives FAILED (1).
        val successList = appList?.let { list -> list.filter { it.reason?.contains("SUCCESS") == true } }
        // An empty list installed nothing, so it is not a success.
        val isAllSuccess = !successList.isNullOrEmpty() && successList.size == appList?.size

        when {
            isAllSuccess -> 0 // OK
            successList?.isNotEmpty() == true -> 2 // PARTIAL
            else -> 1 // FAILED
        }
    }

    @Throws(JSONException::class)
    fun generateJsonResponse(request: AppInstallRequest, responseJson: JSONArray) {
        // Requests without a package name get no entry, so the array can be shorter than the
        // request list.
        request.packageName?.let { packageName ->
            JSONObject().put(packageName, request.reason)?.let { entry ->
                responseJson.put(entry)
            }
        }
    }

    fun downloadApk(request: AppInstallRequest, context: Context) : AppInstallRequest {
        // A null url skips the download and leaves apk null, which is then reported as a download
        // failure.
        request.apk = request.url?.let {
            AppUtils.downloadApk(context, it).apply {
                Log.d(TAG, "AppInstall ApkFile Downloaded = ${this != null}")
            }
        }

        request.reason = when (request.apk) {
            null -> "Application Download = FAILED"
            else -> "Application Download = SUCCESS"
        }

        return request
    }

    @Throws(IOException::class)
    fun installApk(request: AppInstallRequest, context: Context) : AppInstallRequest  {
        // When the download failed, apk is null, so the download-failure reason stays as the final
        // result.
        request.apk?.let {
            val (isSuccess, failureReason) = AppUtils.installApk(it, context)
            val appInstallMessage = if (isSuccess)  "Application Install = SUCCESS"
                                    else "Application Install = FAILED: $failureReason"
            request.reason = appInstallMessage
        }

        return request
    }
}
