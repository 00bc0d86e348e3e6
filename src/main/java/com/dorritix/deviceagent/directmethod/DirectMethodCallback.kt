/*
 * Routes IoT Hub direct method calls to the handler for one client module. The extension property
 * gives a factory: it takes a map of module controllers and returns a MethodCallback that keeps
 * that map. When a call arrives, the callback wraps the method name, payload and context in a
 * DirectMethodInfo. It then picks a handler by the module's name and passes along the controller
 * map. A null result becomes a JSON error response with the not-found status.
 */
package com.dorritix.deviceagent.directmethod

import android.content.Context
import android.util.Log
import com.microsoft.azure.sdk.iot.device.twin.DirectMethodPayload
import com.microsoft.azure.sdk.iot.device.twin.DirectMethodResponse
import com.microsoft.azure.sdk.iot.device.twin.MethodCallback
import com.dorritix.deviceagent.ConnectionService.Companion.METHOD_FAILED_NOT_FOUND
import com.dorritix.deviceagent.model.cloud.DirectMethodInfo
import com.dorritix.deviceagent.model.headset.ClientModule
import org.json.JSONObject

object DirectMethodCallback {
    private const val TAG: String = "DirectMethodCallback"

    // Builds a factory that turns the module's controllers into a direct method callback
    val ClientModule.createMethodCallback: (HashMap<String, Any>) -> MethodCallback
        get() {
            // Captured once, so each callback this factory builds reports and dispatches on this
            // module's name.
            val module = this

            val directMethodCallback: (HashMap<String, Any>) -> MethodCallback =
                { moduleControllerMap: HashMap<String, Any> ->

                    Log.d(TAG, "${module.name} Direct Method callback created")

                    MethodCallback { methodName: String?, directMethodPayload: DirectMethodPayload?, context: Any? ->

                        val directMethodInfo = DirectMethodInfo(methodName!!, directMethodPayload!!, context as Context)

                        Log.i(
                            TAG,
                            "Invoke ${module.name} Module Direct Method for $methodName"
                        )
                        // Matching is on the exact, case-sensitive module name, and both handlers
                        // get the same controller map that was given to the factory.
                        val result = when (module.name) {
                            "System" -> {
                                SystemDirectMethod.handleMethod(
                                    directMethodInfo,
                                    moduleControllerMap
                                )
                            }

                            "Foresight" -> {
                                ForesightDirectMethod.handleMethod(
                                    directMethodInfo,
                                    moduleControllerMap
                                )
                            }

                            else -> {
                                null
                            }
                        }
                        // A null from either handler ends up here, just like an unknown module
                        // name.
                        result ?: methodFailedResponse(module.name)
                    }
                }

            return directMethodCallback
        }


    /**
     * The body is a JSON object with one "error" key, e.g. {"error":"Unable to Match Module name =
     * Audio"} for a module named Audio.
     */
    private fun methodFailedResponse(failedModule: String): DirectMethodResponse {
        val returnMessage: String = "Unable to Match Module name = $failedModule"
        val errMessage = JSONObject().apply {
            put("error", returnMessage)
        }.toString()
        Log.w(TAG, "Direct Method Error: $returnMessage")

        return DirectMethodResponse(
            METHOD_FAILED_NOT_FOUND,
            errMessage
        )
    }

}
