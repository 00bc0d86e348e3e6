package com.dorritix.deviceagent.utils.companion

import com.microsoft.azure.sdk.iot.device.twin.DirectMethodPayload
import com.dorritix.deviceagent.model.cloud.DirectMethodInfo

object CompanionDataUtils {
  fun parseDataString(directMethodInfo: DirectMethodInfo): String? {
    val payload = directMethodInfo.data
    // Any data that is not a direct method payload yields null rather than a string.
    return if (payload is DirectMethodPayload) payload.payloadAsJsonString else null
  }
}
