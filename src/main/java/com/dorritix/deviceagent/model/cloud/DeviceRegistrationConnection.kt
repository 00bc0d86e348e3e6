/*
 * Pairs a device id with its registration modules, converted to and from JSON by Moshi.
 */
package com.dorritix.deviceagent.model.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceRegistrationConnection(
        val deviceId: String,
        val modules: Collection<DeviceRegistrationModule>
)
