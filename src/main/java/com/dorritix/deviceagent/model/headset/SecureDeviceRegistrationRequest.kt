/*
 * Moshi-mapped body carrying a certificate chain as one non-null string.
 */
package com.dorritix.deviceagent.model.headset

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SecureDeviceRegistrationRequest(
    val certificateChain: String
)
