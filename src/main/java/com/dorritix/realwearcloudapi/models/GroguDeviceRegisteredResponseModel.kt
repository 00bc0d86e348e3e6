/*
 * Serializable result with three required strings, none with a default.
 */
package com.dorritix.realwearcloudapi.models

import kotlinx.serialization.Serializable

@Serializable
data class GroguDeviceRegisteredResponseModel(
    val hubName: String,
    val moduleName: String,
    val key: String
)
