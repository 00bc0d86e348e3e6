package com.dorritix.deviceagent.companion

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Log

import com.microsoft.azure.sdk.iot.device.twin.DirectMethodPayload
import com.microsoft.azure.sdk.iot.device.twin.DirectMethodResponse
import com.dorritix.deviceagent.model.cloud.DirectMethodInfo
import com.dorritix.logging.Logging

import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

import org.json.JSONObject

/**
 * Direct Method handler to enable or disable flashlight state.
 */
object CompanionFlashlight: DirectMethod {
    const val COMPANION_AGENT_ACTION = "Companion Agent"
    const val ENABLED_KEY =  "enabled"
    const val DISABLED_KEY = "disabled"
    private const val FLASHLIGHT_KEY = "flashlight"
    private const val TAG = "CompanionFlashlight"

    private val cameraManager: (Context) -> CameraManager = { context ->
        context.applicationContext.getSystemService(CameraManager::class.java)
    }

    /**
     * Selects the first camera whose characteristics report a flash unit; null when none does,
     * which later yields status 2.
     */
    private val cameraIdentifier: (CameraManager) -> String? = { cameraManager ->
        cameraManager.cameraIdList.find { cameraId ->
            cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        }
    }

    /**
     * Toggle the flashlight state of the device using the first camera that has a flash unit.
     * This method will only ever reply with one state even if multiple flashlight IDs appear
     * on the device.
     */
    override fun invokeDirectMethod(
        directMethodInfo: DirectMethodInfo
    ): DirectMethodResponse {
        // Blocks the caller until the toggle finishes, because the response must carry its result.
        return runBlocking {
            async {
                directMethodInfo.toggleFlashlight()
            }.await()
        }.response()
    }

    /**
     * Create a response message from the result of the flashlight toggle.
     * @return a [DirectMethodResponse] with the result of the flashlight toggle.
     */
    fun Pair<Int, String?>.response(): DirectMethodResponse {
        // Status 0 is success and 2 a toggle failure; any other value reports a parse error,
        // though toggleFlashlight only ever returns 0 or 2.
        val response = when(this.first) {
            0 -> """{"success":"Flashlight state updated: ${this.second}"}"""
            2 -> """{"error":"Unable to toggle flashlight state"}"""
            else -> """{"error":"Unable to parse Direct Method Info"}"""
        }
        return DirectMethodResponse(this.first, response)
    }

    /**
     * Parse the JSON payload from the direct method call to get the flashlight state.
     * @return a Boolean with the state of the flashlight as true as enabled or null if unable to
     * parse.
     */
    fun DirectMethodPayload.parseFlashlightState(): Boolean? {
        // A missing "flashlight" key or a non-boolean value throws inside JSONObject; the failure
        // is logged and mapped to null.
        return runCatching {
            this.payloadAsJsonString?.let { json ->
                JSONObject(json).getBoolean(FLASHLIGHT_KEY)
            }
        }.onFailure {
            Log.d(TAG, "Unable to parse Flashlight State from JSON", it)
        }.getOrNull()
    }


    /**
     * Given a direct method payload, picks the first camera with a flash unit to setTorchMode to
     * enabled/disabled based on reported payload.
     * @return a Pair of the direct method status and whether the flashlight was enabled or disabled.
     */
    fun DirectMethodInfo.toggleFlashlight(): Pair<Int, String?> {
        return runCatching {
            val cameraManager = cameraManager(context)
            val cameraId = cameraIdentifier(cameraManager)
            // Any null along the chain, whether the payload is unparseable, lacks the key or no
            // flash camera exists, ends as Pair(2, null) rather than a separate code.
            data.parseFlashlightState()?.let { enabled ->
                cameraId?.let {
                    Logging.i(COMPANION_AGENT_ACTION, mapOf(FLASHLIGHT_KEY to if (enabled) ENABLED_KEY else DISABLED_KEY))
                    // setTorchMode can throw, for example when the camera is in use; runCatching
                    // turns that into the status 2 response too.
                    cameraManager.setTorchMode(cameraId, enabled)
                    Pair(0, if (enabled) ENABLED_KEY else DISABLED_KEY)
                }
            }
        }.onFailure {
            Log.d(TAG, "Failed to change flashlight state", it)
        }.getOrNull() ?: run {
            Pair(2, null)
        }
    }
}
