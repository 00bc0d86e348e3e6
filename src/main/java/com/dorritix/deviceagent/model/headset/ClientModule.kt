package com.dorritix.deviceagent.model.headset

import com.microsoft.azure.sdk.iot.device.IotHubConnectionStatusChangeCallback
import com.microsoft.azure.sdk.iot.device.MessageCallback
import com.microsoft.azure.sdk.iot.device.ModuleClient
import com.squareup.moshi.JsonClass

/**
 * interface class for azure iot device clients.
 */
@JsonClass(generateAdapter = true)
data class ClientModule (
    val name: String, // name of the module
    var connectionStateCallback: IotHubConnectionStatusChangeCallback?, // callback for managing connection to the hub
    var deviceMessageCallback: MessageCallback?, // callback for handling device messages
    var module: ModuleClient?, // iothub module client
    // indicate whether the module has had its device twin synced with the client state
    var isDeviceSynced: Boolean,
)
