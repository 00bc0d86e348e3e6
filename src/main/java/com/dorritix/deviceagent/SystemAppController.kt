/*
 * Installs and removes apps on the device as directed by an Azure IoT device twin or a direct
 * method. parseTwinJson picks the desired apps that need work, either from the twin's desired vs.
 * reported properties or from the packages already on the device. It installs this agent's own
 * package ahead of the others. installDesiredApp downloads each APK, checks its SHA-256 and
 * installs it, and reportState sends a status update to the listener at every step. handleMethod
 * serves the app_uninstall direct method, and invokeDirectMethod blocks the caller until
 * installAndAwait finishes.
 */
package com.dorritix.deviceagent

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.util.Log
import com.microsoft.azure.sdk.iot.device.twin.DirectMethodResponse
import com.microsoft.azure.sdk.iot.device.twin.Twin
import com.microsoft.azure.sdk.iot.device.twin.TwinCollection
import com.dorritix.deviceagent.model.cloud.AppUninstallRequest
import com.dorritix.deviceagent.model.cloud.DirectMethodInfo
import com.dorritix.deviceagent.utils.JsonUtils
import com.dorritix.deviceagent.utils.application.AppUtils
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.apache.commons.codec.digest.DigestUtils

class SystemAppController {
    companion object {
        private const val TAG = "SystemAppController"

        /**
         * Keys read from each desired app's TwinCollection and written back in reported entries.
         */
        private const val FIELD_PACKAGE_NAME = "packageName"
        private const val FIELD_APK_FILE = "apkFile"
        private const val FIELD_SHA = "sha256Hash"
        private const val FIELD_VERSION = "version"
        const val FIELD_IP_ADDRESS = "IPAddress"
        private const val FIELD_STATUS = "status"
        private const val FIELD_REASON = "reason"

        private const val APP_UNINSTALL_METHOD = "app_uninstall"

        // Application Parsing
        const val SYSTEM_DATA = "SystemData"

        // Application Installation Result Report
        const val VERSION_DEVICE_AGENT_VERSION = "DeviceAgentVersionCode"
        const val VERSION_FIRMWARE = "FirmwareVersion"

        const val APP_INSTALL_REQUEST_SUCCESS = "SUCCESS"
        const val APP_INSTALL_REQUEST_FAILED = "FAILED"

        const val REASON_APP_PARSING_SUCCESS = "App Install Request JSON Parsed = SUCCESS"
        const val REASON_APP_PARSING_FAILED = "App Install Request JSON Parsed = FAILED"

        const val REASON_APP_JSON_PARSING_SUCCESS = "App JSON Parsed = SUCCESS"
        const val REASON_APP_JSON_PARSING_FAILED = "App JSON Parsed = FAILED"

        const val REASON_APP_INSTALL_SUCCESS = "Application Install = SUCCESS"
        const val REASON_APP_INSTALL_FAILED = "Application Install = FAILED"

        const val REASON_APP_DOWNLOAD_SUCCESS = "Application Download = SUCCESS"
        const val REASON_APP_DOWNLOAD_FAILED = "Application Download = FAILED"


        /**
         * Prefix of the reason reported when the desired version is lower than the installed one.
         */
        private const val APK_DOWNGRADE_REASON = "[APK_VERSION_DOWNGRADE]"
    }

    /**
     * With no desiredProperty the whole twin JSON is parsed and compared against its own reported
     * section; otherwise the given entries are checked against what is installed on the device.
     */
    fun parseTwinJson(
        context: Context,
        twinParsedListener: OnTwinParsedListener,
        desiredProperty: List<MutableMap.MutableEntry<String, Any>>?,
        json: String,
    ) {

        val prioritizedInstallList = if (desiredProperty == null) {
            val twinState = Twin.createFromPropertiesJson(json)
            appInstallList(twinState)
        } else {
            appInstallList(desiredProperty, context, twinParsedListener)
        }

        val selfInstallList = mutableListOf<MutableMap.MutableEntry<String, Any>>()
        val externalInstallList = mutableListOf<MutableMap.MutableEntry<String, Any>>()

        // Each entry's value must be a TwinCollection; any other value type makes this cast throw
        // ClassCastException.
        prioritizedInstallList.forEach {
            val desiredAppCollection = it.value as TwinCollection
            if (desiredAppCollection[FIELD_PACKAGE_NAME] == context.packageName) {
                selfInstallList.add(it)
            } else {
                externalInstallList.add(it)
            }
        }

        // The agent's own entries run first. Only when that install fails, or there was none to
        // run, do the other apps get installed.
        val selfInstallSuccess = installAndReport(
            selfInstallList,
            context,
            twinParsedListener
        )

        if (!selfInstallSuccess) {
            installAndReport(externalInstallList, context, twinParsedListener)
        }
    }

    /**
     * runBlocking holds the calling thread until installAndAwait returns on the IO dispatcher.
     */
    fun invokeDirectMethod(directMethodInfo: DirectMethodInfo): DirectMethodResponse {
        return runBlocking(Dispatchers.IO) {
            installAndAwait(directMethodInfo)
        }
    }

    private fun installAndReport(
        installList: List<MutableMap.MutableEntry<String, Any>>,
        context: Context,
        twinParsedListener: OnTwinParsedListener
    ): Boolean {
        // An empty list skips the loop and returns false, so parseTwinJson goes on to the external
        // apps.
        val nonEmptyList = installList.takeIf { it.isNotEmpty() }
        nonEmptyList?.forEach {
            val desiredAppCollection = it.value as TwinCollection

            val installResult = installDesiredApp(
                context,
                twinParsedListener,
                it.key,
                desiredAppCollection
            )

            // stop after installing this app itself
            if (desiredAppCollection[FIELD_PACKAGE_NAME] == context.packageName) {
                // forEach is inline, so this return exits installAndReport itself and skips any
                // entries after this one.
                return installResult.first
            }
        }
        // Reached on an empty list or when no entry in the list is this agent's package.
        return false
    }

    /**
     * Keeps an entry when its package is not installed, or when compareVersionCode finds the
     * desired version is higher than the installed one.
     */
    private fun appInstallList(
        desiredProperty: List<MutableMap.MutableEntry<String, Any>>,
        context: Context,
        twinParsedListener: OnTwinParsedListener
    ): MutableList<MutableMap.MutableEntry<String, Any>> {
        val packageManager = context.packageManager
        val appsInstalledOnDevice =
            AppUtils.appsInstalledOnDevice(packageManager, null)

        return desiredProperty.filter {
            val desiredAppCollection = it.value as TwinCollection
            val packageName = desiredAppCollection[FIELD_PACKAGE_NAME]

            !appsInstalledOnDevice.keys.contains(packageName) ||
                    compareVersionCode(
                        appsInstalledOnDevice[packageName],
                        desiredAppCollection,
                        packageManager,
                        twinParsedListener
                    )

        }.toMutableList()
    }

    /**
     * Returns true only for a strict upgrade. For example, installed 12 and desired 15 gives true,
     * desired 12 gives false, and desired 10 gives false and also reports INSTALL_CANCELLED.
     */
    private fun compareVersionCode(
        appInfo: ApplicationInfo?,
        desiredAppCollection: TwinCollection,
        pm: PackageManager,
        twinParsedListener: OnTwinParsedListener
    ): Boolean {
        if (appInfo == null) {
            return false
        }

        // getPackageInfo throws NameNotFoundException if the package is gone by the time this
        // runs.
        val packageInfo = pm.getPackageInfo(appInfo.packageName, 0)
        val deployedVersionCode = packageInfo.longVersionCode

        val desiredVersion = desiredAppCollection[FIELD_VERSION]
        // The desired version must be a String holding a whole number. Anything else throws
        // ClassCastException or NumberFormatException.
        val desiredVersionCode = (desiredVersion as String).toLong()

        // Report a request for an older version than the deployed one as cancelled.
        if (deployedVersionCode > desiredVersionCode) {
            // The report key is the package name with its dots removed, the same key reportState
            // would derive, e.g. "a.b.c" becomes "abc".
            reportState(
                twinParsedListener,
                (desiredAppCollection[FIELD_PACKAGE_NAME] as String).replace(".", ""),
                desiredAppCollection,
                AppController.State.INSTALL_CANCELLED,
                "$APK_DOWNGRADE_REASON: $deployedVersionCode -> $desiredVersionCode"
            )
        }

        return desiredVersionCode > deployedVersionCode
    }

    /**
     * Selects each desired entry whose twin key has no reported counterpart, whose version differs
     * from the reported one, or whose reported status is anything other than INSTALLING_SUCCEEDED.
     */
    private fun appInstallList(twinState: Twin): MutableList<MutableMap.MutableEntry<String, Any>> {
        val installList = mutableListOf<MutableMap.MutableEntry<String, Any>>()
        // run through the desired apps, matching it to what's been reported
        twinState.desiredProperties.entries.forEach {
            val reportedAppList = twinState.reportedProperties?.get(it.key)

            if (reportedAppList == null) { //if null, app is in desiredList and not reported
                installList.add(it)
            } else {
                val desiredAppCollection = it.value as TwinCollection
                val reportedAppCollection = reportedAppList as TwinCollection

                // Converts the reported status through its string form, so a missing status gives
                // the string "null" before conversion.
                val reportedStatus = AppController.State.fromString(
                    reportedAppCollection[FIELD_STATUS].toString()
                )

                // if desiredList version is != reportedList version
                // or the reported status is not INSTALLING_SUCCEEDED
                // then needsInstall
                // if both versions match and INSTALLING_SUCCEEDED
                // then no install required
                if (
                    (desiredAppCollection[FIELD_VERSION] != reportedAppCollection[FIELD_VERSION]) ||
                    (reportedStatus != AppController.State.INSTALLING_SUCCEEDED)
                ) {
                    Log.i(TAG, "${desiredAppCollection[FIELD_PACKAGE_NAME]} needs updating")
                    installList.add(it)
                } else {
                    Log.i(TAG, "${desiredAppCollection[FIELD_PACKAGE_NAME]} up to date")
                }
            }
        }
        return installList
    }

    /**
     * Reports DOWNLOADING, then ends at exactly one of DOWNLOAD_FAILED, VALIDATING_SHA_FAILED,
     * INSTALLING_FAILED or INSTALLING_SUCCEEDED. It returns false plus the state name on download
     * or hash failure, and otherwise installApk's pair.
     */
    private fun installDesiredApp(
        context: Context,
        twinParsedListener: OnTwinParsedListener,
        key: String,
        desiredAppCollection: TwinCollection
    ): Pair<Boolean, String> {

        reportState(
            twinParsedListener,
            key,
            desiredAppCollection,
            AppController.State.DOWNLOADING
        )

        // The apkFile field is passed as a string. A null result means the download produced no
        // file.
        val file = AppUtils.downloadApk(
            context,
            desiredAppCollection[FIELD_APK_FILE].toString()
        )

        if (file == null) {
            Log.e(
                TAG,
                "Failed to download app ${desiredAppCollection[FIELD_APK_FILE]}"
            )
            reportState(
                twinParsedListener,
                key,
                desiredAppCollection,
                AppController.State.DOWNLOAD_FAILED
            )
            return Pair(
                false,
                AppController.State.DOWNLOAD_FAILED.toString()
            )
        }

        if (!validateDownloadSha(
                file,
                desiredAppCollection[FIELD_SHA].toString()
            )
        ) {
            Log.e(
                TAG,
                "Failed to validate app ${desiredAppCollection[FIELD_APK_FILE]} with " +
                        "sha ${desiredAppCollection[FIELD_SHA]}"
            )
            reportState(
                twinParsedListener,
                key,
                desiredAppCollection,
                AppController.State.VALIDATING_SHA_FAILED
            )
            // A file that fails the hash check is deleted so it is never installed or left behind.
            if (file.exists()) {
                file.delete()
            }
            return Pair(
                false,
                AppController.State.VALIDATING_SHA_FAILED.toString()
            )
        }

        reportState(
            twinParsedListener,
            key,
            desiredAppCollection,
            AppController.State.INSTALLING
        )
        // result.second is passed on as the reason when the install fails.
        val result = AppUtils.installApk(file, context)

        if (!result.first) {
            Log.e(
                TAG,
                "Failed to install app ${desiredAppCollection[FIELD_APK_FILE]}"
            )
            reportState(
                twinParsedListener,
                key,
                desiredAppCollection,
                AppController.State.INSTALLING_FAILED,
                result.second
            )
        } else {
            Log.i(
                TAG,
                "${desiredAppCollection[FIELD_PACKAGE_NAME]} ${AppController.State.INSTALLING_SUCCEEDED}"
            )
            reportState(
                twinParsedListener,
                key,
                desiredAppCollection,
                AppController.State.INSTALLING_SUCCEEDED
            )
        }

        // The APK is removed after every install attempt, whether it succeeded or failed.
        if (file.exists()) {
            file.delete()
        }
        return result
    }

    /**
     * Wraps one app's status in a new TwinCollection under the dotless key and sends it to the
     * listener with the label "System". An empty reason is stored as null.
     */
    private fun reportState(
        twinParsedListener: OnTwinParsedListener,
        key: String,
        desiredAppCollection: TwinCollection,
        state: AppController.State,
        reason: String = ""
    ) {
        // Dots are removed from the key, e.g. "com.x.app" becomes "comxapp", before it is used as
        // the property name.
        val table = key.replace(".", "")
        twinParsedListener.onDesiredSettingsParsed(
            TwinCollection().also {
                it[table] = mapOf<String, Any?>(
                    FIELD_PACKAGE_NAME to desiredAppCollection[FIELD_PACKAGE_NAME],
                    FIELD_VERSION to desiredAppCollection[FIELD_VERSION],
                    FIELD_STATUS to state,
                    FIELD_REASON to reason.ifEmpty { null }
                )
            },
            "System"
        )
    }

    private fun validateDownloadSha(file: File, sha: String): Boolean {

        // Streams the file through commons-codec, whose sha256Hex yields 64 lowercase hex
        // characters.
        val downloadProcess: (File) -> String = { downloadedFile: File ->
            FileInputStream(downloadedFile).use { fis ->
                DigestUtils.sha256Hex(fis)
            }
        }
        // Any exception from opening or reading the file becomes a failed Result, which getOrNull
        // turns into null.
        val shaHashResult: Result<String?> = runCatching { downloadProcess(file) }

        shaHashResult.onFailure { throwable ->
            Log.e(TAG, "Failed to validate SHA of downloaded file", throwable)
        }.onSuccess {
            Log.d(TAG, "APK SHA validated.")
        }

        // The match is an exact string comparison, so a read failure (null) never matches and the
        // hash must use the same lowercase hex form.
        return shaHashResult.getOrNull() == sha
    }

    /**
     * Returns null for any method name other than app_uninstall. For that method, data must be a
     * ByteArray holding the JSON request.
     */
    fun handleMethod(context: Context, methodName: String, data: Any): DirectMethodResponse? {
        return when (methodName) {
            APP_UNINSTALL_METHOD -> {
                // The bytes are decoded with the platform default charset. A null model from
                // jsonToModel leads to the "Invalid Uninstall Request" response.
                val uninstallRequest = JsonUtils.jsonToModel<AppUninstallRequest>(
                    String(data as ByteArray),
                )
                uninstallRequest?.let {
                    // runBlocking holds the calling thread, and async inside it runs on that same
                    // event loop, so the result is awaited before returning.
                    return@handleMethod runBlocking {
                        async {
                            when (AppUtils.uninstallApp(context, uninstallRequest)) {
                                // Status 0 with no payload means success. Status 1 comes with a
                                // JSON error body.
                                true -> DirectMethodResponse(0, null)
                                false -> DirectMethodResponse(
                                    1,
                                    "{\"error\":\"Application Uninstall failed\"}"
                                )
                            }
                        }.await()
                    }
                } ?: DirectMethodResponse(
                    1,
                    "{\"error\":\"Invalid Uninstall Request\"}"
                )
            }

            else -> null
        }
    }
}
