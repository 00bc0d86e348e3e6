/*
 * Parses the connection JSON from the device twin into registration modules and keeps the
 * workspace device ID in the given SharedPreferences in step with it. parseModule first handles
 * the ID, which saves, replaces or removes the stored value and asks the listener to clear
 * Foresight data when a saved ID changes or disappears. It then reads the modules array. Parse
 * failures are logged and become null rather than being thrown.
 */
package com.dorritix.deviceagent.utils

import android.content.SharedPreferences
import android.util.Log
import com.dorritix.deviceagent.BuildConfig
import com.dorritix.deviceagent.OnTwinParsedListener
import com.dorritix.deviceagent.model.cloud.DeviceRegistrationModule
import org.json.JSONException
import org.json.JSONObject

class ConnectionInfoUtils(
        private val secPref: SharedPreferences,
        private val moduleListener: OnTwinParsedListener) {

    companion object {

        private const val TAG = "WorkspaceController"

        private const val MODULES = "modules"

        private const val WORKSPACE_DEVICE_ID = "workspaceDeviceId"
    }

    /**
     * Gives null for null input or when no module parsed, never an empty list; null input also
     * skips the workspace ID step.
     */
    fun parseModule(connectionJson: String?): List<DeviceRegistrationModule>? {
        connectionJson?.run {
            parseWorkspaceDeviceId(connectionJson)
        }
        return connectionJson?.run {
            return@run parseModuleJson(this)?.let {
                return@let if (it.isNotEmpty()) it else null
            }
        }
    }

    /**
     * Function to parse the workspace device ID
     * from a Json string.
     *
     * Requires Json string received from Azure Device
     * Twin.
     */
    private fun parseWorkspaceDeviceId(json: String): String? {
        // A missing key or bad JSON throws before the ID is processed, so the stored ID stays as
        // it is; a non-string value becomes null and can delete it.
        runCatching {
            (JSONObject(json).get(WORKSPACE_DEVICE_ID) as? String).also {
                processWorkspaceDeviceId(it)
            }
        }
            .onFailure { Log.d(TAG, "Unable to parse WorkspaceID") }
            .onSuccess { if (BuildConfig.DEBUG) Log.d(TAG, "Saved Workspace: $it") }
            .getOrNull()?.let {
                return it
            }
        return null
    }

    /**
     * If there is no saved ID, or it is empty, the new value is stored. A null or empty new value
     * removes the saved one and returns "". A different value replaces it. For example, with "a"
     * saved, the value "b" saves "b" and clears Foresight data, while "a" changes nothing.
     */
    private fun processWorkspaceDeviceId(value: String?): String? {
        secPref.getString(WORKSPACE_DEVICE_ID, null)?.let { savedId ->
            if (savedId.isNullOrEmpty()) {
                value?.let {
                    saveWorkspaceDeviceId(it)
                    return it
                }
                return null
            }
            if (value.isNullOrEmpty()) {
                deleteWorkspaceId()
                return ""
            }
            if (value != savedId) {
                changeWorkspaceDeviceId(value)
                return value
            }
            return savedId
        }
        value?.let {
            saveWorkspaceDeviceId(it)
            return it
        }
        return null
    }

    private fun saveWorkspaceDeviceId(value: String) : String {
        secPref.edit().putString(WORKSPACE_DEVICE_ID, value).apply()
        return value
    }

    private fun changeWorkspaceDeviceId(value: String) : String {
        saveWorkspaceDeviceId(value)
        // Clear Foresight data
        moduleListener.clearForesightData()
        return value
    }

    private fun deleteWorkspaceId() {
        secPref.edit().remove(WORKSPACE_DEVICE_ID).apply()
        // Clear Foresight data
        moduleListener.clearForesightData()
    }

    /**
     * Function to parse the main connection data into a
     * DeviceRegistrationModule data class.
     *
     * Used to obtain Workspace connection data.
     * Requires Json string as received from Azure Device
     * Twin Desired properties.
     */
    private fun parseModuleJson(json: String) : List<DeviceRegistrationModule>?  {
        Log.d(TAG, "Parsing JSON to DeviceRegistrationModule")
        val list = mutableListOf<DeviceRegistrationModule>()
        try {
            JSONObject(json).getJSONArray(MODULES).let { jArray ->
                for ( i in 0 until jArray.length()) {
                    // Entries that fail to map are skipped; a JSONException ends the loop but
                    // keeps the modules already collected.
                    JsonUtils.jsonToModel<DeviceRegistrationModule>(jArray.getJSONObject(i).toString())?.let { module ->
                        list.add(module)
                    }
                }
            }
        } catch (e: JSONException) {
            Log.d(TAG, "Unable to parse JSON Module Connection")
        }
        return if (list.isNotEmpty()) list else null
    }

}
