/*
 * Moshi-decoded holder of three non-null strings; the generated adapter rejects JSON that lacks
 * any of them.
 */
package com.dorritix.deviceagent.model.headset

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RWCExplorerRolloutKeys(
    val rok: String,
    val guid: String,
    val rcid: String,
)
