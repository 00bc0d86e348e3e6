/*
 * Holds one app package name to uninstall, with a Moshi-generated JSON adapter.
 */
package com.dorritix.deviceagent.model.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AppUninstallRequest(
        val packageName: String
)
