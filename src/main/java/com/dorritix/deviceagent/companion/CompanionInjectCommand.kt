package com.dorritix.deviceagent.companion

import android.content.Intent

import com.microsoft.azure.sdk.iot.device.twin.DirectMethodResponse
import com.dorritix.deviceagent.ConnectionService
import com.dorritix.deviceagent.model.cloud.DirectMethodInfo
import com.dorritix.deviceagent.model.headset.CompanionData
import com.dorritix.deviceagent.utils.companion.CompanionDataUtils
import com.dorritix.logging.Logging

import org.json.JSONObject

/**
 * Direct Method implementation that accepts a command string and broadcasts it in an Intent.
 */
object CompanionInjectCommand: DirectMethod {
    private const val EXTRA_COMMAND = "com.dorritix.wearhf.intent.extra.COMMAND"
    private const val INJECT_COMMAND_ACTION = "com.dorritix.wearhf.intent.action.INJECT_COMPANION_COMMAND"
    private const val INJECT_COMMAND_KEY = "command"
    const val TAG = "CompanionInjectCommand"

    /**
     * Invoke a Direct method.
     * @param directMethodInfo containing details about the Direct Method.
     * @return A response to the Direct Method.
     */
    override fun invokeDirectMethod(directMethodInfo: DirectMethodInfo): DirectMethodResponse {
        return directMethodInfo.parsePayload()
            .injectCommand()
            .generateResponses()
            .response()
    }

    /**
     * Parse the JSON payload for the command.
     * @return A CompanionData object with the parsed command.
     */
    fun DirectMethodInfo.parsePayload(): CompanionData {
        // Parse errors, a missing "command" key and blank strings all collapse to null, which
        // every later step treats as failure.
        val command = runCatching {
            CompanionDataUtils.parseDataString(this)?.let { jsonString ->
                JSONObject(jsonString).getString(INJECT_COMMAND_KEY)
            }
        }.getOrNull()?.takeIf { it.isNotBlank() }
        return CompanionData(this, command)
    }

    /**
     * Broadcast the command intent.
     * @return The input data.
     */
    fun CompanionData.injectCommand(): CompanionData {
        Intent(INJECT_COMMAND_ACTION).apply {
            putExtra(EXTRA_COMMAND, payload)
        }.takeIf {
            // The intent is built every time but broadcast only when a non-blank command exists,
            // so an empty payload sends nothing.
            !payload.isNullOrBlank()
        }?.let {
            deviceData.context.sendBroadcast(it)
        }
        return this
    }

    /**
     * Generate the response to the direct method call.
     * @return The input data.
     */
    fun CompanionData.generateResponses(): CompanionData {
        // responseMessage must run first because loggingMessage reads the status it sets.
        this.responseMessage()
        this.loggingMessage()
        return this
    }

    /**
     * Create a response message based on the data within a CompanionData instance.
     */
    fun CompanionData.responseMessage() {
        // The command text is quoted as a JSON string, so quotes in it keep the response valid.
        this.response = payload?.takeIf { it.isNotBlank() }?.let {
            """{"success":${JSONObject.quote("${deviceData.name} executed $payload")}}"""
        } ?: run {
            """{"failed":"${deviceData.name}, unable to parse payload"}"""
        }
        // Status is the enum ordinal; reordering MethodStatus changes the numeric codes returned
        // to the cloud.
        this.status = if (!payload.isNullOrBlank())
            ConnectionService.Companion.MethodStatus.METHOD_SUCCESS.ordinal
        else
            ConnectionService.Companion.MethodStatus.METHOD_FAILED_MISSING.ordinal
    }

    /**
     * Create a logging message for the direct method call.
     */
    fun CompanionData.loggingMessage() {
        // The entry reads like "command_<status>, <command>", falling back to "command missing"
        // when no command was parsed.
        this.logMapping =  mapOf(
            "inject_command" to "command_${ConnectionService.Companion.MethodStatus.valueString(status)}, ${payload?.takeIf { it.isNotBlank() } ?: "command missing"}"
        )
    }

    /**
     * Create a DirectMethodResponse from a CompanionData object.
     * @return a DirectMethodResponse object.
     */
    fun CompanionData.response(): DirectMethodResponse {
        // Logs go out before the response is built; when logMapping is null nothing is logged.
        this.sendLogs()
        return DirectMethodResponse(this.status, this.response)
    }

    /**
     * Send logs for the invoke direct method.
     */
    fun CompanionData.sendLogs() {
        logMapping?.also { logs ->
            if (ConnectionService.Companion.MethodStatus.isSuccess(status)) {
                Logging.i(CompanionFlashlight.COMPANION_AGENT_ACTION, logs)
            } else {
                Logging.e(CompanionFlashlight.COMPANION_AGENT_ACTION, logs)
            }
        }
    }
}
