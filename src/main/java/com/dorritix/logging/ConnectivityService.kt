package com.dorritix.logging

import android.app.Service
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.IBinder
import com.dorritix.deviceagent.utils.logging.LoggingUtils

/** Logs the device's Wi-Fi, Bluetooth and power state once, then stops. */
class ConnectivityService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val connectivityManager = getSystemService(ConnectivityManager::class.java)
        LoggingUtils.logWifiConnect(
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        )
        val bluetoothAdapter = getSystemService(BluetoothManager::class.java)?.adapter
        LoggingUtils.logBluetoothConnect(
            bluetoothAdapter?.isEnabled == true && listOf(BluetoothProfile.HEADSET, BluetoothProfile.A2DP)
                .any { bluetoothAdapter.getProfileConnectionState(it) == BluetoothProfile.STATE_CONNECTED }
        )
        LoggingUtils.logPowerStatus(getSystemService(BatteryManager::class.java).isCharging)
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
