// Stand-in for the Datadog Android SDK 1.x: the user's consent to tracking.
package com.datadog.android.privacy

enum class TrackingConsent { GRANTED, NOT_GRANTED, PENDING }
