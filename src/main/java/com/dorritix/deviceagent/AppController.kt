package com.dorritix.deviceagent

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.util.Log
import com.microsoft.azure.sdk.iot.device.twin.DirectMethodPayload
import com.microsoft.azure.sdk.iot.device.twin.DirectMethodResponse
import com.microsoft.azure.sdk.iot.device.twin.TwinCollection
import com.dorritix.deviceagent.model.cloud.AppUninstallRequest
import com.dorritix.deviceagent.model.headset.RwNotification
import com.dorritix.deviceagent.utils.ForesightNotificationUtils
import com.dorritix.deviceagent.utils.application.AppUtils
import com.dorritix.deviceagent.utils.logging.LoggingUtils
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/***
 * Functions associated with installing or uninstalling apps on the device
 */
class AppController {

    enum class State
    {
        UNKNOWN,
        DOWNLOADING,
        DOWNLOAD_FAILED,
        VALIDATING_SHA_FAILED,
        INSTALLING,
        INSTALLING_FAILED,
        INSTALLING_SUCCEEDED,
        INSTALL_CANCELLED;

        companion object {
            /**
             * For the specific string return, convert to the supported State enum, or
             * return UNKNOWN if not found.
             */
            fun fromString(string: String?): State {
                // Null or blank input maps to UNKNOWN without calling valueOf.
                return if (string.isNullOrBlank()) UNKNOWN
                else string.let { controlTag ->
                    try {
                        // Matching ignores case, e.g. "installing" gives INSTALLING. Locale.ROOT
                        // keeps the uppercasing independent of the device locale.
                        valueOf(controlTag.uppercase(Locale.ROOT))
                    } catch (e: IllegalArgumentException) {
                        // Any string that names no constant maps to UNKNOWN instead of throwing.
                        UNKNOWN
                    }
                }
            }
        }
    }

    /**
     * Create a notification
     */
    private fun createExpandableNotification(context: Context, messageList : Set<String>, title : String): ForesightNotificationUtils {

        val notification = RwNotification(
            NOTIFICATION_ID,
            NOTIFICATION_CHANNEL_ID,
            NOTIFICATION_CHANNEL_NAME,
            NOTIFICATION_GROUP_ID)

        // launch the notification to say apps are being installed or removed
        val verb = if (title == NOTIFICATION_INSTALL_TITLE) NOTIFICATION_ACTION_INSTALLING else NOTIFICATION_ACTION_UNINSTALL
        // The title decides the verb, so any title other than the install title reads "Removing".
        // The count is of distinct non-empty app names, which can be lower than the number of
        // packages, e.g. "Installing 2 Applications" for three packages when two share a name.
        return ForesightNotificationUtils(
            title,
            "$verb ${messageList.size} Applications",
            context,
            notification, R.drawable.ic_baseline_cloud_download_24
        ).buildExpandableNotification(messageList)
    }

    /**
     * Install Notification Details
     */
    companion object
    {
        const val TWIN_DOWNLOAD_URL = "DownloadUrl"
        // Install entries are read with this exact key. Uninstall entries are read with lowercase
        // "packageName" in buildUninstallList.
        const val TWIN_PACKAGE = "PackageName"
        const val TWIN_APP_NAME = "App"
        private const val TAG = "AppController"

        private const val NOTIFICATION_CHANNEL_ID = "com.dorritix.deviceagent.app_controller"
        private const val NOTIFICATION_CHANNEL_NAME = "DorriTix Cloud Sync"
        private const val NOTIFICATION_ACTION_UNINSTALL = "Removing"
        private const val NOTIFICATION_ACTION_INSTALLING = "Installing"
        // Install and uninstall notifications share this ID, channel and group.
        private const val NOTIFICATION_ID = 1959
        private const val NOTIFICATION_INSTALL_TITLE = "$NOTIFICATION_CHANNEL_NAME: App Install"
        private const val NOTIFICATION_INSTALL_RESULT = "Application(s) Installed"
        private const val NOTIFICATION_GROUP_ID = "com.dorritix.deviceagent.app_group"
        private const val NOTIFICATION_UNINSTALL_TITLE = "$NOTIFICATION_CHANNEL_NAME: App Uninstall"
        private const val NOTIFICATION_UNINSTALL_RESULT = "Application(s) Uninstalled"
        private const val INSTALLER_PACKAGE = "com.dorritix.deviceagent"
        private const val APP_UNINSTALL_METHOD = "app_uninstall"

        private const val LEGACY_DEVICE_AGENT_PKG = "net.agreeyamobility.kratos.service"
    }

    /**
     * Interpret the desired properties on App Install!
     *
     * @param twinParsedListener Reference to an interface contract we can exercise to report on the currently installed apps
     * @param properties This is a tuple first/second twin properties - the first parameter is the install list and the second
     * is the list of apps to uninstall
     */
    fun parseTwinJson(context: Context, twinParsedListener: OnTwinParsedListener, properties: Pair<List<TwinCollection>?,List<TwinCollection>?>, moduleName : String) {

        val packageManager = context.packageManager

        // extract a list of all apps that are candidates for installation from the twin
        val appList = parseDesiredForAppsToInstall(properties)

        // remove all apps from the list that have already been installed
        val filteredAppToInstall = mutableMapOf<String, TwinCollection>()
        // appList is a HashMap, so the order in which packages are checked and installed is not
        // fixed.
        for (app in appList)
        {
            // get version code of the installed package
            val packageVersion = AppUtils.versionOfPackage(context.packageManager, app.key) ?: 0

            // is the incoming version more current than the installed version?
            val twinVersion = AppUtils.versionOfIotPackage(app.value) ?: 0
            // Both versions default to 0, so a package that is not installed is picked up for any
            // positive twin version, while a twin entry with no readable version is never
            // installed. Equal or lower twin versions are skipped, so this never downgrades or
            // reinstalls.
            if (twinVersion > packageVersion)
            {
                filteredAppToInstall[app.key] = app.value
            }
        }

        val filteredAppSet = filteredAppToInstall.keys
        if (filteredAppSet.isNotEmpty()) {
            Log.i(TAG, "Apps to Install: $filteredAppSet")
        }

        //then install/upgrade
        if (filteredAppToInstall.isNotEmpty()) {

            // launch the notification to say apps are being installed
            // Add the notification group
            val notification = createExpandableNotification(
                context,
                appNames(filteredAppToInstall),NOTIFICATION_INSTALL_TITLE)

            // iterate over the filtered list of apps and install them
            for (app in filteredAppToInstall) {
                installDesiredApp(context, app.value)
                //todo Do we need to base it on actual installation success? We could when using install/uninstall responses
            }

            // The count is the number of packages attempted, because the result of
            // installDesiredApp is not checked.
            notification.updateContentText("${filteredAppToInstall.size} $NOTIFICATION_INSTALL_RESULT")
        }

        // This is read after the install loop, so packages installed above are included in the
        // report.
        val installedApps  = AppUtils.appsInstalledOnDevice(packageManager, "Foresight")
        // compare installed apps with list to remove to identify the passed apps for the first time.
        // e.g. app is in installedApp list but not desired on uninstall list (this is first time)

        //finally collate the now installed apps and with uninstalled apps.
        val uninstallList = properties.second?.let {
            buildUninstallList(
                it,
                installedApps
            )
        }

        // push this back up to our cloud service
        AppUtils.reportAppList(packageManager, twinParsedListener, moduleName, installedApps, uninstallList)
    }

    /**
     * Converts a list of package name/versions to a list of their appNames
     */
    private fun appNames(appList : Map<String, TwinCollection>) : Set<String> {
        val appNames = mutableSetOf<String>()
        for (app in appList) {
            // Entries without an App name are skipped, and duplicate names collapse into one.
            val curApp = app.value.get(TWIN_APP_NAME) as? String
            if (!curApp.isNullOrEmpty()) {
                appNames.add(curApp)
            }
        }

        // A read-only copy is returned so callers cannot add to the set.
        return appNames.toSet()
    }

    /**
     * Converts a list of installed packages to a list of their appNames
     */
    private fun appNames(context: Context, appList : Map<String, ApplicationInfo>) : Set<String> {
        val appNames = mutableSetOf<String>()
        for (app in appList) {
            val curApp = context.packageManager.getApplicationLabel(app.value)
            if (!curApp.isNullOrEmpty()) {
                appNames.add(curApp.toString())
            }
        }

        return appNames.toSet()
    }


    /**
     * Parse the desired properties of the twin to find the list of apps
     * that we want to install
     */
    private fun parseDesiredForAppsToInstall(properties: Pair<List<TwinCollection>?,List<TwinCollection>?>) : HashMap<String,TwinCollection> {

        // An empty install list is treated the same as a missing one.
        val desiredList = properties.first?.takeIf { it.isNotEmpty() }
        val localApps = HashMap<String, TwinCollection>()
        if (desiredList != null)
        {
            // step #1 step through the parcels and extract the app details from the parcel
            for (tc: TwinCollection? in desiredList)
            {
                // An entry needs both a PackageName string and a non-null DownloadUrl. A later
                // entry for the same package replaces an earlier one.
                val packageName = tc?.get(TWIN_PACKAGE) as? String
                if (packageName != null)
                {
                    val downloadUrl = tc.get(TWIN_DOWNLOAD_URL)
                    if (downloadUrl != null)
                    {
                        // lots of tests, but this satisfies kotlins null checking to interpret the correct type.
                        localApps[packageName] = tc
                    }
                }
            }
        }

        return localApps
    }

    /**
     * Compare a list of requested packages with the current list of installed apps
     * and return the packages that are not installed.
     */
    private fun buildUninstallList(list : List<TwinCollection>?, prevInstalledApps: Map<String, ApplicationInfo>) : List<String>? {
        var uninstall = mutableListOf<String>()
        if (list != null) {
            for (app in list)
            {
                // is the previously installed app currently installed
                val key = app.get("packageName") as? String
                if (key != null)
                {
                    // Entries whose package is currently installed are left out. The rest go in
                    // with every '.' removed, e.g. "com.example.app" becomes "comexampleapp".
                    // Entries without a lowercase "packageName" string add nothing.
                    if (prevInstalledApps.containsKey(key))
                    {
                        continue
                    }
                }

                // if not found add it to the removal list, otherwise leave it out
                // just write the packge
                (app.get("packageName") as? String)?.let { uninstall.add(it.replace(".", "")) }
            }
        }

        // An empty result becomes null rather than an empty list.
        return if (uninstall.isEmpty()) null  else uninstall
    }

    /**
     * Download and install an APK
     */
    private fun installDesiredApp(context: Context, app: TwinCollection): Boolean {

        Log.d(TAG, "Downloading ${app.get("PackageName")}")
        LoggingUtils.logDownloadingApk(app.get(TWIN_DOWNLOAD_URL) as String)
        val downloadedFile = AppUtils.downloadApk(context,
            app.get("DownloadUrl")
                .toString()
        )
        if (downloadedFile == null)
        {
            Log.e(TAG, "Failed to download app ${app.get("App")}")
            return false
        } else {
            LoggingUtils.logDownloadedApk(app.get(TWIN_DOWNLOAD_URL) as String)
        }
        Log.d(TAG, "Installing desired APK: ${app.get("PackageName")}")
        val installedApp = AppUtils.installApk(downloadedFile, context)
        if (!installedApp.first)
        {
            Log.e(TAG, "Failed to install app ${app.get("DownloadUrl")}, Reason = ${installedApp.second}")
        } else {
            // log installation
            LoggingUtils.logInstalledApk(app.get(TWIN_PACKAGE) as String)
        }

        // The downloaded APK is removed whether or not the install succeeded.
        if (downloadedFile.exists())
        {
            Log.d(TAG, "Cleaning up downloaded file: ${app.get("App")}")
            downloadedFile.delete()
        }

        // return state of app installation
        return installedApp.first
    }

    /***
     * Handle the app uninstall direct method. Returns null when the method is not an uninstall request.
     **/
    fun uninstallApplication(context: Context, methodName : String, data: DirectMethodPayload) : DirectMethodResponse? {

        // The method name must match exactly. Any other method gets null so the caller can route
        // it elsewhere.
        if (methodName == APP_UNINSTALL_METHOD) {
            val args = parseUninstallRequest(data)
            var response: DirectMethodResponse? = null

            if (args != null) {
                // do the uninstall on a background thread.
                runBlocking {
                    response = async {
                        uninstallStatus(AppUtils.uninstallApp(context, args), args.packageName)
                    }.await()
                }

                // if we got a good result, exit at this point, otherwise continue to drop
                // out and generate the baseline error message return
                if (response != null) {
                    return response
                }
            }

            // Status 3 covers a missing payload, a payload that fails to parse, and a payload that
            // parses to null.
            val jsonResponse = "{\"status\":3,\"error\":\"Invalid arguments for method $methodName\"}"
            return DirectMethodResponse(
                3,
                jsonResponse
            )
        }

        return null
    }

    internal fun uninstallStatus(success: Boolean, app: String) : DirectMethodResponse {

        val status = if (success) "Uninstall Success" else "Uninstall Failed"
        // 0 means the uninstall succeeded and 1 means it failed. Invalid arguments are reported
        // separately with 3.
        val statusCode = if (success) 0 else 1
        val resString = mapOf(
            Pair("packageName", app),
            Pair("state", status)
            )

        return DirectMethodResponse(statusCode, resString)
    }

    private fun parseUninstallRequest(methodData : DirectMethodPayload?): AppUninstallRequest? {

        // Parse exceptions are captured here rather than thrown. A null payload is a success with
        // a null result.
        val incomingJsonResult = runCatching {

            // extract the incoming payload as a json string.
            val json = methodData?.payloadAsJsonString

            // construct components to parse contents of the incoming message
            return@runCatching if (json != null) {
                val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
                val adapter = moshi.adapter(AppUninstallRequest::class.java)
                adapter.fromJson(json)
            } else null
        }

        // verify everything parsed smoothly!
        incomingJsonResult.exceptionOrNull()
            ?.let { error ->
                Log.w(TAG, "Unable to parse app uninstall arguments", error)
            }

        // log the request for us to uninstall an app
        if (incomingJsonResult.isSuccess) {
            // The request can still be null here, when the payload is null or the JSON decodes to
            // null.
            val request = incomingJsonResult.getOrNull()
            Log.i(TAG, "Request to uninstall ${request?.packageName}")
        }

        // return the outcome of this operation
        return incomingJsonResult.getOrNull()
    }

    /***
     * Uninstall all applications that are currently in a foresight package
     */
    fun uninstallForesightInstalledApps(context: Context) {
        // This starts the work on the IO dispatcher and returns at once, without waiting for the
        // uninstalls to finish.
        CoroutineScope(Dispatchers.IO).launch {
            // only remove the apps this agent installed
            val foresightApps = AppUtils.appsInstalledOnDevice(context.packageManager, "Foresight")
                .filter { installerPackageName(context, it.key) == INSTALLER_PACKAGE }
            uninstallApp(foresightApps, context)
        }
    }

    /**
     * Verify if we are the installer for an app.
     */
    internal fun installerPackageName(context: Context, packageName : String) : String? {

        // verify the package belongs to this installer app.
        var packageInstaller : String? = null
        // Above Q means API 30 or later, where getInstallSourceInfo is used. It throws for an
        // unknown package, and that case is turned into a null installer here.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
        {
            // find the sourceinfo for the package
            val packageSourceInfo = runCatching { context.packageManager.getInstallSourceInfo(packageName) }

            // provide a log error if it failed to find the package
            packageSourceInfo.exceptionOrNull()?.let { error ->
                Log.e(TAG, "Failed to find installed package: $packageName")
            }

            // if the find failed, we will get null, otherwise we will find its installer
            packageInstaller = packageSourceInfo.getOrNull()?.installingPackageName
        }
        else
        {
            packageInstaller = context.packageManager.getInstallerPackageName(packageName)
        }

        return packageInstaller
    }

    /**
     * Iterate over a list of packages and show the user we are uninstalling them then uninstall
     */
    internal suspend fun uninstallApp(
        appList: Map<String, ApplicationInfo>,
        context: Context
    ) {

        // launch the notification to say apps are being uninstalled
        val notification = createExpandableNotification(
            context,
            appNames(context, appList),NOTIFICATION_UNINSTALL_TITLE)

        // uninstall packages
        for (app in appList) {
            AppUtils.uninstallApp(
                context, AppUninstallRequest(
                    app.key
                )
            )
            // The result of AppUtils.uninstallApp is not checked, so this line is logged for every
            // package.
            Log.d(TAG, "${app.key} uninstalled.")
        }

        // update notification to say the number uninstalled
        notification.updateContentText("${appList.size} $NOTIFICATION_UNINSTALL_RESULT")
    }


}
