/*
 * Reads the factory MAC address by calling the hidden WifiManager method getFactoryMacAddresses
 * through reflection, and only while Wi-Fi is enabled.
 */
package com.dorritix.deviceagent.utils

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log

object NetworkUtils {

    private const val FACTORY_MAC_ADDRESS = "getFactoryMacAddresses"
    private const val TAG = "NetworkUtils"

    /**
     * Returns null when the Wi-Fi service is unavailable, Wi-Fi is off, or reflection yields no
     * string; callerLog only labels the debug log line.
     */
    fun macAddress(
        callerLog: String,
        context: Context
    ): Array<String>? = (context.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
            ?.takeIf { it.isWifiEnabled }
            ?.let { reflectMacAddress(it) }
            ?.let { mac ->
                Log.d(TAG, "$callerLog requested mac: $mac")
                arrayOf(mac)
            }

    /**
     * The invoked result is used only if it is a non-empty array, and then only its first element,
     * provided that element is a String.
     */
    @SuppressLint("PrivateApi")
    private fun reflectMacAddress(wifiManager: WifiManager): String? =
            wifiManager.javaClass
                    .getDeclaredMethod(FACTORY_MAC_ADDRESS)
                    .apply { isAccessible = true }
                    .invoke(wifiManager)
                    .takeIf { it is Array<*> && it.isNotEmpty() }
                    ?.let { (it as Array<*>)[0] }
                    as? String
}
