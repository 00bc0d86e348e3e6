// Stand-in for the Datadog Android SDK 1.x (not served by any registry here): keeps the
// configuration and consent it is given; log events go to logcat through Logger.
package com.datadog.android

import android.content.Context
import com.datadog.android.core.configuration.Configuration
import com.datadog.android.core.configuration.Credentials
import com.datadog.android.privacy.TrackingConsent

object Datadog {
    var configuration: Configuration? = null
        private set
    var trackingConsent: TrackingConsent? = null
        private set

    fun initialize(
        context: Context,
        credentials: Credentials,
        configuration: Configuration,
        trackingConsent: TrackingConsent
    ) {
        this.configuration = configuration
        this.trackingConsent = trackingConsent
    }

    fun isInitialized(): Boolean = configuration != null

    /** Only sets the level of the SDK's own logcat messages, which this stand-in has none of. */
    fun setVerbosity(level: Int) = Unit
}
