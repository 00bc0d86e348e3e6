/*
 * Runs the app install requests for a direct method call as a child coroutine of the caller's
 * scope.
 */
package com.dorritix.deviceagent

import com.microsoft.azure.sdk.iot.device.twin.DirectMethodResponse
import com.dorritix.deviceagent.model.cloud.DirectMethodInfo
import com.dorritix.deviceagent.utils.application.InstallRequestUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun CoroutineScope.installAndAwait(directMethodInfo: DirectMethodInfo): DirectMethodResponse {
    val installResult = async {
        InstallRequestUtils.runAppInstallRequests(directMethodInfo)
    }

    // Suspends until the install requests finish; any exception they throw is rethrown here.
    return installResult.await()
}
