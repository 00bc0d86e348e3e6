package com.dorritix.deviceagent.companion

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.microsoft.azure.sdk.iot.device.twin.DirectMethodResponse
import com.dorritix.deviceagent.ConnectionService
import com.dorritix.deviceagent.model.cloud.DirectMethodInfo
import com.dorritix.deviceagent.model.headset.CompanionData
import com.dorritix.deviceagent.utils.companion.CompanionDataUtils
import com.dorritix.logging.Logging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * An object that takes a json string of the dark mode preference
 * in a true or false value.
 *
 * It will then set the Android version of the system theme, and
 * apply a file path in a settings table that is used for the
 * AOSP (ARM) version of the device
 *
 *
 * Sample Invocation:
 *
 * {
 *   "dark_mode": true
 * }
 */
object CompanionTheme : DirectMethod {
    private const val TAG = "CompanionTheme"
    private const val DARK_MODE = "dark_mode"

    const val THEME_FILE = "core.dorritix.control_panel.current_theme_file"
    private const val RW_INTENT_UPDATE_THEME = "com.dorritix.styles.theme.request"
    const val THEME_FILE_DARK = "/etc/wearhf/branding/rw/dark_theme.json"
    const val THEME_FILE_LIGHT = "/etc/wearhf/branding/rw/light_theme.json"
    const val CHANGE_THEME = "change_theme"

    /**
     * Takes a json string of the dark mode preference in a true or false value
     * returns a direct method response
     */
    override fun invokeDirectMethod(directMethodInfo: DirectMethodInfo): DirectMethodResponse {
        return directMethodInfo.parsePayload()
            .applyTheme()
            .generateResponseMessage()
            .generateLogMessage()
            .logResponse()
            .response()
    }

    /**
     * Sets the themes for both Android and AOSP and returns the companion data object
     */
    fun CompanionData.applyTheme(): CompanionData {
        // An unparsable payload (status 3) leaves the theme as it is; a parsed one is applied even
        // when parseStatus found it already set (status 1).
        val context = this.deviceData.context
        val darkMode = this.payload ?: return this
        val result = runCatching {
            // A non-"true" payload becomes false here, selecting light mode.
            val (uiMode, themeFile) = darkMode.toBoolean().generateAndroidRwThemedPair()
            context.getSystemService(UiModeManager::class.java).setNightMode(uiMode)
            transmitRWThemeClassic(context, themeFile)
        }
        // Any exception while setting night mode or launching the broadcast downgrades the status
        // to 1, overwriting the status from parseStatus.
        if (result.exceptionOrNull() != null) {
            this.status = 1
        }
        return this
    }

    /** Creates the theme file name, and Android night mode int
     * returns a pair of values in the form of an int and string
     */
    fun Boolean.generateAndroidRwThemedPair(): Pair<Int, String> {
        var uiMode: Int
        var themeFile: String
        if (this) {
            uiMode = UiModeManager.MODE_NIGHT_YES
            themeFile = THEME_FILE_DARK
        } else {
            uiMode = UiModeManager.MODE_NIGHT_NO
            themeFile = THEME_FILE_LIGHT
        }
        return Pair(uiMode, themeFile)
    }

    /**
     * Takes a DirectMethodInfo and returns a CompanionData object with a dark mode payload
     */
    fun DirectMethodInfo.parsePayload(): CompanionData {
        val result = runCatching {
            val dataString = CompanionDataUtils.parseDataString(this)
            var darkMode: Boolean? = null
            if (dataString != null) {
                darkMode = JSONObject(dataString).getBoolean(DARK_MODE)
            }
            darkMode
        }
        // A parse failure and a missing data string both leave the payload null, which parseStatus
        // then maps to status 3.
        val payload = result.getOrNull()
        val data = CompanionData(this, payload?.toString())
        data.parseStatus()
        return data
    }

    /**
     * Sets the status depending on the validity of the payload string
     */
    fun CompanionData.parseStatus() {
        this.status = when {
            this.payload.isNullOrBlank() -> 3
            // Status 1 when the requested mode already matches the stored theme file; a payload of
            // "true" while the dark file is stored counts as already set.
            this.payload.toString().toBoolean() == currentTheme(this.deviceData.context) -> 1
            else -> 0
        }
    }

    /**
     * Generates an appropriate log message and returns a companion data object
     */
    fun CompanionData.generateLogMessage(): CompanionData {
        // Indexes MethodStatus by the numeric status, so every status assigned here (0, 1, 3) must
        // be a valid ordinal of that enum.
        val status = ConnectionService.Companion.MethodStatus.values()[this.status]
        this.logMapping = mapOf(
            CHANGE_THEME to "${status.value}:$DARK_MODE".appendStatusMessage(
                status,
                this.payload
            )
        )
        return this
    }

    /**
     * Appends a message onto a main message based upon the provided status
     */
    fun String.appendStatusMessage(
        status: ConnectionService.Companion.MethodStatus,
        payload: String?
    ): String {
        // Only ordinal 0 appends "=payload"; other statuses say either "already <payload>" or that
        // parsing failed, depending on whether a payload exists.
        return when (status.ordinal) {
            0 -> "$this=$payload"
            else -> {
                if (payload != null) {
                    "$this is already $payload"
                } else {
                    "$this, unable to parse dark mode"
                }
            }
        }
    }

    /**
     * Generates an appropriate Json response message into the companion data object
     */
    fun CompanionData.generateResponseMessage(): CompanionData {
        // A null payload is written as a bare null in the JSON. Example:
        // {"<status>":{"dark_mode":true,"previous":false}}. Because "previous" is read after
        // applyTheme has only launched the write, it can show either the old or the new theme.
        this.response =
            """{"${ConnectionService.Companion.MethodStatus.values()[this.status].value}":{"$DARK_MODE":${this.payload},"previous":${currentTheme(
                this.deviceData.context
            )}}}"""
        return this
    }

    /**
     * Retrieves the log message and logs it
     */
    fun CompanionData.logResponse(): CompanionData {
        if (this.status == 0) {
            this.logMapping?.let { Logging.i("Companion Agent", it) }
        } else {
            this.logMapping?.let { Logging.e("Companion Agent", it) }
        }
        return this
    }

    /**
     * Returns a direct method response object that contains a status and a payload
     */
    fun CompanionData.response(): DirectMethodResponse {
        return DirectMethodResponse(this.status, this.response)
    }

    /**
     * Compares the Android style theme to determine if its light or dark mode
     * returns a boolean value
     */
    private fun currentTheme(context: Context): Boolean {
        // Dark only when the stored path equals THEME_FILE_DARK; an unset value counts as light.
        return Settings.System.getString(context.contentResolver, THEME_FILE) == THEME_FILE_DARK
    }

    /**
     * Stores the provided theme file path in the system settings and broadcasts a theme update
     */
    private fun transmitRWThemeClassic(context: Context, themeFileName: String) {
        // The settings write and broadcast run asynchronously on the main thread, so exceptions
        // thrown there do not reach applyTheme's runCatching.
        CoroutineScope(Dispatchers.Main).launch {
            Settings.System.putString(
                context.contentResolver,
                THEME_FILE,
                themeFileName
            )
            // The broadcast is sent only after THEME_FILE is written, so receivers that read the
            // setting see the new path.
            val updateTheme = Intent(RW_INTENT_UPDATE_THEME)
            context.sendBroadcast(updateTheme)
        }
    }
}
