package com.dorritix.deviceagent.companion

import android.app.backup.BackupManager
import android.content.res.Configuration
import com.microsoft.azure.sdk.iot.device.twin.DirectMethodResponse
import com.dorritix.deviceagent.model.cloud.DirectMethodInfo
import com.dorritix.deviceagent.utils.companion.CompanionDataUtils
import com.dorritix.logging.Logging
import java.util.Locale
import org.json.JSONObject

/**
 * An object that takes a json string with the desired language
 * Currently Locale in ActivityManager is hidden.
 *
 * The Companion Agent will then try and reflect all the setters
 * related to setting the system Locale and apply them through the
 * persistent system configuration as a means to change the system language
 *
 * Sample Invocation:
 * {
 *   "locale": {
 *     "language": "en",
 *     "country": "GB"
 *   }
 * }
 * */
object CompanionLanguage : DirectMethod {
    private const val TAG = "CompanionLanguage"
    private const val LOCALE_KEY = "locale"
    private const val LANGUAGE_KEY = "language"
    private const val COUNTRY_KEY = "country"
    /*
    * Takes a json string with the desired language and returns a direct method response
    * */
    override fun invokeDirectMethod(directMethodInfo: DirectMethodInfo): DirectMethodResponse {
        val locale = directMethodInfo.parseLocale()
        // A null locale skips setLocale entirely, and response() then reports failure with status
        // 1.
        val setLocaleResponse = if (locale != null) locale.setLocale() else null
        return setLocaleResponse.response()
    }

    /*
    * Takes a json string with the desired language and returns a Locale
    * */
    fun DirectMethodInfo.parseLocale(): Locale? {
        val result = runCatching {
            val dataString = CompanionDataUtils.parseDataString(this)
            var locale: Locale? = null
            if (dataString != null) {
                val jsonObj = JSONObject(dataString).getJSONObject(LOCALE_KEY)
                locale = Locale(jsonObj.getString(LANGUAGE_KEY), jsonObj.getString(COUNTRY_KEY))
            }
            locale
        }.onFailure { exception ->
            Logging.e(
                "Companion Agent",
                mapOf(name to "Failed to parse Locale"),
                exception
            )
        }
        // A missing "locale", "language" or "country" key throws inside runCatching, which is
        // logged and returns null, and so does a null data string.
        return result.getOrNull()
    }

    /*
    * Takes a Locale and returns a pair of int and Locale
    * */
    fun Locale.setLocale(): Pair<Int, Locale> {
        val result = runCatching {
            // Invoking from System requires us to use reflection
            val activityManagerClass = Class.forName("android.app.ActivityManager")
            val activityManager = activityManagerClass.getMethod("getService").invoke(activityManagerClass)
            val configuration =
                activityManager.javaClass.getMethod("getConfiguration").invoke(activityManager)
            // Sets the locale field and the userSetLocale flag on the configuration before it is
            // persisted, so the persisted configuration carries the new locale.
            configuration.javaClass.getDeclaredField("locale").set(configuration, this)
            configuration.javaClass.getDeclaredField("userSetLocale").setBoolean(configuration, true)
            activityManager.javaClass
                .getMethod("updatePersistentConfiguration", Configuration::class.java)
                .invoke(activityManager, configuration)
            // Flags the settings provider for backup after the configuration is persisted.
            BackupManager.dataChanged("com.android.providers.settings")
        }.onFailure {
            Logging.e("Companion Agent", mapOf("locale" to "System failed to set Locale $this"))
        }
        // Maps the outcome to a status code: a failure gives 1 and a success gives 0, because
        // Boolean.compareTo(false) is 1 for true and 0 for false.
        return Pair(result.isFailure.compareTo(false), this)
    }

    /*
    * Combines the set locale result and returns a direct method response
    * */
    fun Pair<Int, Locale>?.response(): DirectMethodResponse {
        return if (this != null) {
            // Status 0 means success; any other value is reported as a failure for the same
            // locale.
            val payload = if (first == 0) {
                "Successfully set locale = $second"
            } else {
                "Failed to set locale = $second not found"
            }
            Logging.i("Companion Agent", mapOf("change_locale" to second.toString()))
            DirectMethodResponse(first, payload)
        } else {
            DirectMethodResponse(1, "Failed to set locale")
        }
    }
}
