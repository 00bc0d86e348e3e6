/*
 * Reads the CameraSettings collection from a device twin's desired properties and writes its
 * horizonCorrection flag to the secure setting horizon_correction as 1 or 0. parseTwinJson feeds
 * setHorizonCorrection, which only logs whether the write succeeded.
 */
package com.dorritix.deviceagent

import android.content.ContentResolver
import android.content.Context
import android.provider.Settings
import android.util.Log
import com.microsoft.azure.sdk.iot.device.twin.Twin
import com.microsoft.azure.sdk.iot.device.twin.TwinCollection
import com.dorritix.deviceagent.utils.AzureUtils

class CameraSettingsController() {

    fun parseTwinJson(context: Context, json: String) {
        val twin = Twin.createFromPropertiesJson(json)

        val cameraSettings = AzureUtils.findProperty(
            twin.desiredProperties,
            PROP_CAMERA_SETTINGS
        ) as? TwinCollection
        // A missing collection, a missing field or a non-Boolean value all fall back to false, so
        // the setting is written as 0 rather than left unchanged.
        setHorizonCorrection(context.contentResolver, cameraSettings?.get(FIELD_HORIZON) as? Boolean ?: false)
    }

    fun setHorizonCorrection(resolver: ContentResolver, horizontalCorrection: Boolean) {

        // putInt reports success as a Boolean; a false result is only logged and is neither thrown
        // nor returned.
        val result = Settings.Secure.putInt(
            resolver, KEY_HORIZON_CORRECTION,
            if (horizontalCorrection) ENABLED else DISABLED
        )
        if (result) {
            Log.d(
                TAG,
                "Successfully set HorizonCorrection Setting -> $horizontalCorrection"
            )
        } else {
            Log.w(
                TAG,
                "Failed to set HorizonCorrection Settings"
            )
        }
    }

    companion object {
        private const val TAG = "CameraSettingsController"
        private const val KEY_HORIZON_CORRECTION = "horizon_correction"
        private const val PROP_CAMERA_SETTINGS = "CameraSettings"
        private const val FIELD_HORIZON = "horizonCorrection"
        private const val DISABLED = 0
        private const val ENABLED = 1
    }
}
