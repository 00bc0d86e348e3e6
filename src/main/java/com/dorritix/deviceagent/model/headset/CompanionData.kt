package com.dorritix.deviceagent.model.headset

import com.dorritix.deviceagent.model.cloud.DirectMethodInfo

/**
 * container class to assist with moving commands over local connection and through the service module
 *
 * The device data object is required; payload, status, log mapping and response are optional and mutable.
 */
data class CompanionData(

    val deviceData: DirectMethodInfo, // data is necessary to process messaging
    var payload: String? = null, // data (e.g. log content to be attached and uploaded)
    var status: Int = 1, // overall status of the response
    var logMapping: Map<String, String>? = null,
    var response: String = "" // status of the downstream operations
)
