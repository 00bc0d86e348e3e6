/*
 * Moshi-mapped serial number, firmware version and device model; Moshi rejects a missing or null
 * field.
 */
package com.dorritix.deviceagent.model.headset

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SerialNumberRegistrationResponse(
    val serialNumber: String,
    val firmwareVersion: String,
    val deviceModel: String
)
