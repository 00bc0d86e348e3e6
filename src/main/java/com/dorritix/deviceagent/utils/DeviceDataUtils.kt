/*
 * Gathers facts about the headset and reports them to the device twin through OnTwinParsedListener
 * when they differ from what the twin already reports. For system data, the firmware, the agent
 * version code and the public IP are compared with the reported SystemData, and only the changed
 * fields are sent. Hardware data is sent again in full when it is missing or does not match this
 * device. The IP lookup is a network call, limited to once per seven days by a timestamp kept in
 * SharedPreferences.
 */
package com.dorritix.deviceagent.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.microsoft.azure.sdk.iot.device.twin.TwinCollection
import com.dorritix.deviceagent.OnTwinParsedListener
import com.dorritix.deviceagent.model.headset.HardwareData
import com.dorritix.deviceagent.model.headset.SystemData
import com.dorritix.deviceagent.realwearcloud.IpAddressController
import java.lang.reflect.Field

class DeviceDataUtils {

    companion object {

        private const val TAG = "DeviceDataUtils"

        private const val HARDWARE_DATA = "HardwareData"

        private const val PREFS_IP_ADDRESS_TIMESTAMP = "ipAddressTimestamp"

        private const val IP_ADDRESS_INTERVAL = 604_800_000 // 7 days

        /**
         * Reads a hidden Settings.Global constant by reflection to get a key name, then looks that
         * key up; null if the constant is absent or null.
         */
        fun getDeviceSerialNumber(context: Context): String? {
            // getDeclaredField throws NoSuchFieldException when the field is absent, which gives
            // null here.
            val kirkSerialNumberKey: Field =
                runCatching { Settings.Global::class.java.getDeclaredField("KIRK_SN") }.getOrNull() ?: return null

            // get(null) reads the field without an instance, as for a static constant.
            val kirkKey: Any = kirkSerialNumberKey.get(null) ?: return null
            return Settings.Global.getString(context.contentResolver, kirkKey.toString())
        }

        fun reportSystemData (
            twinParsedListener: OnTwinParsedListener,
            json: String,
            secPref: SharedPreferences
        ): Boolean {
            val currentFirmwareVersion = Build.DISPLAY
            val currentAgentVersionCode = 10034194
            val systemData = AzureUtils.dataClassForReportedProperty<SystemData>(json)

            val jData: MutableMap<String, Any> = mutableMapOf()

            // If systemData is null because nothing is reported or it fails to parse, every
            // comparison differs and all fields are sent.
            if (systemData?.FirmwareVersion != currentFirmwareVersion) {
                jData["FirmwareVersion"] = currentFirmwareVersion
            }

            if (systemData?.DeviceAgentVersionCode != currentAgentVersionCode) {
                jData["DeviceAgentVersionCode"] = currentAgentVersionCode
            }

            // A null address, whether from throttling or a failed lookup, leaves any reported IP
            // untouched.
            val ipAddress = getIpAddress(secPref)

            /* Only report IP address if it differs from reported data. */
            ipAddress?.run {
                if (systemData?.IPAddress != this) {
                    jData["IPAddress"] = this
                }
            }

            // Returns true only when something was sent. The changed fields go under one
            // SystemData entry, for example just FirmwareVersion after an OS update.
            return if (jData.isNotEmpty()) {
                val twinCollection = TwinCollection().apply {
                    put("SystemData", jData)
                }
                twinParsedListener.onDesiredSettingsParsed(
                    properties = twinCollection,
                    moduleName = "System"
                )
                true
            } else false
        }

        fun reportHardwareData(twinParsedListener: OnTwinParsedListener,
                               json: String,
                               context: Context) {
            var hardwareData : HardwareData? = null
            AzureUtils.findReportedProperty(json, HARDWARE_DATA)?.run {
                Log.d("AzureUtils", "Property found = $this")
                JsonUtils.jsonToModel<HardwareData>(this.toString())?.let {
                    Log.d("AzureUtils", "Json to model = $it")
                    hardwareData = it
                }
            }
            // takeIf turns data that does not match into null. Plain let, not ?.let, lets that
            // null case run and report the current model and resolution.
            hardwareData?.takeIf { it.matchesCurrentHardware(context) }.let { data ->
                Log.d(TAG, "Hardware Data null = ${data == null}")
                if (data == null) {
                    val currentData = HardwareData(Build.MODEL, HardwareDataUtils.currentResolution(context))
                    val twinCollection = TwinCollection().apply {
                        put(HARDWARE_DATA, currentData)
                    }
                    twinParsedListener.onDesiredSettingsParsed(
                            properties = twinCollection,
                            moduleName = "System")
                }
            }
        }

        private fun getIpAddress(secPref: SharedPreferences): String? {
            val lastVerifiedIp = secPref.getLong(PREFS_IP_ADDRESS_TIMESTAMP, 0L)
            val currentTime = System.currentTimeMillis()

            // With no saved timestamp, the default 0 means the first call always looks the address
            // up. Example: after a check at time T, the next lookup waits until the clock passes T
            // plus 604,800,000 ms. A failed lookup saves no timestamp.
            if (currentTime > lastVerifiedIp + IP_ADDRESS_INTERVAL) {
                val ipController = IpAddressController()
                // A failed lookup reports no address and is tried again on the next report.
                val ipAddress = runCatching { ipController.getIpAddress() }.getOrElse { return null }

                /* Save new IP address check time */
                secPref.edit().putLong(PREFS_IP_ADDRESS_TIMESTAMP, System.currentTimeMillis()).apply()

                return ipAddress
            }

            return null
        }

    }

}
