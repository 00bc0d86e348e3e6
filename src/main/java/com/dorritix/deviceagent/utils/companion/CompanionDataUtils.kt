/*
 * Extracts a direct method call's payload as a JSON string, possibly null.
 */
package com.dorritix.deviceagent.utils.companion

import com.dorritix.deviceagent.model.cloud.DirectMethodInfo

object CompanionDataUtils {
  fun parseDataString(directMethodInfo: DirectMethodInfo): String? {
    return directMethodInfo.data.payloadAsJsonString
  }
}
