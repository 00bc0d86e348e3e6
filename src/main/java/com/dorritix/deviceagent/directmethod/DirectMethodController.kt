package com.dorritix.deviceagent.directmethod

import android.content.Context
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.microsoft.azure.sdk.iot.device.twin.DirectMethodResponse
import com.microsoft.azure.sdk.iot.device.twin.MethodCallback
import com.dorritix.deviceagent.ConnectionService.Companion.METHOD_FAILED_NOT_FOUND
import com.dorritix.deviceagent.model.cloud.DirectMethodInfo
import com.dorritix.deviceagent.model.headset.ClientModule
import java.util.HashMap
import org.json.JSONObject

object DirectMethodController {

    private const val TAG = "DirectMethodCallback"

    /**
     * Returns a factory: each call with a controllers map builds a MethodCallback bound to this
     * module, and that map is passed on to the Foresight and System handlers.
     */
    fun getCreateMethodCallback(clientModule: ClientModule): (HashMap<String, Any>) -> MethodCallback {
        return {controllers ->
            Log.d(TAG, "${clientModule.name} Direct Method callback created")
            // The SDK's context argument is cast to Context without a check, so a non-Context
            // value throws ClassCastException before any routing.
            MethodCallback { methodName, methodData, context ->

                val directMethodInfo = DirectMethodInfo(methodName, methodData, context as Context)

                Log.i(TAG, "Invoke ${clientModule.name} Module Direct Method for $methodName")

                // Module names are matched exactly: "Companion", "Foresight", "System". Any other
                // name falls through to null.
                val response = when (clientModule.name) {
                    "Companion" -> {
                        CompanionDirectMethod.handleMethod(directMethodInfo)
                    }
                    "Foresight" -> {
                        ForesightDirectMethod.handleMethod(directMethodInfo, controllers)
                    }
                    "System" -> {
                        SystemDirectMethod.handleMethod(directMethodInfo, controllers)
                    }
                    else -> null
                }
                // Only an unmatched module name reaches here, since all three handlers always
                // return a non-null response.
                response ?: methodFailedResponse(clientModule.name)
            }
        }
    }

    @VisibleForTesting
    internal fun methodFailedResponse(failedModule: String): DirectMethodResponse {
        val errorMessage = "Unable to Match Module name = $failedModule"
        // Built with JSONObject so the module name is escaped, unlike the hand-built error strings
        // in the handlers.
        val json = JSONObject()
        json.put("error", errorMessage)
        val jsonString = json.toString()

        Log.w(TAG, "Direct Method Error: $errorMessage")
        return DirectMethodResponse(
            METHOD_FAILED_NOT_FOUND,
            jsonString
        )
    }
}
