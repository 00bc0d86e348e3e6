package com.dorritix.realwearcloudapi.models

import kotlinx.serialization.Serializable

/**
 * Body of the token register request; only token, serialNumber and registrationMethod are set by
 * the device agent.
 */
@Serializable
data class TokenRegisterRequest(
    val token: String,
    val serialNumber: String,
    val deviceModel: String?,
    val firmwareVersion: String?,
    val macAddress: String?,
    val registrationMethod: String,
    val deviceName: String?,
    val description: String?,
    val location: String?,
    val siteId: String?,
    val groupId: String?,
    val ownerEmail: String?,
    val tags: String?,
    val metadata: String?,
)
