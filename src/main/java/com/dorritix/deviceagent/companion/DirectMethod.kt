/*
 * Contract for handling one cloud direct method; as a fun interface, a lambda can implement it.
 */
package com.dorritix.deviceagent.companion

import com.microsoft.azure.sdk.iot.device.twin.DirectMethodResponse
import com.dorritix.deviceagent.model.cloud.DirectMethodInfo

fun interface DirectMethod {
    fun invokeDirectMethod(
        directMethodInfo: DirectMethodInfo
    ): DirectMethodResponse
}
