package com.dorritix.deviceagent

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.microsoft.azure.sdk.iot.device.twin.TwinCollection

class SystemSettingsController {

    /**
     * parse the system settings of a twin json message and apply a changed ADB setting
     *
     * @param twinParsedListener listener to report back out to
     */
    @Throws(Settings.SettingNotFoundException::class)
    fun parseTwinJson(
        context: Context,
        twinParsedListener: OnTwinParsedListener,
        desiredProperty: Map.Entry<String, Any>
    ) {
        val entry = desiredProperty.value as? TwinCollection

        // The collection must carry a boolean adb_setting. A missing entry or key makes this cast
        // throw.
        val adbResult = entry?.get(FIELD_ADB_SETTING) as Boolean

        // getInt without a default throws SettingNotFoundException if adb_enabled is unset, which
        // is why @Throws is declared.
        val currentAdbSetting =
            Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED) == ADB_ENABLE

        // Entries are applied and reported only when the desired ADB state differs from the
        // device. Otherwise nothing is reported.
        if (adbResult != currentAdbSetting) {
            for ((key, value) in entry) {
                Log.d(TAG, "Updating ADB setting: $key = $value")
                handleSettingChange(context, twinParsedListener, key, value)
            }
        } else {
            Log.d(TAG, "System Settings up to date.")
        }
    }
    private fun handleSettingChange(
        context: Context,
        twinParsedListener: OnTwinParsedListener,
        setting: String,
        value: Any
    ) {
        // Only adb_setting changes device state, and is reported only when the write succeeded.
        // Every other key is echoed back as reported state.
        if (setting == FIELD_ADB_SETTING && !setAdbSetting(context, value as Boolean)) {
            return
        }
        reportState(twinParsedListener, setting, value)
    }

    /**
     * Returns putInt's result, which is true when the write succeeded.
     */
    private fun setAdbSetting(context: Context, adbSetting: Boolean): Boolean {
        return if (adbSetting) {
            Settings.Global.putInt(
                context.contentResolver,Settings.Global.ADB_ENABLED, ADB_ENABLE
            )
        } else {
            Settings.Global.putInt(
                context.contentResolver,Settings.Global.ADB_ENABLED, ADB_DISABLE
            )
        }
    }

    private fun reportState(
        twinParsedListener: OnTwinParsedListener,
        setting: String,
        value: Any
    ) {
        // Each key goes into its own collection under system_settings, so there is one listener
        // call per key.
        val reportedState = TwinCollection()
        // Map::System Settings
        reportedState[FIELD_SYSTEM_SETTINGS] = mapOf(setting to value)
        // notify listener of event
        twinParsedListener.onDesiredSettingsParsed(reportedState, "System")
    }

    companion object {
        private const val TAG = "SystemSettingsController"

        private const val FIELD_SYSTEM_SETTINGS = "system_settings"
        private const val FIELD_ADB_SETTING = "adb_setting"

        private const val ADB_ENABLE = 1
        private const val ADB_DISABLE = 0
    }
}
