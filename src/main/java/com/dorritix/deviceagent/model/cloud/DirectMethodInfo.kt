/*
 * Bundles a direct method's name and Azure IoT device payload with an Android Context, under a
 * Moshi-generated adapter.
 */
package com.dorritix.deviceagent.model.cloud

import android.content.Context
import com.microsoft.azure.sdk.iot.device.twin.DirectMethodPayload
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DirectMethodInfo(
        val name: String,
        val data: DirectMethodPayload,
        val context: Context
)
