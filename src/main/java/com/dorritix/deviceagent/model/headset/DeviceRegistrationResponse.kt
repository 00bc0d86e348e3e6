/*
 * Moshi-decoded registration result carrying the device ID, key, hub name and module ID.
 */
package com.dorritix.deviceagent.model.headset

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceRegistrationResponse(
    val deviceId: String,
    val key: String,
    val hubName: String,
    val moduleId: String,
)
