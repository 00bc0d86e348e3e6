package com.dorritix.deviceagent.model.headset

import com.squareup.moshi.JsonClass

/**
 * A POJO used to hold system data related to the device.
 */
@JsonClass(generateAdapter = true)
data class SystemData(
    /**
     * Version code of the device agent. This value is optional.
     */
    val DeviceAgentVersionCode: Int?,
    val FirmwareVersion: String?,
    val IPAddress: String?
)
