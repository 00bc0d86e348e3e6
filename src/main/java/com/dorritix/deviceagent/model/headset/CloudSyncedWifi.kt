package com.dorritix.deviceagent.model.headset

import com.squareup.moshi.JsonClass

/**
 * minimal Wi-Fi network information used for cloud synchronization
 *
 * These objects help with syncing network details from the service to the device.
 */
@JsonClass(generateAdapter = true)
data class CloudSyncedWifi(
    var ssid: String, // network name to connect to
    val psk: String, // pass phrase or password
    val networkType: String, // indicates the service type i.e. wpa2
    var randomizeMacAddress: Boolean = false, // randomize mac address
    var user: String? = null, // enterprise network username
    var eap: String? = null, // eap type for enterprise
    var phase2: String? = null, // phase 2 methods
    var isHidden: Boolean = false, // SSID is hidden
    var networkId: Int = -1,  // local id to Wi-Fi network to sync
)
