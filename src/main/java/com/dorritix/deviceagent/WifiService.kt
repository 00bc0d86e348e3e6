package com.dorritix.deviceagent

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Class implementation of a Service to handle Wifi state changes.
 */
class WifiService : Service() {

    // the receiver for broadcast intents
    private var wifiReceiver: WifiReceiver? = null

    /**
     * This service is started, not bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Registration runs on IO, so the receiver may not be registered yet when this method
        // returns.
        CoroutineScope(Dispatchers.IO).launch {
            registerWifiReceiver(this@WifiService)
        }
        // Uses super's default restart mode.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver lives until the service is destroyed, matching the service's lifetime.
        unregisterWifiReceiver(this)
    }

    /**
     * Register a Wifi receiver to process an Wifi state changes.
     * The life of the Receiver is the same as the life of the Service, so a later start keeps the
     * one already registered.
     */
    @Synchronized
    private fun registerWifiReceiver(context: Context) {
        if (wifiReceiver != null) return
        wifiReceiver = WifiReceiver()
        Log.d(StartReceiver::class.simpleName, "Registering Wifi Receiver")

        context.registerReceiver(wifiReceiver, IntentFilter("android.net.wifi.WIFI_STATE_CHANGED"))
    }

    /**
     * Unregister the Wifi receiver.
     */
    @Synchronized
    private fun unregisterWifiReceiver(context: Context) {
        Log.d(StartReceiver::class.simpleName, "Unregistering Wifi Receiver")

        wifiReceiver?.let { context.unregisterReceiver(it) }
        wifiReceiver = null
    }

}
