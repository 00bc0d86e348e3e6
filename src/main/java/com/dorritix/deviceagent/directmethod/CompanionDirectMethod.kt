package com.dorritix.deviceagent.directmethod

import com.microsoft.azure.sdk.iot.device.twin.DirectMethodResponse
import com.dorritix.deviceagent.companion.CompanionAppLaunch
import com.dorritix.deviceagent.companion.CompanionBrightness
import com.dorritix.deviceagent.companion.CompanionFlashlight
import com.dorritix.deviceagent.companion.CompanionInjectCommand
import com.dorritix.deviceagent.companion.CompanionLanguage
import com.dorritix.deviceagent.companion.CompanionTheme
import com.dorritix.deviceagent.companion.CompanionVolume
import com.dorritix.deviceagent.ConnectionService.Companion.METHOD_FAILED_NOT_FOUND
import com.dorritix.deviceagent.model.cloud.DirectMethodInfo

/**
 * Routes one direct method call for the Companion module to the handler named by the method name;
 * every path returns a response, so callers never get null.
 */
object CompanionDirectMethod {

    private const val TAG = "CompanionDirectMethod"

    const val INJECT_COMMAND = "inject_command"
    const val CHANGE_LOCALE = "change_locale"
    const val CHANGE_VOLUME = "change_volume"
    const val CHANGE_THEME = "change_theme"
    private const val LAUNCH_APP = "launch_app"
    private const val FLASHLIGHT = "flashlight"
    const val CHANGE_BRIGHTNESS = "change_brightness"

    /**
     * Method names are matched exactly and case-sensitively; an unknown name yields status 3 with
     * a JSON error body instead of throwing.
     */
    fun handleMethod(directMethodInfo: DirectMethodInfo): DirectMethodResponse {
        return when (directMethodInfo.name) {
            FLASHLIGHT -> CompanionFlashlight.invokeDirectMethod(directMethodInfo)
            CHANGE_LOCALE -> CompanionLanguage.invokeDirectMethod(directMethodInfo)
            CHANGE_VOLUME -> CompanionVolume.invokeDirectMethod(directMethodInfo)
            CHANGE_THEME -> CompanionTheme.invokeDirectMethod(directMethodInfo)
            LAUNCH_APP -> CompanionAppLaunch.invokeDirectMethod(directMethodInfo)
            CHANGE_BRIGHTNESS -> CompanionBrightness.invokeDirectMethod(directMethodInfo)
            INJECT_COMMAND -> CompanionInjectCommand.invokeDirectMethod(directMethodInfo)
            else -> {
                // The method name is spliced into the JSON text unescaped, so a name holding a
                // quote or backslash gives a body that is not valid JSON.
                DirectMethodResponse(
                    METHOD_FAILED_NOT_FOUND,
                    "{\"error\":\"Unable to identify method ${directMethodInfo.name}\"}"
                )
            }
        }
    }
}
