/*
 * Moshi-mapped body pairing a challenge with its signed form, both strings.
 */
package com.dorritix.deviceagent.model.headset

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SecureDeviceRegistrationResolveRequest(
    val challenge: String,
    val signedChallenge: String
)
