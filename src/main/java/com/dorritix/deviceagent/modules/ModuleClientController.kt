package com.dorritix.deviceagent.modules

import android.content.Context
import android.util.Log
import com.microsoft.azure.sdk.iot.device.IotHubClientProtocol
import com.microsoft.azure.sdk.iot.device.ModuleClient
import com.microsoft.azure.sdk.iot.device.transport.https.exceptions.UnauthorizedException
import com.dorritix.deviceagent.ConnectionService
import com.dorritix.deviceagent.directmethod.DirectMethodController
import com.dorritix.deviceagent.model.cloud.DeviceRegistrationModule
import com.dorritix.deviceagent.model.headset.ClientModule
import com.dorritix.deviceagent.model.headset.ModuleLambdas
import java.lang.ref.WeakReference
import java.util.MissingResourceException
import org.apache.qpid.proton.engine.TransportException

class ModuleClientController {

    companion object {
        const val TAG = "AzureClient"
    }

    /**
     * Configures and connects all Foresight modules in Azure using the provided
     * module information.
     *
     * @param modulesToConnect the module information for those to be connected
     * @param connectionServiceRef the connection service provide access to the services shared state (for DPS Twin updates)
     * @param moduleLambdas module lambdas used to process information into the module raised in the parent service
     * @param controllers the controllers to handle any invoked direct methods sent over the module clients
     */
    @Suppress("UNCHECKED_CAST")
    fun connectForesightModules(
        modulesToConnect: List<DeviceRegistrationModule>,
        connectionServiceRef: WeakReference<ConnectionService>,
        moduleLambdas: ModuleLambdas,
        controllers: HashMap<String, Any>
    ): List<ClientModule> {
        val openedModules: MutableList<ClientModule> = mutableListOf()
        // Modules are connected one after another. A module that fails at any stage is left out,
        // so the result may be shorter than the input, or empty.
        modulesToConnect.forEach { moduleToConnect ->
            connectModule(
                moduleToConnect,
                connectionServiceRef,
                moduleLambdas,
                controllers
            )?.let { configuredModule -> openedModules.add(configuredModule) }
        }
        return openedModules
    }

    /**
     * Attempt to sequentially configure, open, update DPS Twin and set callback methods on an individual module client.
     *
     * @return the configured and opened module client object
     */
    @Suppress("UNCHECKED_CAST")
    fun connectModule(
        moduleConnectionInfo: DeviceRegistrationModule,
        connectionServiceRef: WeakReference<ConnectionService>,
        moduleLambdas: ModuleLambdas,
        controllers: HashMap<String, Any>
    ): ClientModule? {
        // Each stage returns null on failure, which skips all later stages for this module. The
        // early return inside the innermost let is the only path that yields a client.
        moduleConnectionInfo.configure(connectionServiceRef, moduleLambdas)?.let { configuredModuleClient ->
            configuredModuleClient.openConnection(moduleLambdas)?.let { openedModuleClient ->
                openedModuleClient.syncTwinModule().let { connectedModule ->
                    return connectedModule.subscribeToMethods(connectionServiceRef, controllers)
                }
            }
        }
        return null
    }

    /**
     * Creates and configures a module client object using the provided information.
     * The created client object is sync status initialized and connection state change callback is set.
     */
    fun DeviceRegistrationModule.configure(
        connectionServiceRef: WeakReference<ConnectionService>,
        moduleLambdas: ModuleLambdas
    ): ClientModule? = runCatching {
        val newModule = ModuleClient(connectionString, IotHubClientProtocol.AMQPS)
        // Both callbacks are required. A missing lambda throws, and runCatching turns that into a
        // logged failure and a null result rather than a crash.
        val connectionStateCallback = moduleLambdas.connectionStateCallback?.invoke(name, newModule) ?:
            throw IllegalArgumentException("Connection State lambda null")
        val deviceMessageCallback = moduleLambdas.deviceMessageCallback?.invoke(name, newModule) ?:
            throw IllegalArgumentException("Hub Message lambda null")
        // This throws MissingResourceException when the service has already been collected.
        // runCatching catches that too, so configure returns null.
        val moduleSyncStatus = moduleSyncStatus(name, connectionServiceRef)
        ClientModule(name, connectionStateCallback, deviceMessageCallback, newModule, moduleSyncStatus).also { clientModule ->
            clientModule.module?.setConnectionStatusChangeCallback(connectionStateCallback, null)
        }
    }.onFailure { clientException ->
        Log.e(TAG, "Failed to Configure Module Client $name", clientException)
    }.onSuccess {
        Log.d(TAG, "Successfully configured Module Client $name")
    }.getOrNull()

    /**
     * Attempts to open a connection for the provided client module.
     * If an exception is raised, handle it based on it's cause.
     */
    fun ClientModule.openConnection(
        lambdas: ModuleLambdas
    ): ClientModule? = runCatching {
        // Any exception from open marks the module as failed. When module is null, the call is
        // skipped and still counts as success.
        module?.open(false)
    }.onFailure { openException ->
        openException.handleModuleException(lambdas, name)
    }.onSuccess { value ->
        Log.d(TAG, "Successfully opened module connection: $name")
    }.isSuccess.let { openSuccess ->
        when (openSuccess) {
            true -> this@openConnection
            else -> null
        }
    }

    /**
     * Perform exception type specific handling for an exception raised when attempting to open a module connection.
     */
    fun Throwable.handleModuleException(
        lambdas: ModuleLambdas, name: String
    ) {
        val openFailMsg = "Failed to open module $name"
        // Dispatch is on the wrapped cause, not the thrown exception itself, so a
        // TransportException thrown directly, with no cause, falls through to the UNKNOWN branch
        // and triggers neither a reset nor a disconnect.
        when (cause) {
            is TransportException -> {
                Log.e(TAG, "$openFailMsg, resetting ALL foresight modules", cause)
                // A transport failure on one module resets every Foresight module with the default
                // backoff, not just this one.
                lambdas.resetForesight?.invoke(ConnectionService.BACKOFF_TIME_DEFAULT)
            }
            is UnauthorizedException -> {
                Log.e(TAG, "$openFailMsg, add to disconnect list", cause)
                lambdas.addToDisconnected?.invoke(name)
            }
            else -> Log.d(TAG, "$openFailMsg, reason = UNKNOWN")
        }
    }

    /**
     * Update the Sync (Desired) and Reported Twins of the module client.
     */
    fun ClientModule.syncTwinModule(): ClientModule {
        // The desired-property handler ignores updates; the twin is fetched only when the
        // subscription callback's responseStatus is null, because takeUnless drops the client for
        // any non-null status. Either way this returns the client, so the chain in connectModule
        // never stops here.
        this.module?.subscribeToDesiredPropertiesAsync({ deviceTwinProperties, listener ->
            // Desired property updates are not handled
        }, null, { responseStatus, callbackContext ->
            // Fetch the twin only once the subscription succeeded
            this.module.takeUnless { responseStatus != null }?.getTwin(ConnectionService.SYNC_TWIN_DELAY)
        }, null)
        return this
    }

    /**
     * Subscribe the provided control handler to the module to handle any relevant incoming direct methods.
     */
    @Suppress("UNCHECKED_CAST")
    fun ClientModule.subscribeToMethods(
        connectionServiceRef: WeakReference<ConnectionService>,
        controllers: HashMap<String, Any>,
    ): ClientModule {
        // The service from connectionServiceRef.get() is passed as the callback context and may be
        // null if the service is gone.
        this.module?.subscribeToMethodsAsync(DirectMethodController.getCreateMethodCallback(this).invoke(controllers), connectionServiceRef.get(), { responseStatus, callback ->
            // No code processing required upon successful subscription for Foresight module clients
        }, null)
        this.module?.config?.setDeviceTwinMessageCallback(this.deviceMessageCallback, null)
        return this
    }

    /**
     * Checks if the sync status for the DPS Twin has been marked by the module.
     * If the status property is unavailable, the sync ready flag is marked false by default.
     *
     * @return sync status (ready to update property), defaults false.
     */
    private fun moduleSyncStatus(moduleName: String, connectionServiceRef: WeakReference<ConnectionService>): Boolean {
        // The key is the module name plus "_azure_sync_status", for example
        // "camera_azure_sync_status".
        val moduleSyncStatusKey = String.format("%s_azure_sync_status", moduleName)
        // A key that is absent reads as false. Only a null service reference raises.
        return connectionServiceRef.get()?.getSharedPreferences("AZURE_SETTINGS", Context.MODE_PRIVATE)?.getBoolean(moduleSyncStatusKey, false) ?:
            throw MissingResourceException("Connection Service context null", TAG, "connectionServiceRef")
    }

}
