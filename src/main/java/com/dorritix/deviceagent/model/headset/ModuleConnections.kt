/*
 * Moshi-decoded pairing of a device ID with a mutable list of client modules.
 */
package com.dorritix.deviceagent.model.headset

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ModuleConnections(val deviceID: String, val twinModules: MutableList<ClientModule>)
