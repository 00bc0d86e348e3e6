/*
 * Serializable request body whose debug flag is true unless set otherwise.
 */
package com.dorritix.realwearcloudapi.models

import kotlinx.serialization.Serializable

@Serializable
data class GroguDeviceRegisteredModel(
    val debug: Boolean = true
)
