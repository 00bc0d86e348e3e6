/*
 * Serializable payload with one string field holding a URL.
 */
package com.dorritix.realwearcloudapi.models

import kotlinx.serialization.Serializable

@Serializable
data class GroguSharingLinkResponseModel(
    val url: String
)
