/*
 * Groups four callbacks. Two are factories that build a connection-status callback or a message
 * callback from a String and a ModuleClient. The others are a reset hook that takes a timeout and
 * a hook that takes a String.
 */
package com.dorritix.deviceagent.model.headset

import com.microsoft.azure.sdk.iot.device.IotHubConnectionStatusChangeCallback
import com.microsoft.azure.sdk.iot.device.MessageCallback
import com.microsoft.azure.sdk.iot.device.ModuleClient

/**
 * Every property is a nullable var, so callers must check for null before invoking one.
 */
data class ModuleLambdas(
    var connectionStateCallback: ((String, ModuleClient) -> IotHubConnectionStatusChangeCallback)?,
    var deviceMessageCallback: ((String, ModuleClient) -> MessageCallback)?,
    var resetForesight: ((timeout: Long) -> Unit)?,
    var addToDisconnected: ((String) -> Unit)?
)
