/*
 * Runs a foreground Android service that connects this device's Azure IoT Hub module clients and
 * keeps them connected. Connection strings are read from encrypted preferences under the device
 * serial, or fetched through registration when none are stored. Each module gets status and
 * message callbacks; a disconnect closes the client and schedules a JobScheduler job, and resets
 * also delete the saved strings. Twin GET responses either clear reported properties for a module
 * not yet synced or go to ModuleController with the shared controllers map. After the System
 * module connects, a metrics service is bound and its Messenger messages become telemetry events
 * sent through that module.
 */
package com.dorritix.deviceagent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.microsoft.azure.sdk.iot.device.IotHubConnectionStatusChangeCallback
import com.microsoft.azure.sdk.iot.device.IotHubConnectionStatusChangeReason
import com.microsoft.azure.sdk.iot.device.IotHubMessageResult
import com.microsoft.azure.sdk.iot.device.IotHubStatusCode
import com.microsoft.azure.sdk.iot.device.MessageCallback
import com.microsoft.azure.sdk.iot.device.MessageType
import com.microsoft.azure.sdk.iot.device.ModuleClient
import com.microsoft.azure.sdk.iot.device.Message as IotMessage
import com.microsoft.azure.sdk.iot.device.transport.IotHubConnectionStatus
import com.microsoft.azure.sdk.iot.device.transport.IotHubTransportMessage
import com.microsoft.azure.sdk.iot.device.twin.DeviceOperations
import com.microsoft.azure.sdk.iot.device.twin.Twin
import com.microsoft.azure.sdk.iot.device.twin.TwinCollection
import com.dorritix.deviceagent.authentication.AuthenticationController
import com.dorritix.deviceagent.model.cloud.DeviceRegistrationModule
import com.dorritix.deviceagent.model.headset.ClientModule
import com.dorritix.deviceagent.model.headset.ModuleConnections
import com.dorritix.deviceagent.model.headset.ModuleLambdas
import com.dorritix.deviceagent.model.headset.RwNotification
import com.dorritix.deviceagent.modules.ModuleClientController
import com.dorritix.deviceagent.utils.ConnectionInfoUtils
import com.dorritix.deviceagent.utils.DeviceDataUtils
import com.dorritix.deviceagent.utils.ForesightNotificationUtils
import com.dorritix.deviceagent.utils.MacAddressUtils
import com.dorritix.deviceagent.utils.application.AppUtils
import com.dorritix.deviceagent.utils.logging.LoggingUtils
import com.dorritix.deviceagent.wificredentials.WifiCredentialController
import com.dorritix.logging.Logging
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class ConnectionService : Service(), OnTwinParsedListener {

    /**
     * Set once bindService has been called from connectMetricsService. disconnectMetricsService
     * only clears the messengers while this is true.
     */
    private val isMetricsBound = AtomicBoolean(false)
    //modules that have sent back iot disconnect error
    private val disconnectedModules = mutableListOf<String>()

    /**
     * The connected module set. It is replaced by connectModules and emptied and nulled by
     * closeOpenModules; findModule searches it, so null means no module can be found.
     */
    private var moduleClients: ModuleConnections? = null

    internal val messageExceptionHandler: (String) -> CoroutineExceptionHandler = ConnectionServiceMessageExceptionHandlerClosure

    // This is the messenger we will send to the metrics service upon connection
    private var connectionServiceMessenger: Messenger? = null
    /**
     * The binder-backed Messenger for the metrics service. onServiceConnected sets it and
     * disconnectMetricsService clears it.
     */
    private var metricsServiceMessenger: Messenger? = null

    /**
     * Bound to the main looper, so processMetric runs on the main thread and not on the IO
     * dispatcher.
     */
    private val metricsHandler = object: Handler(Looper.getMainLooper()){
        override fun handleMessage(msg: Message){
            Log.d(TAG,"handle message")
            Log.d(TAG,"Processing message")
            processMetric(msg)
        }
    }

    /*Controllers*/
    private val controllers = hashMapOf<String, Any>().apply {
        // Add any controllers that we want to receive desired twin messages over
        AppController::class.simpleName?.run { this to AppController() }?.let { put(it.first, it.second) }
        // Each entry is keyed by its class's simple name, which is how cleanUpForesightData and
        // removeTeamViewerCallback look controllers up again. A class whose simpleName is null
        // would be left out of the map.
        PinCodeController::class.simpleName?.run { this to PinCodeController() }?.let { put(it.first, it.second) }
        SystemSettingsController::class.simpleName?.run { this to SystemSettingsController() }?.let { put(it.first, it.second) }
        SystemAppController::class.simpleName?.run{ this to SystemAppController() }?.let{put(it.first, it.second)}
        ConfigController::class.simpleName?.run{ this to ConfigController() }?.let{put(it.first, it.second)}
        CloudExplorerController::class.simpleName?.run{ this to CloudExplorerController() }?.let { put(it.first, it.second) }
        // Inside run, `this` is the name string, so the service has to be passed with a label.
        WifiCredentialController::class.simpleName?.run{ this to WifiCredentialController(this@ConnectionService) }?.let { put(it.first, it.second) }
        CameraSettingsController::class.simpleName?.run{ this to CameraSettingsController() }?.let { put(it.first, it.second) }
    }

    /**
     * Tracks the binding made in connectMetricsService; the same object is unbound in onDestroy.
     */
    private val metricsConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            Log.d(TAG, "Metrics Service Connected to Module Client")
            // This is the messaging service that we will send over to the metrics service
            metricsServiceMessenger = Messenger(service)

            // Create a message to notify that we are bound
            val msg = Message.obtain(metricsHandler)
            // Connect the metricServiceMessenger to our connectionService so we can send service messages
            val b = Bundle().apply {
                // The flag tells the metrics service the link is up. replyTo gives it our
                // Messenger so its replies reach metricsHandler.
                putBoolean(METRICS_CONNECTED, true)
            }
            msg.data = b
            msg.replyTo = connectionServiceMessenger
            metricsServiceMessenger?.send(msg)
        }

        override fun onServiceDisconnected(className: ComponentName?) {
            // Disconnected so clear the messengers
            disconnectMetricsService()
        }

    }
    /**
     * Returning null makes the service start-only: components can start it but cannot bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // startForeground is called before any connection work so the service runs as foreground
        // from its creation.
        initForegroundNotification()
    }

    override fun onDestroy() {
        super.onDestroy()
        removeTeamViewerCallback()
        closeOpenModules()
        // Unbinding a connection that was never bound throws, as before the delayed bind has run.
        runCatching { unbindService(metricsConnection) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Modules from an earlier start are closed first, so a repeated start rebuilds the set and
        // does not add to it.
        closeOpenModules()
        CoroutineScope(AZURE_DISPATCHER)
            .launch {
                // Runs on the IO dispatcher because registration, preference decryption and client
                // connection all block.
                initializeServices()
                connectToForesight()
            }
        return super.onStartCommand(intent, flags, startId)
    }

    private fun initializeServices() {
        MacAddressUtils.startCaching(this)
        AppUtils.stopLegacyDeviceAgent(this)
    }

    private fun connectToForesight() {
        // With no serial number, nothing is connected and no retry is scheduled.
        DeviceDataUtils.getDeviceSerialNumber(this)?.let { serial ->
            //get array of connections or authenticate
            loadModuleConnections(serial)?.run {
                // A null module list, whether no stored strings could be parsed or registration
                // failed, schedules a retry after BACKOFF_TIME_SHORT (300000 ms).
                connectModules(this, serial)
            } ?: retryConnection(BACKOFF_TIME_SHORT)
        }
    }

    /**
     * Records a module name in disconnectedModules. It is handed over through ModuleLambdas, and
     * cleanUpDeadModules reads the names right after the modules are connected.
     */
    val addDeadModule: (String) -> Unit = { moduleName ->
        disconnectedModules.add(moduleName)
    }

    /**
     * Builds a status callback for one named module and its client.
     */
    private val connectionStateCallback: (String, ModuleClient) -> IotHubConnectionStatusChangeCallback = { moduleName, moduleClient ->
        IotHubConnectionStatusChangeCallback { context ->
            val status = context.newStatus
            val statusReason = context.newStatusReason
            Log.i(TAG, "$moduleName has changed to $status due to $statusReason")
            //if we are disconnected, retry connection sequence
            if (context.newStatus == IotHubConnectionStatus.DISCONNECTED) {
                // foresightDisconnected can itself reset the connection. Every retry uses the same
                // job ID, and scheduling again replaces the pending job, so both calls leave one
                // job.
                foresightDisconnected(moduleName, context.newStatusReason)
                moduleClient.close()
                // Zero backoff means a minimum latency of 0. The job can run as soon as any
                // network is available.
                retryConnection(BACKOFF_TIME_NONE)
            }
            if (context.newStatus == IotHubConnectionStatus.CONNECTED) {
                foresightConnected(moduleName)
            }
        }
    }

    /**
     * Only twin messages are handled; any other type is abandoned.
     */
    private val hubMessageCallback: (String, ModuleClient) -> MessageCallback = { moduleName, moduleClient ->
        MessageCallback { message, _ ->
            if (message.messageType != MessageType.DEVICE_TWIN) {
                Log.w(TAG, "Unexpected message type received; abandoning it")
                return@MessageCallback IotHubMessageResult.ABANDON
            }
            // runBlocking holds the SDK's callback thread until the closure has finished, and only
            // then is COMPLETE returned.
            runBlocking(block = ConnectionServiceHubMessageCallbackClosure(this@ConnectionService, moduleName, message, moduleClient))

            return@MessageCallback IotHubMessageResult.COMPLETE
        }
    }

    /**
     * The device counts as registered only when the serial is non-empty and the secure preferences
     * hold a key equal to it.
     */
    private fun isDeviceForesightAuthenticated(preferences: SharedPreferences, serial: String) = serial.run{
        val isSerial = serial.isNotEmpty()
        val isInPreferences = preferences.contains(serial)
        isSerial && isInPreferences
    }

    private fun loadModuleConnections(serial: String): List<DeviceRegistrationModule>? {
        Log.d(TAG, "Loading Foresight 2 Modules")
        val preferences = securePreferences()
        // A stored entry that parses to null also falls through to authenticateWithForesight, as
        // does a missing entry.
        return when (isDeviceForesightAuthenticated(preferences, serial)) {
            true -> preferences
            else -> null
        }?.let { secPref ->
            getModuleConnections(secPref, serial)
        } ?: authenticateWithForesight(preferences, serial)
    }

    /**
     * Any exception during registration or parsing is logged and turned into a null result. The
     * caller then schedules a retry instead of failing.
     */
    private fun authenticateWithForesight(secPref: SharedPreferences, serial: String): List<DeviceRegistrationModule> ?  {
        Log.d(TAG, "Authenticating with Foresight 2")
        return runCatching {
            ConnectionInfoUtils(secPref, this)
                .parseModule(
                    getConnectionStrings(secPref, serial)
            )?.run {
                // The registered notification is shown only when the list holds a module named
                // AZURE_FORESIGHT_MAIN. Other lists are returned without it.
                if (filter { it.name == AZURE_FORESIGHT_MAIN }.isNotEmpty())
                    createRegistrationNotification(REGISTER_TEXT)
                this
            }
        }.onFailure {
            Log.d("Register Challenge", "SDR Failed", it)
            Logging.e(
                "Foresight Device Registration",
                mapOf("authentication" to "failed"),
                it
            )

        }.onSuccess {
            Log.d("Register Challenge", "SDR Success")
            Logging.i(
                "Foresight Device Registration",
                mapOf("authentication" to "success"),
            )
        }.getOrNull()
    }

    /**
     * Connects the listed modules and stores them in moduleClients. If none connect, it schedules
     * a retry after BACKOFF_TIME_SHORT.
     */
    private fun connectModules(moduleConnectionDetails: List<DeviceRegistrationModule>, serial: String) {
        Log.d(TAG, "Attempting to connect to Foresight 2 modules")

        // The local set shadows the field. It is assigned to the field only when at least one
        // client connected.
        val moduleClients = ModuleConnections(
            deviceID = serial,
            twinModules = mutableListOf(),
        )

        runCatching {
            val moduleLambdas = ModuleLambdas(
                connectionStateCallback,
                hubMessageCallback,
                resetForesightConnection,
                addDeadModule
            )

            // connectForesightModules gets a WeakReference to the service, the shared callback
            // lambdas and the same controllers map used for twin delegation.
            val moduleClientList = ModuleClientController()
                .connectForesightModules(
                    moduleConnectionDetails,
                    WeakReference(this),
                    moduleLambdas,
                    controllers
                )

            if (moduleClientList.isNotEmpty()) {
                moduleClients.twinModules.addAll(moduleClientList)
                this.moduleClients = moduleClients
            }

            // Runs whether or not any client connected, so names gathered through addDeadModule
            // are acted on in both cases.
            cleanUpDeadModules(moduleConnectionDetails, serial)

            // Checks the field, not the local set. It stays null when connectForesightModules
            // returned an empty list.
            if (this.moduleClients == null) {
                Log.d(TAG, "Foresight 2 modules unavailable, attempt reconnect.")
                retryConnection(BACKOFF_TIME_SHORT)
                return
            }
        }.onFailure {
            // The connection is reset, which schedules an immediate retry, so the failure ends
            // here instead of escaping the coroutine that called this.
            logExceptions(it, moduleClients)
        }
    }

    /**
     * If any module names were recorded as dead, the stored connection JSON is rewritten without
     * them. The list is cleared and an immediate retry is scheduled. Example: stored [Foresight,
     * System, AppStore] with dead [AppStore] leaves Foresight and System saved.
     */
    fun cleanUpDeadModules(moduleConnectionDetails: List<DeviceRegistrationModule>, deviceId: String) {
        disconnectedModules.apply {
            if (isNotEmpty()) {
                // The JSON replaces the entry under deviceId. The next loadModuleConnections
                // therefore parses only the remaining modules.
                deleteConnectionString(moduleConnectionDetails, this).run {
                    securePreferences().edit().putString(deviceId, this).apply()
                    disconnectedModules.clear()
                    retryConnection(BACKOFF_TIME_NONE)
                }
            }
        }
    }

    /**
     * Keeps the modules whose names are not in deadModules and returns them serialized as a JSON
     * array.
     */
    private fun deleteConnectionString(moduleConnections: List<DeviceRegistrationModule>, deadModules: List<String>): String {
        val list = arrayListOf<DeviceRegistrationModule>()
        moduleConnections.forEach{ module ->
            Log.d(TAG, "Removing ${module.name} module connection string")
            if (!deadModules.contains(module.name)) {
                list.add(module)
            }
        }
        // KotlinJsonAdapterFactory lets Moshi serialize DeviceRegistrationModule through Kotlin
        // reflection, with no generated adapter.
        val itemAdapter = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
            .adapter(List::class.java)
        return itemAdapter.toJson(list.toList())
    }

    /**
     * Uninstalls the apps, removes configurations and clears rollout data. Missing controllers are
     * skipped through the safe casts.
     */
    private fun cleanUpForesightData() {
        val appController = controllers[AppController::class.simpleName] as? AppController
        appController?.uninstallForesightInstalledApps(this)
        val configController = controllers[ConfigController::class.simpleName] as? ConfigController
        configController?.apply{
            configController.removeForesightConfigurations(this@ConnectionService).apply {
                Log.d(TAG, "Configs Removed = $this")
            }
        }
        removeRolloutKeys()
    }

    /**
     * The order matters: clients are closed before their saved strings are deleted. The next load
     * then finds no entry for the serial and registers again.
     */
    private val resetForesightConnection: (Long) -> Unit = { backOffPeriod ->
        closeOpenModules()
        deleteSavedConnectionString()
        retryConnection(backOffPeriod)
    }

    /**
     * Only the System module has a connect action: it binds the metrics service and logs the
     * connection. Other module names only get the debug log.
     */
    private fun foresightConnected(moduleName: String) {
        Log.d(TAG, "foresightConnected(): $moduleName")
        when (moduleName) {
            AZURE_FORESIGHT_SYSTEM -> {
                // connect to system module for metrics sending
                connectMetricsService()
                LoggingUtils.logIotConnect(true)
            }
        }

    }

    /**
     * Any disconnect removes the rollout callback. The connection is reset only for a
     * communication error while REGISTRATION_STATUS is false; other disconnects rely on the retry
     * in connectionStateCallback.
     */
    private fun foresightDisconnected(moduleName: String, reason: IotHubConnectionStatusChangeReason) {
        if (moduleName == AZURE_FORESIGHT_SYSTEM) {
            LoggingUtils.logIotConnect(false)
        }
        Log.i(TAG, "foresightDisconnected(): $moduleName due to $reason")
        removeTeamViewerCallback()

        // registrationStatus writes this flag, and it defaults to false when never saved.
        val isRegistered = securePreferences().getBoolean(REGISTRATION_STATUS, false)
        val isNotRegistered =  !isRegistered

        val isCommunicationError = reason == IotHubConnectionStatusChangeReason.COMMUNICATION_ERROR

        when {
            isCommunicationError && isNotRegistered -> {
                resetForesightConnection(BACKOFF_TIME_NONE)
            }
        }
    }

    /**
     * The controller is cast without a safe call, so the map must contain a
     * CloudExplorerController entry.
     */
    private fun removeTeamViewerCallback(){
        val cloudController = controllers[CloudExplorerController::class.simpleName] as CloudExplorerController
        cloudController.removeRolloutCallback(context = this@ConnectionService)
    }

    /**
     * Reads the JSON saved under the serial and parses it into module details.
     */
    private fun getModuleConnections(secPref: SharedPreferences, serialNumber: String): List<DeviceRegistrationModule>? {
        Log.d(TAG, "Loading encrypted Foresight 2 Modules")
        return secPref.getString(serialNumber, null).let { connectionList ->
            ConnectionInfoUtils(secPref, this).parseModule(connectionList)
        }
    }

    /**
     * Runs registration for the serial and saves the returned string under the serial key. Null or
     * empty results are returned without being saved.
     */
    private fun getConnectionStrings(
        secPref: SharedPreferences,
        serialNumber: String
    ) = AuthenticationController(serialNumber).foresightRegistration().apply {
        // Inside run, isNullOrEmpty() resolves to the registration string from apply, while edit()
        // resolves to secPref.
        secPref.run {
            if (!isNullOrEmpty()) {
                Log.d(TAG, "Saving Foresight2 Modules to encrypted preferences.")
                edit().putString(serialNumber, this@apply).apply()
            }
        }
    }

    /**
     * Removes the entry keyed by the serial. That makes isDeviceForesightAuthenticated false on
     * the next load.
     */
    private fun deleteSavedConnectionString() {
        securePreferences().edit().remove(DeviceDataUtils.getDeviceSerialNumber(this)).apply()
    }

    /**
     * Callbacks are detached from every client before any client is closed. A status change raised
     * by close then cannot run connectionStateCallback and schedule another retry.
     */
    private fun closeOpenModules() {
        moduleClients?.run {
            twinModules.forEach {
                it.module?.setConnectionStatusChangeCallback(null,null)
                it.module?.setMessageCallback(null, null)
                it.deviceMessageCallback = null
                it.connectionStateCallback = null
            }
            twinModules.forEach {
                it.module?.close()
                it.module = null
            }
            // Passing the list to its own removeAll empties it.
            twinModules.removeAll(twinModules)
        }
        // The field is set to null even when it already was, so findModule returns null from here
        // on.
        moduleClients = null
    }

    /**
     * Clears rollout state in two places: the encrypted preference keys, and the CLOUD_EXPLORER
     * reported property on the System module.
     */
    private fun removeRolloutKeys(){
        Log.d(TAG, "Attempting to remove Rollout.")
        val prefs = securePreferences()
        // Remove saved Rollout from SharedPreferences
        prefs.edit().remove(TEAM_VIEWER_ROLLOUT_INFO).apply()
        prefs.edit().remove(ROLLOUT_RCID).apply()

        // Remove saved Rollout from Azure Twin
        findModule(AZURE_FORESIGHT_SYSTEM)?.module?.let { module ->
            TwinCollection().apply {
                // A null value in a reported-properties patch deletes that property from the twin.
                // If the System module is not connected, this step is skipped.
                put(CLOUD_EXPLORER, null)
                module.updateReportedProperties(this)
            }
        }
        Log.d(TAG, "Rollout info removed from Reported and Shared Preferences.")
    }

    /**
     * lastOrNull means that if two entries share a name, the one added later is used.
     */
    private fun findModule(moduleName: String) =
        moduleClients?.twinModules?.lastOrNull { it.name == moduleName }

    /**
     * Handles three twin operation types and ignores the rest.
     */
    internal fun handleHubMessage(message: IotHubTransportMessage, module: ModuleClient?, moduleName: String?) {
        when (message.deviceOperationType) {
            //When we use getTwin(), we receive the desired.. and reported... JSON bodies
            DeviceOperations.DEVICE_OPERATION_TWIN_GET_RESPONSE -> {
                val twinResponseJson =
                    String(message.bytes, IotMessage.DEFAULT_IOTHUB_MESSAGE_CHARSET)
                        .run response@{
                            // The body is kept only when the response status maps to OK. Any other
                            // status gives null and no parsing.
                            IotHubStatusCode.getIotHubStatusCode(message.status.toInt())
                                .run{
                                    when (this) {
                                        IotHubStatusCode.OK -> this@response
                                        else -> null
                                    }
                                }
                        }
                twinResponseJson?.let {
                    Log.d(TAG, moduleName + " message: " + DeviceOperations.DEVICE_OPERATION_TWIN_GET_RESPONSE)
                    parseTwinJson(twinResponseJson, moduleName)
                }
            }
            // After the desired-properties subscription is acknowledged, the full twin is
            // requested, passing SYNC_TWIN_DELAY (1000).
            DeviceOperations.DEVICE_OPERATION_TWIN_SUBSCRIBE_DESIRED_PROPERTIES_RESPONSE ->{
                Log.d(TAG, "HubMessage: " + DeviceOperations.DEVICE_OPERATION_TWIN_SUBSCRIBE_DESIRED_PROPERTIES_RESPONSE)
                module?.getTwin(SYNC_TWIN_DELAY)
            }
            // The first reported-properties acknowledgement for a module not yet synced marks it
            // synced, persists that, and requests the twin again. Once synced, later
            // acknowledgements do nothing here.
            DeviceOperations.DEVICE_OPERATION_TWIN_UPDATE_REPORTED_PROPERTIES_RESPONSE -> {
                Log.d(TAG, moduleName + " -> " + DeviceOperations.DEVICE_OPERATION_TWIN_UPDATE_REPORTED_PROPERTIES_RESPONSE)
                moduleName?.let {
                    //true if Module is not synced
                    findModule(it)?.let { clientModule ->
                        (!clientModule.isDeviceSynced).let { isNotSynced ->
                            if (isNotSynced) {
                                //mark the module as synced and persist it
                                clientModule.isDeviceSynced = true
                                // The flag is also saved to plain preferences under the module's
                                // formatted key, e.g. "System_azure_sync_status".
                                saveModuleSyncStatus(clientModule.isDeviceSynced, it)
                                Log.d(TAG, "Getting Twin module for $it")
                                module?.getTwin()
                            }
                        }
                    }
                }
            }
            else -> {}
        }
        return
    }

    /**
     * Nothing happens for a null name or a name not in moduleClients.
     */
    private fun parseTwinJson(json: String, moduleName: String?){
        when {
            moduleName != null -> {
                //finds the Module in the list according to it's service
                findModule(moduleName)?.let { clientModule ->
                    Log.d(TAG, "Delegating Twin Module: $moduleName isSynced = ${clientModule.isDeviceSynced}")
                    //true if the Module is synced
                    when (clientModule.isDeviceSynced) {
                        // A synced module passes its twin JSON to ModuleController, with this
                        // service as the listener and the shared controllers map.
                        true -> {
                            ModuleController
                                .delegateJsonMessage(json, moduleName, this.baseContext ,this, controllers)
                        }
                        // A module not yet synced gets its reported properties cleared; its first
                        // reported-properties acknowledgement then marks it synced in
                        // handleHubMessage.
                        false ->{
                            Log.i(TAG, "Reset reported properties: isSynced = ${clientModule.isDeviceSynced}")
                             resetReportedValues(clientModule, json)
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a patch that sets each reported property to null. Example: reported {"a":1,"b":2}
     * gives {a:null, b:null}.
     */
    internal fun propertiesToReportNull(json: String): TwinCollection {
        var tags = TwinCollection()
        Twin.createFromPropertiesJson(json)?.let {  twin ->
            twin.reportedProperties?.let {
                it.entries.forEach { tag ->
                    tags.put(tag.key, null)
                }
            }
        }
        // With no reported properties, or JSON that yields no twin, the patch holds only
        // RESET_REPORTED set to null, so an update is still sent.
        if (tags.isEmpty()) {
            tags = TwinCollection()
            tags.put(RESET_REPORTED, null)
        }

        return tags
    }

    /**
     * Returns whether the null patch was sent without a caught error.
     */
    private fun resetReportedValues(clientModule: ClientModule, json: String): Boolean {
        val tags = propertiesToReportNull(json)
        return sendProperties(tags, clientModule)

    }

    /**
     * IOException and IllegalArgumentException are logged and give false. Any other error is
     * rethrown out of onFailure to the caller.
     */
    private fun sendProperties(properties: TwinCollection, clientModule: ClientModule): Boolean {
        return runCatching {
            Log.d(TAG, "Attempting to reset reported values for ${clientModule.name}")
            clientModule.module?.updateReportedProperties(properties)
        }
            .onFailure { error ->
                when (error) {
                    is IOException,
                    is IllegalArgumentException -> {
                        Log.d(TAG, "Unable to reset Reported Properties: ${clientModule.name}", error)
                    }
                    else -> throw error
                }
            }
            .onSuccess { response ->
                Log.d(TAG, "${clientModule.name} reported values reset.")
            }
            .isSuccess
    }

    /**
     * Unlike securePreferences, this writes to the unencrypted AZURE_SETTINGS file. It returns the
     * value passed in.
     */
    private fun saveModuleSyncStatus(isSynced: Boolean, moduleName: String): Boolean {
        // AZURE_SYNC_STATUS is a format string, so module "Foresight" gives key
        // "Foresight_azure_sync_status".
        val key = String.format(AZURE_SYNC_STATUS, moduleName)
        getSharedPreferences(AZURE_SETTINGS, Context.MODE_PRIVATE)
            ?.edit()
            ?.putBoolean(key, isSynced)
            ?.apply()
        Log.d(TAG, "$moduleName: isSynced = $isSynced saved to preferences")
        return isSynced
    }

    /**
     * Sends the parsed properties as a reported patch through the named module. A null name or
     * unknown module sends nothing, and errors are only logged.
     */
    override fun onDesiredSettingsParsed(properties: TwinCollection, moduleName: String?) {
        runCatching{
            moduleName?.let{
                findModule(moduleName).let{
                    it?.module?.updateReportedProperties(properties)
                }
            }
        }.onFailure{
            Log.e(TAG,"Failed to update state", it)
        } .onSuccess {
            false.takeIf { it }?.run{
                Log.d(TAG, "Reporting Properties: $properties")
            }
        }
    }

    /**
     * Called through OnTwinParsedListener.
     */
    override fun clearForesightData() {
        cleanUpForesightData()
    }

    /**
     * Acts only when the new status differs from the stored one. Example: stored false and new
     * true saves true and calls deviceRegistered; stored true and new true does nothing.
     */
    override fun registrationStatus(isDeviceRegistered: Boolean) {
        val isPreviouslyRegistered = securePreferences().getBoolean(REGISTRATION_STATUS, false)
        val isNotCurrentlyRegistered = isPreviouslyRegistered != isDeviceRegistered
        if (isNotCurrentlyRegistered) {
            securePreferences().edit().putBoolean(REGISTRATION_STATUS, isDeviceRegistered).apply()
            when {
                isDeviceRegistered -> deviceRegistered()
                !isDeviceRegistered -> createRegistrationNotification(
                    UNREGISTER_TEXT
                )

            }
        }
    }

    /**
     * Creates a low-importance channel without badges, and posts an icon-only notification with it
     * to enter the foreground.
     */
    private fun initForegroundNotification() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            NOTIFICATION_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        )
        channel.setShowBadge(false)
        notificationManager.createNotificationChannel(channel)
        val notificationBuilder = Notification.Builder(applicationContext, NOTIFICATION_CHANNEL_ID)
        val disabledNotification = notificationBuilder.setSmallIcon(R.drawable.ic_baseline_cloud_24).build()
        startForeground(NOTIFICATION_ID, disabledNotification)
    }

    /**
     * Logs the delay in whole minutes, truncated: 300000 ms gives "5 min" and 0 gives "0 min". It
     * then schedules ConnectionServiceJob to run no sooner than backoffPeriod, once any network is
     * present.
     */
    private fun retryConnection(backoffPeriod: Long) {
        Logging.w(
            "Foresight Device Connection",
            mapOf(
                "retryTime" to "${TimeUnit.MILLISECONDS.toMinutes(backoffPeriod)} min",
                "status" to "restarting"
            )
        )
        Log.d(TAG, "Retrying connection in $backoffPeriod ms")
        val jobScheduler = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // Every call uses MainActivity.CONNECTION_JOB_ID, so a new schedule replaces any pending
        // one and at most one retry is queued.
        jobScheduler.schedule(
            JobInfo.Builder(
                MainActivity.CONNECTION_JOB_ID,
                ComponentName(this, ConnectionServiceJob::class.java)
            )
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(backoffPeriod)
                .build()
        )
    }

    /**
     * Builds the master key and opens the encrypted file again on each call. Callers that call it
     * twice get two instances over the same file.
     */
    private fun securePreferences(): SharedPreferences {
        val masterKey = MasterKey.Builder(baseContext, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        // AES256_SIV encrypts keys deterministically, so lookups such as contains(serial) still
        // work; values use AES256_GCM.
        return EncryptedSharedPreferences.create(
            baseContext,
            SECURE_PREFERENCES,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Read and written through OnTwinParsedListener and kept in the encrypted preferences under
     * WRAP_KEY.
     */
    override fun wrapKey(): String? = securePreferences().getString(WRAP_KEY, null)

    override fun saveWrapKey(wrapKey: String) {
        securePreferences()
            .edit()
            .putString(WRAP_KEY, wrapKey).apply()
    }

    private fun logExceptions(
        error: Throwable,
        moduleConnections: ModuleConnections
    ) {
        Log.d(TAG, "Error Loading Module: $moduleConnections.", error)
        // Because the reset deletes the saved strings, the next attempt registers again and does
        // not reuse the strings that failed.
        resetForesightConnection(BACKOFF_TIME_NONE)
    }

    /* Issue Registration Callbacks */

    private fun createRegistrationNotification(contentText: String) {
        // Maps the text to its own notification ID. Any text other than the two named cases,
        // including UNREGISTER_TEXT, uses UNREGISTER_ID.
        val id = when (contentText) {
            REGISTER_TEXT -> REGISTER_ID
            REGISTERING_TEXT -> REGISTERING_ID
            else -> UNREGISTER_ID
        }

        val rwNotification = RwNotification(
            id = id,
            channelId = REGISTER_CHANNEL_ID,
            channelName = REGISTER_CHANNEL_NAME,
            groupId = null
        )
        ForesightNotificationUtils(
            title = REGISTER_TITLE,
            text = contentText,
            context = this@ConnectionService,
            notify = rwNotification,
            iconId = R.drawable.ic_baseline_cloud_done_24
        ).buildDefaultNotification()
    }

    /**
     * Binds to the metrics service after a 25-second wait on the IO dispatcher. It runs each time
     * the System module reports CONNECTED.
     */
    private fun connectMetricsService(){
        //sleep for twin to settle
        Log.d(TAG, "Start sleep...")
        CoroutineScope(AZURE_DISPATCHER)
            .launch{
                delay(25000)
                // The reply Messenger is created just before binding, so it exists when
                // onServiceConnected puts it in replyTo.
                connectionServiceMessenger = Messenger(metricsHandler)
                Log.d(TAG, "End Sleep...")
                Log.d(TAG, "Sending Ack binding message")
                Intent(CONNECTION_SERVICE_ACTION).also {
                    it.setClassName(APP_PACKAGE, METRICS_PACKAGE)
                    bindService(it, metricsConnection, Context.BIND_AUTO_CREATE)
                }
                // Set after bindService is called, whatever bindService returned.
                isMetricsBound.set(true)
            }
    }

    /**
     * Clears both messengers and the flag. The binding itself is left to onDestroy.
     */
    private fun disconnectMetricsService(){
        if(isMetricsBound.get()) {
            metricsServiceMessenger = null
            connectionServiceMessenger = null
            isMetricsBound.set(false)
        }
    }

    // Forwards a metric received from the metrics service to the System module.
    private fun processMetric(msg: Message){
        // Extract our message
        val b = msg.data
        // Every field is read through the bundle, which is null-safe for all but the date range.
        val reportData = b?.getString(METRICS_EVENT_MESSAGE)
        val telEvent = b?.getString(METRICS_TELEMETRY_KEY)
        val telDateRange = b.getString(METRICS_DATE_RANGE)
        val formattedMetrics = b?.getBoolean(METRICS_FORMATTED_KEY, false)

        runCatching {
            IotMessage(
                reportData?.toByteArray(charset = Charsets.UTF_8)
            ).apply{
                setProperty(METRICS_TELEMETRY_TYPE, telEvent)
                // Add date range for persisted metrics
                if(formattedMetrics == true){
                    setProperty(METRICS_DATE_RANGE, telDateRange)
                }
                if(formattedMetrics == false){
                    // Add static values for non-formatted metrics
                    setProperty(METRICS_SERIAL, DeviceDataUtils.getDeviceSerialNumber(this@ConnectionService))
                    setProperty(METRICS_VERSION, "10034194")
                }
            }
        }.mapCatching {
            // The metric is dropped silently if the System module is not connected. A client
            // closed after a disconnect throws, which is logged as a failed metric.
            findModule(AZURE_FORESIGHT_SYSTEM)?.module?.sendEventAsync(it,null,null)
        }.onSuccess {
            Log.d(TAG, "SUCCESS: Metric Type = $telEvent" )
        }.exceptionOrNull()?.run {
            Log.d(TAG, "FAILED: Unable to send Metric Type = $telEvent" )
        }
    }

    /**
     * Does nothing when the main module is already connected. Otherwise it shows the registering
     * notification and resets with no backoff, which triggers a fresh registration.
     */
    private fun deviceRegistered() {
        findModule(AZURE_FORESIGHT_MAIN).run {
            val moduleFound = this != null
            when(moduleFound) {
                true ->  null
                else -> {
                    Log.i(TAG, "Resetting Connection in 0 due to deviceRegistered()")
                    createRegistrationNotification(REGISTERING_TEXT)
                    resetForesightConnection(BACKOFF_TIME_NONE)
                }
            }
        }
    }

    /**
     * Timing values are in milliseconds: BACKOFF_TIME_DEFAULT is 1800000 and BACKOFF_TIME_SHORT is
     * 300000.
     */
    companion object {
        private const val APP_PACKAGE = "com.dorritix.deviceagent"

        /**
         * Used with String.format, where %s is the module name.
         */
        const val AZURE_SYNC_STATUS = "%s_azure_sync_status"
        const val AZURE_SETTINGS = "AZURE_SETTINGS"
        const val WRAP_KEY = "wrap_key"

        private const val CONNECTION_SERVICE_ACTION = "com.dorritix.deviceagent.connection_service_action"

        private const val NOTIFICATION_CHANNEL_ID= "com.dorritix.deviceagent.connection_service"
        private const val NOTIFICATION_CHANNEL_NAME = "Vantage Device Agent"
        private const val NOTIFICATION_ID = 1958

        // Registration
        private const val REGISTER_CHANNEL_ID = "com.dorritix.deviceagent.connection_registration"
        private const val REGISTER_CHANNEL_NAME = "Vantage Cloud Registration"
        private const val REGISTER_TEXT = "Device Registered"
        private const val REGISTERING_TEXT = "Device Registering"
        private const val UNREGISTER_TEXT = "Device Unregistered"
        private const val REGISTER_TITLE = "Vantage Cloud Sync"
        private const val REGISTRATION_STATUS = "registrationStatus"
        private const val REGISTER_ID = 1960
        private const val UNREGISTER_ID = 1962
        private const val REGISTERING_ID = 1963

        const val CLOUD_EXPLORER = "cloudExplorer"

        const val SYNC_TWIN_DELAY = 1000

        // Foresight Collections
        const val APPS = "Apps"
        const val AZURE_FORESIGHT_MAIN = "Foresight"
        const val AZURE_FORESIGHT_COMPANION = "Companion"
        const val AZURE_FORESIGHT_SYSTEM = "System"
        const val AZURE_FORESIGHT_APP_STORE = "AppStore"
        const val AZURE_FORESIGHT_CATALOG = "Catalog"

        private const val RESET_REPORTED = "resetValues"
        private const val ROLLOUT_RCID = "rollout_rcid"

        private const val TEAM_VIEWER_ROLLOUT_INFO = "rolloutInfo"

        private const val TAG = "ConnectionService"

        private const val METRICS_PACKAGE = "com.dorritix.deviceagent.metrics.MetricsService"
        private const val METRICS_CONNECTED = "metricsAck"
        private const val METRICS_EVENT_MESSAGE = "eventMessage"
        private const val METRICS_TELEMETRY_KEY = "telemetryType"
        private const val METRICS_TELEMETRY_TYPE = "TelemetryType"
        private const val METRICS_FORMATTED_KEY = "formattedMetrics"
        private const val METRICS_DATE_RANGE = "MetricsDateRange"
        private const val METRICS_SERIAL = "serial"
        private const val METRICS_VERSION = "version"

        // Method results
        const val METHOD_SUCCESS = 0
        const val METHOD_FAILED_INVOKE = 1
        const val METHOD_FAILED_MISSING = 2
        const val METHOD_FAILED_NOT_FOUND = 3

        // Timings
        val BACKOFF_TIME_DEFAULT = TimeUnit.MINUTES.toMillis(30)
        val BACKOFF_TIME_SHORT = TimeUnit.MINUTES.toMillis(5)


        /**
         * All coroutines started here run on the IO pool.
         */
        val AZURE_DISPATCHER: CoroutineDispatcher = Dispatchers.IO

        const val BACKOFF_TIME_NONE = 0L
        const val SECURE_PREFERENCES = "secure_preferences"

        /**
         * Enum order matches the METHOD_* Int constants 0 to 3, so an Int result maps to its entry
         * by ordinal.
         */
        enum class MethodStatus(val value: String) {
            // Success values
            METHOD_SUCCESS("success"),

            // Failed values
            METHOD_FAILED_INVOKE("failed"),
            METHOD_FAILED_MISSING("failed"),
            METHOD_FAILED_NOT_FOUND("failed");

            companion object{
                /**
                 * Indexes values() by ordinal: 0 gives "success" and 1 to 3 give "failed". Any
                 * other Int throws ArrayIndexOutOfBoundsException.
                 */
                fun valueString(predicate: Int) = values()[predicate].value
                fun isSuccess(predicate: Int) = values()[predicate].value == "success"
            }
        }
    }
}
