package com.dorritix.deviceagent.utils.application

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.microsoft.azure.sdk.iot.device.twin.TwinCollection
import com.dorritix.deviceagent.OnTwinParsedListener
import com.dorritix.deviceagent.PermissionWhitelist
import com.dorritix.deviceagent.model.cloud.AppUninstallRequest
import com.dorritix.deviceagent.utils.logging.LoggingUtils
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object AppUtils {

    const val TAG = "ApplicationUtils"

    // Keys used in the reported app details
    const val APK_PACKAGE_NAME = "packageName"

    private const val APK_ENABLED = "isAppEnabled"
    private const val APK_SIDE_LOADED = "side_loaded"
    private const val APK_INSTALLER = "installedBy"
    private const val APK_VERSION_CODE = "versionCode"
    private const val APK_FIRMWARE_INSTALLED = "firmware_installed"
    private const val APK_DOWNLOAD_PREFIX = "apk_download_"
    private const val APK_DOWNLOAD_SUFFIX = ".apk"
    private const val IOT_APK_VERSION_CODE = "VersionCode"
    private const val INSTALL_REASON_REGEX = """\[(.*?)(\]|\:)"""
    private const val ERROR_STREAM_CAUSE = "Caused by: "
    private const val INSTALLER_APK = "com.dorritix.deviceagent"
    private const val APP_PACKAGE = "com.dorritix.deviceagent"
    private const val APP_UNINSTALL_ACTION = "com.dorritix.deviceagent.appcontroller.uninstall"

    // Legacy Device Agent description constants
    private const val LEGACY_DEVICE_AGENT_PKG = "net.agreeyamobility.kratos.service"
    private const val LEGACY_DEVICE_AGENT_STOP_VERSION = 9000000L

    // Device models that get the legacy Device Agent APK
    private const val PICARD = "T1100G"
    private const val KIRK = "T1200G"

    fun downloadApk(context: Context, url: String): File? {
        return try {
            // Create new temp APK file to download to
            val tempApk =
                File.createTempFile(APK_DOWNLOAD_PREFIX, APK_DOWNLOAD_SUFFIX, context.filesDir)
            // createTempFile has already created the file. Deleting it is harmless because
            // openFileOutput below recreates it under the same name.
            if (tempApk.exists()) tempApk.delete() // Remove the file if the above creates it

            // Download the APK
            val tempUrl = URL(url)
            // openFileOutput writes by bare name into context.filesDir, the directory
            // createTempFile used, so the bytes land at tempApk's path.
            tempUrl.openStream().use { input ->
                context.openFileOutput(tempApk.name, Context.MODE_PRIVATE).use { output ->
                    input.copyTo(output)
                }
            }

            tempApk
        } catch (t: Throwable) {
            // Any failure, including a malformed URL or a network error, yields null rather than
            // throwing.
            Log.e(TAG, "Failed to download APK", t)
            null
        }
    }

    @Throws(IOException::class)
    fun installApk(apk: File, context: Context? = null): Pair<Boolean, String> {
        // Install APK
        val process = Runtime.getRuntime().exec(
            arrayOf(
                "/bin/sh", "-c", installCommand(apk, context)
            )
        )
        // Reading stdout to the end waits for pm to finish before stderr is examined.
        val result = runCatching {
            process.inputStream.bufferedReader().use { it.readText() }
        }
        result.exceptionOrNull()?.let { e -> Log.e(TAG, "Failed to read result of APK install", e) }

        val installState = result.getOrNull()?.let { installState(it) } ?: false
        val installReason =
            installReason(result.getOrNull()) ?: installReasonError(process)
        // Releases the process and its streams once its output has been read.
        process.destroy()
        return Pair(installState, installReason)
    }

    private fun installState(installResult: String): Boolean {
        // Locale.ROOT keeps uppercasing independent of the device locale. "Success" or "success"
        // anywhere in the output counts as installed.
        return installResult.trim().uppercase(Locale.ROOT).contains("SUCCESS")
    }

    private fun installReason(installResult: String?): String? {
        val regex = INSTALL_REASON_REGEX.toRegex()
        val matchResult = runCatching {
            // The lazy match ends at the first ']' or ':', which is then normalised to ']'. For
            // example "Failure [INSTALL_FAILED_OLDER_SDK: x]" gives "[INSTALL_FAILED_OLDER_SDK]".
            // Output without brackets, such as "Success", gives null.
            installResult?.let { regex.find(it) }?.value?.replace(":", "]")
        }
        matchResult.exceptionOrNull()
            ?.let { e -> Log.e(TAG, "Unable to parse Install Reason: $installResult", e) }
        if (matchResult.isSuccess) Log.e(
            TAG,
            "Install Reason parsed from Runtime command: ${matchResult.getOrNull()}"
        )
        return matchResult.getOrNull()
    }

    private fun installReasonError(process: Process): String {
        var installFail: String? = null
        process.errorStream.bufferedReader().use { reader ->
            reader.lines().forEach { currLine ->
                if (currLine.contains(ERROR_STREAM_CAUSE)) {
                    Log.d(TAG, "Install Error Stream: $currLine")
                    // Keep the last matching line
                    installFail = currLine
                }
            }
        }
        val matchResult = runCatching {
            // Keeps the text after the last colon, so "Caused by: java.lang.SecurityException:
            // denied" gives "denied". With no colon, lastIndexOf returns -1 and the whole line is
            // kept.
            installFail?.substring(installFail.lastIndexOf(":") + 1)?.trim()
        }
        if (matchResult.isFailure) Log.w(TAG, "Install Error Reason parsing failed")
        // An empty string means no "Caused by: " line appeared on stderr.
        return matchResult.getOrNull() ?: ""
    }

    private fun installCommand(apk: File, context: Context? = null): String {
        // pm install -S reads exactly that many bytes from stdin, so the size must match the file
        // being piped. -i records this package as the installer.
        var installCommand =
            "cat ${apk} | pm install -S ${apk.length()} -i $INSTALLER_APK"

        // Add -g argument to standard install command if we are whitelisted on device
        if (context?.let { PermissionWhitelist.authenticate(apk, it) } == true) installCommand += " -g"
        return installCommand
    }

    private fun installAssetApk(context: Context, apkFile: String) {
        val tempApk = File(context.filesDir, "temp-$apkFile")

        context.assets.open(apkFile).use { input ->
            context.openFileOutput(tempApk.name, Context.MODE_PRIVATE).use { output ->
                input.copyTo(output)
            }
        }


        // No context is passed, so asset installs never get -g. The first value is the install
        // success flag.
        val (killed, reason) = installApk(tempApk)
        Log.i(TAG, "$apkFile killed -> $killed, reason -> $reason")

        if (tempApk.exists()) {
            tempApk.delete()
        }
    }

    suspend fun uninstallApp(
        context: Context, request: AppUninstallRequest
    ): Boolean = suspendCoroutine { continuation ->
        // Register receiver to get uninstall result
        val uninstallResult = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                // Unregistering on the first broadcast ensures the continuation is resumed only
                // once; a second resume would throw.
                receiverContext.unregisterReceiver(this)
                // A missing status is treated as failure. Any status other than STATUS_SUCCESS
                // resumes with false.
                val status = intent.getIntExtra(
                    PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE
                )
                continuation.resume(status == PackageInstaller.STATUS_SUCCESS)
            }
        }
        Log.i(TAG, "Uninstalling ${request.packageName}")
        // Registered before uninstall() so the result broadcast cannot arrive unobserved.
        context.registerReceiver(
            uninstallResult, IntentFilter(APP_UNINSTALL_ACTION)
        )

        // Generate broadcast callback and uninstall; the installer adds the status to the mutable
        // intent.
        val intentSender = PendingIntent.getBroadcast(
            context,
            0,
            Intent(APP_UNINSTALL_ACTION),
            PendingIntent.FLAG_MUTABLE
        ).intentSender
        val packageInstaller = context.packageManager.packageInstaller
        packageInstaller.uninstall(request.packageName, intentSender)

        // Logged as soon as the uninstall is requested, before its outcome is known.
        LoggingUtils.logUninstalledApk(request.packageName)
    }

    /**
     * Returns the applications installed on the device based on the filter string, which could
     * be 'System', 'Foresight', or null.
     */
    fun appsInstalledOnDevice(pm: PackageManager, filter: String?): Map<String, ApplicationInfo> {
        // Filters match exactly and case-sensitively. Any other value, including null, returns
        // every app.
        val installedApps = when (filter) {
            // System level apps are identified by ApplicationInfo.FLAG_SYSTEM
            "System" -> {
                pm.getInstalledApplications(0).filter { it.flags and ApplicationInfo.FLAG_SYSTEM == ApplicationInfo.FLAG_SYSTEM }
            }
            // Apps without the system flag
            "Foresight" -> {
                pm.getInstalledApplications(0).filter { (it.flags and ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM }
            }

            // Retrieves all installed applications on device if we do not define a filter
            else -> pm.getInstalledApplications(0)
        }

        // Return the selected applications, by package name
        return installedApps.associateBy({ it.packageName }, { it })
    }

    /**
     * Report app list through the twin listener.
     *
     * @param pm The PackageManager for querying app details.
     * @param twinListener Listener for reporting twin settings.
     * @param moduleName Name of the module (e.g., "System", "Foresight").
     * @param appListToReport Map of app package names to ApplicationInfo.
     * @param uninstalledListToReport List of keys to report as removed (null values).
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun reportAppList(
        pm: PackageManager,
        twinListener: OnTwinParsedListener,
        moduleName: String,
        appListToReport: Map<String, ApplicationInfo>,
        uninstalledListToReport: List<String>?
    ) {
        val reportedApps: MutableMap<String, Any?> = mutableMapOf()

        // Populate the app list. For each app, get its corresponding details and file this in
        // the reportedApps map
        appListToReport.forEach { (_, app) ->
            val packageName = app.packageName

            // Get the installer package name, falling back to 'side_loaded' for
            // Foresight and 'firmware_installed' otherwise
            val installerInFirmware = if (moduleName == "Foresight") {
                // getInstallerPackageName returns null when no installer was recorded.
                pm.getInstallerPackageName(app.packageName) ?: APK_SIDE_LOADED
            } else {
                pm.getInstallerPackageName(app.packageName) ?: APK_FIRMWARE_INSTALLED
            }
            // Throws NameNotFoundException if the app was removed after the list was built.
            val versionCode = pm.getPackageInfo(app.packageName, 0).longVersionCode
            val isAppEnabled = app.enabled

            // Details reported for each app, keyed by package name without dots
            reportedApps[packageName.replace(".", "")] = mapOf(
                APK_VERSION_CODE to versionCode.toString(),
                APK_INSTALLER to installerInFirmware,
                APK_ENABLED to isAppEnabled,
                APK_PACKAGE_NAME to packageName
            )
        }

        // A null value removes the property from the reported twin. These names are used
        // unchanged, so they must already be in the dot-less key form.
        uninstalledListToReport?.forEach { packageName -> reportedApps[packageName] = null }

        // Wrap the app map in a twin collection
        val reportedProps = TwinCollection().apply {
            put("Apps", reportedApps)
        }

        // Hand the collection to the twin listener together with the module name
        twinListener.onDesiredSettingsParsed(reportedProps, moduleName)
    }

    fun versionOfPackage(pm: PackageManager, packageName: String): Long? {
        var frameworkVersionCode: Long? = null
        var frameworkAppExists = true

        try {
            frameworkVersionCode = pm.getPackageInfo(packageName, 0).longVersionCode
        } catch (e: Exception) {
            frameworkAppExists = false
        }

        // Any lookup failure, not just a missing package, reports null.
        return if (frameworkAppExists) frameworkVersionCode else null
    }

    fun versionOfIotPackage(collection: TwinCollection): Long? {
        // A missing key stringifies to "null", so it yields null, as does any non-numeric value.
        return collection[IOT_APK_VERSION_CODE].toString().toLongOrNull()
    }

    fun stopLegacyDeviceAgent(context: Context) {
        try {
            // From API 33 the flags-object overload replaces the deprecated int overload.
            val currentVC = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                context.packageManager.getPackageInfo(
                    LEGACY_DEVICE_AGENT_PKG,
                    PackageManager.PackageInfoFlags.of(0)
                ).longVersionCode
            else
                context.packageManager.getPackageInfo(LEGACY_DEVICE_AGENT_PKG, 0).longVersionCode

            // Only versions below 9000000 are replaced from assets, and only on the T1100G and
            // T1200G models. Other models are left untouched.
            if (currentVC < LEGACY_DEVICE_AGENT_STOP_VERSION) {
                val apkName = when (Build.MODEL) {
                    PICARD, KIRK -> "LegacyDeviceAgent_HMT.apk"
                    else -> ""
                }

                if (apkName.isNotEmpty()) {
                    installAssetApk(context, apkName)
                }

            } else {
                Log.i(TAG, "Legacy DeviceAgent Stopped")
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // An absent legacy package needs no action.
            Log.i(TAG, "Legacy DeviceAgent not found")
        }
    }
}
