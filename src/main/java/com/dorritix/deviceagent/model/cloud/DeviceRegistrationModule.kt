/*
 * Describes one registration module by name, hub and connection string, with a Moshi-generated
 * adapter.
 */
package com.dorritix.deviceagent.model.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceRegistrationModule(
        val name: String,
        val hub: String,
        val connectionString: String
)
