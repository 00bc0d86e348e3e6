/*
 * Wraps one uninstall request as a suspend function: invoking it uninstalls the package via
 * AppUtils and passes the result and package name to the controller's uninstallStatus, whose
 * response is returned.
 */
package com.dorritix.deviceagent

import android.content.Context
import com.microsoft.azure.sdk.iot.device.twin.DirectMethodResponse
import com.dorritix.deviceagent.model.cloud.AppUninstallRequest
import com.dorritix.deviceagent.utils.application.AppUtils
import kotlinx.coroutines.CoroutineScope

internal class AppControllerUninstallApplicationResultClosure(
    private val controller: AppController,
    private val context: Context,
    private val request: AppUninstallRequest
) : suspend (CoroutineScope) -> DirectMethodResponse {

    /**
     * The scope argument goes unused here.
     */
    override suspend fun invoke(scope: CoroutineScope): DirectMethodResponse {
        val result = AppUtils.uninstallApp(context, request)
        return controller.uninstallStatus(result, request.packageName)
    }
}
