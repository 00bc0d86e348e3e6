package com.dorritix.deviceagent.directmethod

import com.microsoft.azure.sdk.iot.device.twin.DirectMethodResponse
import com.dorritix.deviceagent.CloudExplorerController
import com.dorritix.deviceagent.ConnectionService.Companion.METHOD_FAILED_MISSING
import com.dorritix.deviceagent.ConnectionService.Companion.METHOD_FAILED_NOT_FOUND
import com.dorritix.deviceagent.SystemAppController
import com.dorritix.deviceagent.model.cloud.DirectMethodInfo
import com.dorritix.deviceagent.utils.ControllerUtils
import java.util.HashMap

object SystemDirectMethod {

    private const val ROLLOUT_SERVICE = "request_teamviewer_keys"
    private const val DIRECT_APP_INSTALL = "direct_app_install"

    fun handleMethod(directMethodInfo: DirectMethodInfo, controllers: HashMap<String, Any>): DirectMethodResponse {

        return when (directMethodInfo.name) {
            // A missing CloudExplorerController gives null here and so falls to the generic
            // "Unable to identify" status 3 response.
            ROLLOUT_SERVICE -> {
                val cloudExplorerController = with(ControllerUtils) { controllers.findByType<CloudExplorerController>() }
                cloudExplorerController?.invokeDirectMethod(directMethodInfo)
            }
            // A missing SystemAppController gets its own status 2 plain-text reply rather than the
            // status 3 JSON error.
            DIRECT_APP_INSTALL -> {
                (controllers.values.find { it is SystemAppController } as? SystemAppController)?.invokeDirectMethod(directMethodInfo)
                    ?: DirectMethodResponse(
                        METHOD_FAILED_MISSING,
                        "$DIRECT_APP_INSTALL failed: Missing Method"
                    )
            }
            else -> null
        } ?: run {
            // Reached for unknown method names, and for the rollout method when its controller is
            // absent.
            DirectMethodResponse(
                METHOD_FAILED_NOT_FOUND,
                "{\"error\":\"Unable to identify method ${directMethodInfo.name}\"}"
            )
        }
    }
}
