package com.dorritix.deviceagent.metrics

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.dorritix.deviceagent.IMetricsInterface
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * This is the actual work service that collects the metrics and sends them to the Metrics Service using {@link IMetricsInterface}
 */
class MetricsCollector : Service() {
    companion object {
        private const val TAG = "MetricsCollector"
        const val BATTERY_KEY = "BatteryLevel"
        const val APP_USAGE_KEY = "UsageStats"
        private const val INTENT_APP_PACKAGE = "com.dorritix.deviceagent"
        private const val INTENT_CLASS_PACKAGE = "com.dorritix.deviceagent.metrics.MetricsService"

        /**
         * Must stay identical to the header written in ApplicationUsageStatistics.
         */
        const val APP_USAGE_HEADER = "Package name,Total Foreground,Total Visible,Total Foreground Service," +
            "Last Used,Last Visible,Last Foreground Service," + "StartTime,EndTime"
    }

    private var iMetricsService: IMetricsInterface? = null
    /**
     * Sending starts only after the bind completes. Until then, and after a disconnect,
     * iMetricsService is null and every send is skipped.
     */
    private val mConnection = object : ServiceConnection {
        /**
         * Called once the Metrics service is bound.
         * We use this callback to report the battery and app usage data
         */
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            Log.d(TAG, "Metrics Collector Connected: onServiceConnected()")
            iMetricsService = IMetricsInterface.Stub.asInterface(binder)
            // Usage queries and binder calls run off the main thread. The scope is not tied to the
            // service lifecycle.
            CoroutineScope(Dispatchers.IO).launch {
                sendRecurringData()
            }
        }

        override fun onServiceDisconnected(className: ComponentName) {
            iMetricsService = null
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Binding the same connection again fires no callback, so a start while bound sends at
        // once and only an unbound collector binds.
        iMetricsService?.let {
            CoroutineScope(Dispatchers.IO).launch {
                sendRecurringData()
            }
        } ?: bindMetricsService()
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the binding made in bindMetricsService. This assumes bindService was called on
        // this instance.
        unbindService(mConnection)
    }

    private fun bindMetricsService() {
        val intent = Intent().apply {
            setClassName(INTENT_APP_PACKAGE, INTENT_CLASS_PACKAGE)
        }
        // BIND_AUTO_CREATE creates the target service if it is not already running.
        bindService(intent, mConnection, BIND_AUTO_CREATE)
    }

    /**
     * Collates the battery and app usage data and sends it to the Metrics Service.
     */
    @VisibleForTesting
    internal fun sendRecurringData() {
        val batteryMetrics = BatteryMetrics(WeakReference(this@MetricsCollector))
        val applicationUsageStatistics = ApplicationUsageStatistics(WeakReference(this@MetricsCollector))
        val (batteryDataKeys, batteryLevel) = batteryMetrics.batterLevels()
        Log.d(TAG, "Sending Metrics: sendRecurringData()")
        // Battery data goes first as parallel key and value lists. Usage is sent afterwards, one
        // message per day.
        iMetricsService?.sendEvent(BATTERY_KEY, batteryDataKeys, batteryLevel)
        // This call also advances the stored send time, even if the service is not connected.
        val usageStatistics = applicationUsageStatistics.appUsageMetrics()
        Log.d(TAG, "Sending Formatted Metrics: sendRecurringData()")
        usageStatistics.forEach {
            // Empty strings are filtered here as well, since days without rows format to empty
            // text.
            if (it.second.isNotEmpty())
                iMetricsService?.sendPreformattedMessage(APP_USAGE_KEY, it.first, it.second)
        }
    }
}
