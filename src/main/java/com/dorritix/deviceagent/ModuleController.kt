/*
 * Routes one module's twin JSON, chosen by module name, to a parser that hands its pieces to
 * controllers. The System path first checks the wrap key, then reports system and hardware data,
 * then parses desired properties with the Azure Twin API and dispatches each entry by key. The
 * Foresight path reads the desired and reported objects with org.json; Apps entries are split into
 * installs and configurations, and each is paired with its reported counterpart. Controllers are
 * looked up by runtime type in the shared map, so a missing controller means that entry is skipped
 * without error.
 */
package com.dorritix.deviceagent

import android.content.Context
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.microsoft.azure.sdk.iot.device.twin.Twin
import com.microsoft.azure.sdk.iot.device.twin.TwinCollection
import com.dorritix.deviceagent.utils.DeviceDataUtils
import com.dorritix.deviceagent.wificredentials.WifiCredentialController
import org.json.JSONArray
import org.json.JSONObject

/**
 * Responsible for parsing desired Module data received from the Cloud Provider.
 */
object ModuleController {

    private const val TAG = "ModuleController"

    private const val DESIRED = "desired"
    private const val REPORTED = "reported"

    private const val SYSTEM_SETTINGS = "system_settings"
    private const val WIFI_CREDENTIALS = "WifiCredentials"
    private const val CAMERA_SETTINGS = "CameraSettings"
    private const val CLOUD_EXPLORER = "cloudExplorer"
    private const val CONFIGURATION = "Configuration"
    private const val APPS = "Apps"
    private const val USER_REGISTRATION = "userRegistration"
    private const val PIN_POLICY = "PinPolicy"

    // Field names
    private const val REGISTRATION_STATUS = "isUserRegistered"
    private const val FIELD_PACKAGE_NAME = "packageName"
    private const val FIELD_APK_FILE = "apkFile"

    private const val TWIN_PACKAGE = "PackageName"
    private const val TWIN_DOWNLOAD_URL = "DownloadUrl"
    private const val TWIN_CONFIGURATION = "Configuration"

    /**
     * Module names other than the four listed fall through and do nothing, and the lists returned
     * by the AppStore and Catalog parsers are discarded.
     */
    fun delegateJsonMessage(json: String, moduleName: String, context: Context, twinParsedListener: OnTwinParsedListener, controllers: HashMap<String, Any>) {
        when (moduleName) {
            "System" -> parseSystemModule(json, context, twinParsedListener, controllers)
            "AppStore" -> parseAppStoreModule(json)
            "Foresight" -> parseForesightModule(json, context, twinParsedListener, controllers, moduleName)
            "Catalog" -> parseCatalogModule(json)
            else -> {}
        }
    }

    private fun String.parseJsonForModule(): List<Any> = mutableListOf()

    private fun parseCatalogModule(json: String): List<Any> {
        return mutableListOf()
    }

    private fun parseAppStoreModule(json: String): List<Any> = mutableListOf()

    /**
     * The WifiCredentialController built here only checks the wrap key; WifiCredentials entries go
     * to the instance found in the controller map, which is a different object.
     */
    private fun parseSystemModule(json: String, context: Context, twinParsedListener: OnTwinParsedListener, controller: HashMap<String, Any>) {
        val wifiController = WifiCredentialController(twinParsedListener)

        wifiController.checkWrapKey(json)

        // Opens the encrypted preferences before reporting so that system data can be read from or
        // written to that store.
        val preferences = secureSharedPrefs(context)
        DeviceDataUtils.reportSystemData(twinParsedListener, json, preferences)
        DeviceDataUtils.reportHardwareData(twinParsedListener, json, context)

        val collection = runCatching { Twin.createFromPropertiesJson(json)?.desiredProperties }.getOrNull() as TwinCollection
        // Collects entries outside the three known keys whose value is a TwinCollection holding
        // both apkFile and packageName; these are passed as one batch after the loop, and other
        // unknown entries are dropped.
        val list = mutableListOf<MutableMap.MutableEntry<String, Any>>()
        collection.entries.forEach {
            when (it.key) {
                // find returns the first value of a matching type in the map's iteration order; if
                // none is present, the safe call skips parsing.
                SYSTEM_SETTINGS -> {
                    (controller.values.find { item -> item is SystemSettingsController } as? SystemSettingsController)
                            .also { systemSettingsController -> systemSettingsController?.parseTwinJson(context, twinParsedListener, it) }
                }
                WIFI_CREDENTIALS -> {
                    (controller.values.find { item -> item is WifiCredentialController } as? WifiCredentialController)
                            .also { wifiCredentialController -> wifiCredentialController?.parseTwin(context, it) }
                }
                USER_REGISTRATION -> {
                    val twin = (it.value as TwinCollection)
                    // Expects the entry to be a TwinCollection with a Boolean isUserRegistered;
                    // any other shape throws a ClassCastException and ends the loop.
                    val registered = twin[REGISTRATION_STATUS] as Boolean
                    twinParsedListener.registrationStatus(registered)
                }
                else -> {
                    (it.value as? TwinCollection)?.takeIf { twinCollection -> twinCollection.containsKey(FIELD_APK_FILE) && twinCollection.containsKey(FIELD_PACKAGE_NAME) }?.also { _ -> list.add(it) } ?: false.takeIf { enabled -> enabled }?.also { _ -> Log.d(TAG, "Unused System Desired Property: ${it.key}") }
                }
            }
        }
        // SystemAppController is only called when at least one app-like entry was found, and it
        // also receives the full JSON.
        if (list.isNotEmpty()) {
            (controller.values.find { item -> item is SystemAppController } as? SystemAppController)
                    .also { systemAppController -> systemAppController?.parseTwinJson(context, twinParsedListener, list, json) }
        }
    }

    private fun parseForesightModule(json: String, context: Context, twinParsedListener: OnTwinParsedListener, controller: HashMap<String, Any>, moduleName: String) {
        val jsonObject = JSONObject(json)
        // getJSONObject throws a JSONException if either desired or reported is missing, so both
        // must be present before any key is handled.
        val desired = jsonObject.getJSONObject(DESIRED)
        val reported = jsonObject.getJSONObject(REPORTED)

        desired.keys().forEach {
            when (it) {
                // The camera and PIN controllers get the whole JSON, not just their entry.
                CAMERA_SETTINGS -> {
                    (controller.values.find { item -> item is CameraSettingsController } as? CameraSettingsController)
                            .also { cameraSettingsController -> cameraSettingsController?.parseTwinJson(context, json) }
                }
                PIN_POLICY -> {
                    (controller.values.find { item -> item is PinCodeController } as? PinCodeController)
                            .also { pinCodeController -> pinCodeController?.parseTwinJson(context, twinParsedListener, json) }
                }
                APPS -> {
                    // Apps must be a JSON array; any other type gives null, and nothing is
                    // dispatched for apps or configurations.
                    val appParsedJson = runCatching { desired.getJSONArray(it) }.getOrNull()?.desiredProperties()?.splitConfigFromApps()
                    // Null reported app collections are dropped, but the configuration list keeps
                    // its nulls.
                    val appReportedJson = runCatching { reported.getJSONObject(APPS).reportedProperties() }.getOrNull()?.filterNotNull()
                    val configurationReportedJson = runCatching { reported.getJSONObject(CONFIGURATION).reportedProperties() }.getOrNull()

                    // Each pair holds the desired list first and the reported list second; for
                    // example, a desired entry with PackageName "p", a non-empty DownloadUrl and a
                    // non-empty Configuration appears in both pairs.
                    val appArray = appParsedJson?.first to appReportedJson
                    val configArray = appParsedJson?.second to configurationReportedJson
                    // Reported data alone never triggers the controller; the desired list must be
                    // non-empty.
                    if (!appArray.first.isNullOrEmpty()) {
                        (controller.values.find { item -> item is AppController } as? AppController)
                                .also { appController -> appController?.parseTwinJson(context, twinParsedListener, appArray, moduleName) }
                    }

                    if (!configArray.first.isNullOrEmpty()) {
                        (controller.values.find { item -> item is ConfigController } as? ConfigController)
                                .also { configController -> configController?.manageTwinConfiguration(context, twinParsedListener, configArray) }
                    }
                }
            }
        }
    }

    /**
     * Serializes each element and reparses it as desired-property JSON, keeping the array order.
     */
    private fun JSONArray.desiredProperties(): List<TwinCollection> {
        return mutableListOf<TwinCollection>().apply {
            (0 until this@desiredProperties.length()).forEach {
                val json = this@desiredProperties[it]
                add(Twin.createFromDesiredPropertyJson(json.toString()).desiredProperties)
            }
        }
    }

    /**
     * Each key's value must be a JSON object, or getJSONObject throws; the result has one entry
     * per key, in keys() order.
     */
    private fun JSONObject.reportedProperties(): List<TwinCollection?> {
        val reportedJsons = mutableListOf<TwinCollection?>()
        keys().forEach {
            val array = getJSONObject(it)
            reportedJsons.add(Twin.createFromReportedPropertyJson(array.toString()).reportedProperties)
        }
        return reportedJsons.toList()
    }

    /**
     * Builds the encrypted store on each call, with keys under the default master alias using
     * AES-256 GCM and names and values encrypted with SIV and GCM.
     */
    private fun secureSharedPrefs(context: Context) = EncryptedSharedPreferences.create(
            context,
            "secure_preferences",
            MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * Only entries whose PackageName is a String are considered, and one entry can land in both
     * lists. For example, a DownloadUrl of "" with Configuration [c] goes only to the
     * configuration list.
     */
    private fun List<TwinCollection>.splitConfigFromApps(): Pair<List<TwinCollection>, List<TwinCollection>> {
        val app = mutableListOf<TwinCollection>()
        val configuration = mutableListOf<TwinCollection>()
        forEach {
            val packageName = it[TWIN_PACKAGE]
            if (packageName is String) {
                val downloadUrl = it[TWIN_DOWNLOAD_URL] as? String
                if (!downloadUrl.isNullOrEmpty()) {
                    app.add(it)
                }
                // Configuration must deserialize as an ArrayList; other types count as absent.
                val config = it[TWIN_CONFIGURATION] as? ArrayList<*>
                if (!config.isNullOrEmpty()) {
                    configuration.add(it)
                }
            }
        }
        return Pair(app, configuration)
    }

}
