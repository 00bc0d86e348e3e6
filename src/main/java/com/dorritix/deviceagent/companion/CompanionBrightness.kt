/*
 * Handles a cloud direct method that sets screen brightness on a 0 to 10 scale. The requested
 * level is parsed from the JSON payload and mapped linearly onto 10 to 255 for the system setting.
 * The current setting is mapped back to 0 to 10 for comparison, and the write happens only for an
 * in-range level that differs from it. The outcome is paired with the requested level to build the
 * reply. Every read of the current brightness first switches the brightness mode to manual.
 */
package com.dorritix.deviceagent.companion

import android.content.Context
import android.provider.Settings
import android.util.Log

import com.microsoft.azure.sdk.iot.device.twin.DirectMethodResponse
import com.dorritix.deviceagent.model.cloud.DirectMethodInfo
import com.dorritix.deviceagent.utils.companion.CompanionDataUtils
import com.dorritix.logging.Logging

import kotlin.math.roundToInt

import org.json.JSONObject

object CompanionBrightness : DirectMethod {

    private val BRIGHTNESS_RANGE = 0..10
    private const val BRIGHTNESS_LEVEL = "brightness_level"
    private const val TAG = "CompanionBrightness"

    /**
     * MIN and MAX bound the level callers send, and SYS_MIN and SYS_MAX bound the setting value it
     * maps to.
     */
    enum class ScreenBrightness(val value: Float) {
        MIN(0f),
        MAX(10f),
        SYS_MIN(10f),
        SYS_MAX(255f)
    }

    override fun invokeDirectMethod(directMethodInfo: DirectMethodInfo) =
        directMethodInfo
            .parseBrightnessJson()
            .changeBrightness(directMethodInfo.context)
            .response(directMethodInfo)

    /**
     * Linear rescale rounded to the nearest Int, with -1 for null. For example, level 5 mapped
     * from 0..10 to 10..255 gives 5/10*245+10 = 132.5, which rounds to 133.
     */
    val normalizeBrightness =
        { brightness: Float?, from: Float, to: Float, newFrom: Float, newTo: Float ->
            if (brightness != null) (((brightness - from) / (to - from)) * (newTo - newFrom) + newFrom).roundToInt()
            else -1
        }

    /**
     * Levels outside 0..10 give -1, which makes changeBrightness skip the write.
     */
    val normalizedParsedBrightness = { brightness: Int? ->
        if (brightness != null && BRIGHTNESS_RANGE.contains(brightness)) normalizeBrightness(
            brightness.toFloat(),
            ScreenBrightness.MIN.value,
            ScreenBrightness.MAX.value,
            ScreenBrightness.SYS_MIN.value,
            ScreenBrightness.SYS_MAX.value
        )
        else -1
    }

    /**
     * Any failure, including the mode write, gives null and therefore -1. A setting of 133 maps
     * back to 123/245*10 ≈ 5.02, which rounds to 5.
     */
    val normalizedSystemBrightness = { context: Context ->
        normalizeBrightness(try {
            Settings.System.putInt(
                context.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
            )
            Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS).toFloat()
        } catch (e: Throwable) {
            Log.e("Error", "Cannot access system brightness", e)
            null
        }, ScreenBrightness.SYS_MIN.value, ScreenBrightness.SYS_MAX.value, ScreenBrightness.MIN.value, ScreenBrightness.MAX.value)
    }


    /**
     * Null for a missing payload, invalid JSON, or a missing or non-integer field.
     */
    fun DirectMethodInfo.parseBrightnessJson() =
        try {
            CompanionDataUtils.parseDataString(this)?.let { json -> JSONObject(json).getInt(BRIGHTNESS_LEVEL) }
        } catch (e: Throwable) {
            null
        }


    /**
     * Compares the raw requested level with the current level, so asking for the level already set
     * returns false and the reply reports failure. The Boolean is putInt's result, or false on an
     * exception.
     */
    fun Int?.changeBrightness(context: Context) = normalizedSystemBrightness(context).let { currentBrightness ->
        normalizedParsedBrightness(this).let { normalizedBrightness ->
            // Only write the setting for a valid level that differs from the current one
            if (normalizedBrightness >= 0 && (this == null || this != currentBrightness)) {
                try {
                    Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, normalizedBrightness)
                } catch (e: Throwable) {
                    Log.d(TAG, "Unable to set system setting", e)
                    false
                }
            } else false
        }
    } to this


    /**
     * The success body echoes the requested level rather than re-reading the setting. The failure
     * path reads the setting twice, once for the body and once for the log.
     */
    fun Pair<Boolean, Int?>.response(dmInfo: DirectMethodInfo) =
        first.let { changed ->
            if (changed)
                DirectMethodResponse(0, """{"success":{"currentBrightness":"$second"}}""")
                    .also { Logging.i("Companion Agent", mapOf(dmInfo.name to mapOf(BRIGHTNESS_LEVEL to second).toString())) }
            else DirectMethodResponse(
                1, """{"failed":{"currentBrightness":"${normalizedSystemBrightness(dmInfo.context)}", "attempted":"$second"}}"""
            ).also {
                Logging.i(
                    "Companion Agent", mapOf(
                        dmInfo.name to mapOf(
                            "failedToSet" to second, BRIGHTNESS_LEVEL to normalizedSystemBrightness(dmInfo.context)
                        ).toString()
                    )
                )
            }
        }
}
