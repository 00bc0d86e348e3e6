/*
 * Wraps a single Datadog Logger behind static level methods usable from Kotlin and Java.
 * defaultDatadogLogger must run first: it initializes the Datadog SDK, builds the logger, tags it
 * with device and locale attributes, plants a Timber tree and stores the result in logger. Until
 * then, or if logger is set back to null, every level method does nothing, because each calls
 * through logger?.
 */
package com.dorritix.logging

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.datadog.android.Datadog
import com.datadog.android.core.configuration.BatchSize
import com.datadog.android.core.configuration.Configuration
import com.datadog.android.core.configuration.Credentials
import com.datadog.android.core.configuration.UploadFrequency
import com.datadog.android.log.Logger
import com.datadog.android.privacy.TrackingConsent
import com.datadog.android.timber.DatadogTree
import org.json.JSONObject
import timber.log.Timber

object Logging {

    private val TAG = Logging::class.qualifiedName
    /**
     * Shared by all level methods; defaultDatadogLogger sets it, and it is public, so callers may
     * also replace or clear it.
     */
    var logger: Logger? = null

    @JvmStatic
    fun v(
        action: String,
        map: Map<String, String>,
        throwable: Throwable? = null
    ) {
        // Each level method sends the action followed by the map as JSON and also passes the map
        // as structured attributes; for example, action "open" with {url=x} gives the message open
        // {"url":"x"}.
        logger?.v(
            message = "$action ${JSONObject(map)}",
            throwable,
            attributes = map
        )
    }

    @JvmStatic
    fun d(
        action: String,
        map: Map<String, String>,
        throwable: Throwable? = null
    ) {
        logger?.d(
            message = "$action ${JSONObject(map)}",
            throwable,
            attributes = map
        )
    }

    @JvmStatic
    fun i(
        action: String,
        map: Map<String, String>,
        throwable: Throwable? = null
    ) {
        logger?.i(
            message = "$action ${JSONObject(map)}",
            throwable,
            attributes = map
        )
    }

    @JvmStatic
    fun w(
        action: String,
        map: Map<String, String>,
        throwable: Throwable? = null
    ) {
        logger?.w(
            message = "$action ${JSONObject(map)}",
            throwable,
            attributes = map
        )
    }

    @JvmStatic
    fun e(
        action: String,
        map: Map<String, String>,
        throwable: Throwable? = null
    ) {
        logger?.e(
            message = "$action ${JSONObject(map)}",
            throwable,
            attributes = map
        )
    }

    @JvmStatic
    fun wtf(
        action: String,
        map: Map<String, String>,
        throwable: Throwable? = null
    ) {
        logger?.wtf(
            message = "$action ${JSONObject(map)}",
            throwable,
            attributes = map
        )
    }

    @JvmStatic
    fun defaultDatadogLogger(context: Context): Logger? {


        // Logs, traces and crash reports are on and RUM is off; small batches are uploaded
        // frequently.
        val configuration = Configuration.Builder(
            logsEnabled = true,
            tracesEnabled = true,
            crashReportsEnabled = true,
            rumEnabled = false
        )
            .setUploadFrequency(uploadFrequency = UploadFrequency.FREQUENT)
            .setBatchSize(batchSize = BatchSize.SMALL)
            .build()
        val credentials = Credentials(
            DATADOG_CLIENT_TOKEN,
            "release",
            "",
            DATADOG_RUM_APPLICATION_ID
        )
        // Consent is granted up front, so collected data can be uploaded without a later consent
        // change.
        Datadog.initialize(
            context,
            credentials,
            configuration,
            TrackingConsent.GRANTED
        )
        // Limits the SDK's own console messages to INFO and above.
        Datadog.setVerbosity(
            Log.INFO
        )

        if (Datadog.isInitialized()){
            Log.d("DatadogLogger", "Logging successfully initialised.")
        } else {
            Log.e("DatadogLogger", "Logging failed to initialize.")
        }

        // Output goes both to logcat and to Datadog, with network info and the active trace
        // context attached.
        logger = Logger.Builder()
            .setNetworkInfoEnabled(enabled = true)
            .setLogcatLogsEnabled(enabled = true)
            .setDatadogLogsEnabled(enabled = true)
            .setBundleWithTraceEnabled(enabled = true)
            .build()
        logger?.apply {
            // The device id attribute is the Android ID from secure settings and is added to every
            // later log.
            addAttribute(
                key = LoggingKeys.DEVICE_ID_KEY,
                value = Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
            )
        }

        logger?.apply {
            // Uses only the first, highest-priority locale from the current configuration.
            addAttribute(
                key = LoggingKeys.CURRENT_LOCALE_KEY,
                value = context.resources.configuration.locales.get(0).toString()
            )
        }

        // Initialize Timber
        logger?.let {
            // Routes Timber logs into the same Datadog logger.
            Timber.plant(
                tree = DatadogTree(it)
            )
        }

        return logger
    }

    const val DATADOG_CLIENT_TOKEN = "<DATADOG_CLIENT_TOKEN>"

    const val DATADOG_RUM_APPLICATION_ID = "<DATADOG_RUM_APPLICATION_ID>"
}
