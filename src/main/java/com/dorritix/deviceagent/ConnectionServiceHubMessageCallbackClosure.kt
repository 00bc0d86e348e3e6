/*
 * Runs one received hub message through the connection service as a suspendable closure. invoke
 * launches a child coroutine in the given scope with the service's exception handler for this
 * module, then waits on it with join. Messages whose device operation type is unknown are only
 * logged; all other types go to the service's hub message handler along with the module client and
 * name.
 */
package com.dorritix.deviceagent

import android.util.Log
import com.microsoft.azure.sdk.iot.device.Message
import com.microsoft.azure.sdk.iot.device.ModuleClient
import com.microsoft.azure.sdk.iot.device.transport.IotHubTransportMessage
import com.microsoft.azure.sdk.iot.device.twin.DeviceOperations
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConnectionServiceHubMessageCallbackClosure(
    private val service: ConnectionService,
    private val moduleName: String,
    private val message: Message,
    private val moduleClient: ModuleClient
) : suspend (CoroutineScope) -> Unit {

    // Handles the message in a child job and waits for it to finish
    override suspend fun invoke(scope: CoroutineScope) {
        scope.launch(context = service.messageExceptionHandler(moduleName)) {
            // The cast throws ClassCastException inside the launched job for any message that is
            // not an IotHubTransportMessage.
            val messageType = (message as IotHubTransportMessage).deviceOperationType

            Log.d("ConnectionService","$moduleName Message received: type = $messageType")
            if(messageType != DeviceOperations.DEVICE_OPERATION_UNKNOWN) {

                service.handleHubMessage(
                    message,
                    moduleClient,
                    moduleName
                )
            }
            else{
                Log.d("ConnectionService","DEVICE_OPERATION_UNKNOWN")
            }
        }.join()
    }
}
