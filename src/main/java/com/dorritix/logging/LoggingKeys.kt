/*
 * Attribute key names shared by logging callers, so the map keys passed to the Logging level
 * methods stay consistent across the codebase.
 */
package com.dorritix.logging

object LoggingKeys {
    /**
     * This key and CURRENT_LOCALE_KEY are set as logger-wide attributes in defaultDatadogLogger,
     * so every log carries them.
     */
    const val DEVICE_ID_KEY = "deviceId"
    const val CURRENT_LOCALE_KEY = "currentLocale"
    const val EVENT_NAME_KEY = "eventName"
    const val APPLICATION_KEY = "application"
    const val PREVIOUS_LANGUAGE_KEY = "previous"
    const val SERIAL_KEY = "serialNumber"
    const val IOT_KEY = "iot"
    const val POWER_KEY = "power"
    const val AUTHORITY_KEY = "authority"
    const val WIFI_KEY = "wifi"
    const val BLUETOOTH_KEY = "bluetooth"
    const val LANGUAGE_KEY = "language"
    const val PACKAGE_NAME_KEY = "packageName"
    const val SYLLABLE_COUNT_KEY = "syllableCount"
    const val VISIBLE_PACKAGE_KEY = "visiblePackage"
    const val CHARACTER_COUNT_KEY = "characterCount"
    const val COMMAND_KEY = "command"
    const val CONFIDENCE_VALUE_KEY = "confidenceValue"
    const val URL_KEY = "url"
}
