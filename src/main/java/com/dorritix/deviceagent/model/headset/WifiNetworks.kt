/*
 * Moshi-mapped list of CloudSyncedWifi entries with an integer syncHashCode; the list cannot be
 * null.
 */
package com.dorritix.deviceagent.model.headset

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WifiNetworks(
    val cloudSyncedWifi: List<CloudSyncedWifi>,
    val syncHashCode: Int,
)
