package com.dorritix.deviceagent.directmethod

import com.microsoft.azure.sdk.iot.device.twin.DirectMethodResponse
import com.dorritix.deviceagent.AppController
import com.dorritix.deviceagent.ConnectionService.Companion.METHOD_FAILED_NOT_FOUND
import com.dorritix.deviceagent.model.cloud.DirectMethodInfo
import com.dorritix.deviceagent.utils.ControllerUtils
import java.util.HashMap

object ForesightDirectMethod {

    private const val APP_UNINSTALL_METHOD = "app_uninstall"

    fun handleMethod(directMethodInfo: DirectMethodInfo, controllers: HashMap<String, Any>): DirectMethodResponse {

        // Only "app_uninstall" is handled; a missing AppController in the map also ends in the
        // status 3 error below.
        return if(directMethodInfo.name == APP_UNINSTALL_METHOD) {
            val appController = with(ControllerUtils) { controllers.findByType<AppController>() }
            appController?.uninstallApplication(directMethodInfo.context, directMethodInfo.name, directMethodInfo.data)
        } else {
            null
        } ?: run {
            // Reached both for an unknown method and for an absent controller, so the error text
            // cannot tell the two apart.
            DirectMethodResponse(
                METHOD_FAILED_NOT_FOUND,
                "{\"error\":\"Unable to identify method ${directMethodInfo.name}\"}"
            )
        }
    }
}
