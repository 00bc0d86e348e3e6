package com.dorritix.deviceagent.model.headset

import com.squareup.moshi.JsonClass

/**
 * container class to make encoding the device information simple
 */
@JsonClass(generateAdapter = true)
data class DeviceRegistrationRequest(
    val serialNumber: String, // serialNumber of the device
    val build: String, // build version information
)
