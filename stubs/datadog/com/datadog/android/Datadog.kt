// Stand-in for the Datadog Android SDK 1.x (not served by any registry here): keeps the
// configuration and consent it is given; log events go to logcat through Logger.
package com.datadog.android

import android.content.Context
import com.datadog.android.core.configuration.Configuration
import com.datadog.android.core.configuration.Credentials
import com.datadog.android.privacy.TrackingConsent

object Datadog {
    var credentials: Credentials? = null
        private set
    var configuration: Configuration? = null
        private set
    var trackingConsent: TrackingConsent? = null
        private set
    var verbosity: Int = Int.MAX_VALUE
        private set

    fun initialize(
        context: Context,
        credentials: Credentials,
        configuration: Configuration,
        trackingConsent: TrackingConsent
    ) {
        this.credentials = credentials
        this.configuration = configuration
        this.trackingConsent = trackingConsent
    }

    fun isInitialized(): Boolean = configuration != null

    fun setVerbosity(level: Int) {
        verbosity = level
    }
}
