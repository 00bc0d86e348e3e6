// Stand-in for the Datadog Android SDK 1.x logger: writes each event, with the logger's and the
// event's attributes, to logcat when logcat logs are enabled; nothing is uploaded.
package com.datadog.android.log

import android.util.Log

class Logger private constructor(private val logcatLogsEnabled: Boolean) {
    private val attributes = mutableMapOf<String, Any?>()

    fun addAttribute(key: String, value: String?) {
        attributes[key] = value
    }

    fun v(message: String, throwable: Throwable? = null, attributes: Map<String, Any?> = emptyMap()) =
        log(Log.VERBOSE, message, throwable, attributes)

    fun d(message: String, throwable: Throwable? = null, attributes: Map<String, Any?> = emptyMap()) =
        log(Log.DEBUG, message, throwable, attributes)

    fun i(message: String, throwable: Throwable? = null, attributes: Map<String, Any?> = emptyMap()) =
        log(Log.INFO, message, throwable, attributes)

    fun w(message: String, throwable: Throwable? = null, attributes: Map<String, Any?> = emptyMap()) =
        log(Log.WARN, message, throwable, attributes)

    fun e(message: String, throwable: Throwable? = null, attributes: Map<String, Any?> = emptyMap()) =
        log(Log.ERROR, message, throwable, attributes)

    fun wtf(message: String, throwable: Throwable? = null, attributes: Map<String, Any?> = emptyMap()) =
        log(Log.ASSERT, message, throwable, attributes)

    fun log(priority: Int, message: String, throwable: Throwable? = null, attributes: Map<String, Any?> = emptyMap()) {
        if (!logcatLogsEnabled) return
        val text = "$message ${this.attributes + attributes}"
        Log.println(priority, TAG, if (throwable == null) text else "$text\n${Log.getStackTraceString(throwable)}")
    }

    private companion object {
        const val TAG = "Datadog"
    }

    class Builder {
        private var logcatLogsEnabled = false

        fun setNetworkInfoEnabled(enabled: Boolean) = this

        fun setLogcatLogsEnabled(enabled: Boolean) = apply { logcatLogsEnabled = enabled }

        fun setDatadogLogsEnabled(enabled: Boolean) = this

        fun setBundleWithTraceEnabled(enabled: Boolean) = this

        fun build() = Logger(logcatLogsEnabled)
    }
}
