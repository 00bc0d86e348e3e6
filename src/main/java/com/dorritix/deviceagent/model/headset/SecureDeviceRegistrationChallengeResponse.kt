/*
 * Moshi-mapped session id, challenge and expiry, each a required non-null string.
 */
package com.dorritix.deviceagent.model.headset

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SecureDeviceRegistrationChallengeResponse(
    val sessionId: String,
    val challenge: String,
    val expiry: String
)
