package com.dorritix.deviceagent.metrics

import android.content.Context
import android.os.BatteryManager
import java.lang.ref.WeakReference

/**
 * Allows the ability to query the battery for its status. This is provided a weak reference to the Android
 * services Context so that the battery level can be queried.
 */
class BatteryMetrics(private val context: WeakReference<Context>) {
    companion object {
        /**
         * These keys line up by index with the values returned by usageData.
         */
        private const val BATTERY_LEVEL = "battery_level"
        private const val BATTERY_AVERAGE_CURRENT = "average_current"
        private const val BATTERY_CHARGING = "charging"
    }

    /**
     * Will query battery data and return this in a pair after formatting with keys.
     * @return a pair with the formatted keys and all values
     */
    fun batterLevels(): Pair<List<String>, List<String>> =
        Pair(usageDataKeys(), usageData())

    /**
     * The order must match the value list in usageData.
     */
    private fun usageDataKeys() =
        listOf(BATTERY_LEVEL, BATTERY_AVERAGE_CURRENT, BATTERY_CHARGING)

    private fun usageData(): List<String> {
        // If the context has been cleared, the null result fails the non-null cast and throws.
        val batteryManager = context.get()?.getSystemService(Context.BATTERY_SERVICE) as BatteryManager

        // Capacity is the charge percentage, 0 to 100.
        val batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // Average current is in microamperes. On devices that don't report it, the platform
        // returns an unsupported sentinel value.
        val averageCurrent = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE)
        val charging = batteryManager.isCharging

        return listOf(batteryLevel.toString(), averageCurrent.toString(), charging.toString())
    }
}
