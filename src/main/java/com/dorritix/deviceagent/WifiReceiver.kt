/*
 * Starts MAC address caching when a Wi-Fi state broadcast reports that the radio is enabled.
 * onReceive returns at once, and the intent is read inside a coroutine on the IO dispatcher.
 */
package com.dorritix.deviceagent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.util.Log
import com.dorritix.deviceagent.utils.MacAddressUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Class implementation of BroadcastReceiver to handle Wifi state changes.
 *
 * Only once the Wifi has been enabled will we cache the MAC address.
 */
class WifiReceiver : BroadcastReceiver() {

    companion object {

        private const val TAG = "WifiReceiver"

        private const val WIFI_STATE_CHANGED = "android.net.wifi.WIFI_STATE_CHANGED"
        private const val WIFI_STATE = "wifi_state"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        CoroutineScope(Dispatchers.IO).launch {
            val action = intent?.action
            val extras = intent?.extras
            // A null intent gives a null state and a missing extra gives 0, and neither equals the
            // enabled state.
            val state = extras?.getInt(WIFI_STATE)

            Log.d(TAG, "received action = $action, state = $state")

            if (action == WIFI_STATE_CHANGED) {
                if (state == WifiManager.WIFI_STATE_ENABLED) {
                    // The current radio state is checked too, so a broadcast that arrives after
                    // Wi-Fi was turned off again does not start caching.
                    if (context != null && context.wifiManager().isWifiEnabled) {
                        MacAddressUtils.startCaching(context)
                    }
                }
            }
        }
    }

    internal fun Context.wifiManager() : WifiManager
    = getSystemService(Context.WIFI_SERVICE) as WifiManager
}
