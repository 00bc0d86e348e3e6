/*
 * Serializable payload of three strings: a session id, room name and token.
 */
package com.dorritix.realwearcloudapi.models

import kotlinx.serialization.Serializable

@Serializable
data class GroguSessionCreatedResponseModel(
    val sessionId: String,
    val roomName: String,
    val token: String
)
