/*
 * Collects metric events from bound collector apps and forwards them as Messages to a separate
 * connection service. Collectors call the AIDL binder, which turns each event into a Bundle-backed
 * Message and appends it to metricsLog. The connection service binds with
 * CONNECTION_SERVICE_ACTION and gets a Messenger instead. Its acknowledgement message, handled by
 * MetricsHandler, supplies the replyTo Messenger and sets isConnectionServiceBound. Each later
 * event or incoming message then flushes the queue to that reply Messenger. sharedLock guards
 * metricsLog between binder threads and the main-looper handler.
 */
package com.dorritix.deviceagent.metrics

import android.annotation.SuppressLint
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.util.Log
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.dorritix.deviceagent.IMetricsInterface
import com.dorritix.deviceagent.utils.DeviceDataUtils
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The serial number read in sendEvent is a hardware identifier, which this lint check flags.
 */
@SuppressLint("HardwareIds")
class MetricsService : Service() {

    companion object {
        var TAG = "MetricsService"

        private const val METRICS_DATE_RANGE = "MetricsDateRange"
        private const val TELEMETRY_TYPE = "telemetryType"
        private const val EVENT_MESSAGE = "eventMessage"

        /**
         * The connection service sets this key to true in the message that hands over its replyTo
         * Messenger.
         */
        private const val METRICS_CONNECTED = "metricsAck"
        /**
         * True when the caller supplied the payload ready-made through sendPreformattedMessage.
         */
        private const val FORMATTED_METRICS_KEY = "formattedMetrics"
        private const val CONNECTION_SERVICE = "Connection Service"
        /**
         * The bind action that tells the connection service apart from metric collectors in onBind
         * and onUnbind.
         */
        private const val CONNECTION_SERVICE_ACTION = "com.dorritix.deviceagent.connection_service_action"
    }

    private val sharedLock = ReentrantLock(true)
    /**
     * Pending outgoing messages in arrival order. It becomes null after cleanUpService, and the
     * safe calls then skip adds and flushes.
     */
    private var metricsLog: MutableList<Message>? = mutableListOf()
    private val createMetricsMessageService: () -> MetricsHandler = { MetricsHandler(WeakReference(this)) }
    /**
     * Stays false until the acknowledgement arrives, so events queue up without being sent until
     * then.
     */
    private var isConnectionServiceBound: AtomicBoolean = AtomicBoolean(false)
    private var metricsHandler: MetricsHandler? = createMetricsMessageService ()
    /**
     * Built once from the initial handler. Clearing metricsHandler later does not change this
     * Messenger.
     */
    private val moduleMessenger = Messenger(metricsHandler)
    private var moduleMessageReplyTo: Messenger? = null

    // The connection service talks over a Messenger, metric collectors over the AIDL binder
    override fun onBind(intent: Intent?): IBinder? {
        // A null intent or any other action falls to the collector branch.
        return when (intent?.action) {
            CONNECTION_SERVICE_ACTION -> {
                Log.d(TAG, "Connection Service Bound to Metrics Service")
                return moduleMessenger.binder
            }
            else -> {
                Log.d(TAG, "Metrics Collector Bound to Metrics Service")
                return metricsBinder
            }
        }
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Only the connection service's interface carries metrics out; a collector unbinding
        // leaves it in place.
        if (intent?.action == CONNECTION_SERVICE_ACTION) cleanUpService()
        return super.onUnbind(intent)
    }

    private fun sendMetrics (messenger: Messenger?) {
        // If another thread holds the lock, this returns at once and the messages wait for the
        // next flush.
        if(isConnectionServiceBound.get() && !sharedLock.isLocked) {
            sharedLock.lock()
            sharedLock.withLock {
                // With a null messenger nothing is sent, but the queue is still replaced with an
                // empty list.
                metricsLog?.forEach { messenger?.send(it) }
                metricsLog = mutableListOf()
                sharedLock.unlock()
            }
        }
    }

    private fun createSendMetricsMessage (telemetryType: String?, eventMessage: String?, appUsageDate: String? = null, isFormatted: Boolean = false) {
        // The handler is only the Message target here. The message is queued, not dispatched, and
        // reaches the connection service later through sendMetrics.
        val msg = Message.obtain(metricsHandler) ?: return
        val bundle = Bundle()

        bundle.apply {
            // A null argument omits its key, while the formatted flag is always written.
            eventMessage?.let { putString(EVENT_MESSAGE, it)}
            telemetryType?.let { putString(TELEMETRY_TYPE, it)}
            appUsageDate?.let { putString(METRICS_DATE_RANGE, it)}
            putBoolean(FORMATTED_METRICS_KEY, isFormatted)
        }

        msg.data = bundle

        // Taken unconditionally, so that the unlock inside withLock always has a hold to release.
        sharedLock.lock()

        sharedLock.withLock {
            metricsLog?.add(msg)
            sharedLock.unlock()
        }
    }

    /**
     * Runs only when the connection service unbinds, so that queued messages and the reply channel
     * are dropped.
     */
    private fun cleanUpService() {
        metricsHandler = null
        metricsLog = null
        moduleMessageReplyTo = null
    }

    inner class MetricsHandler(private val serviceReference: WeakReference<MetricsService>):Handler(Looper.getMainLooper()) {

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            val service = serviceReference.get()
            service?.let {
                if(msg.data.getBoolean(METRICS_CONNECTED, false)) {
                    moduleMessageReplyTo = msg.replyTo
                    service.isConnectionServiceBound.set(true)
                }

                // Any message from the connection service, not only the acknowledgement, triggers
                // a flush once a reply Messenger is known.
                service.moduleMessageReplyTo?.let { msgTo ->
                    service.sendMetrics(msgTo)
                }
            }
        }
    }

    /**
     * Stub methods run on binder threads, not the main looper, which is why the queue needs a
     * lock.
     */
    private val metricsBinder = object : IMetricsInterface.Stub() {
        override fun sendEvent(eventType: String, dataKeys: MutableList<String>, dataValues: MutableList<String>) {
            val time = Calendar.getInstance().timeInMillis
            // The package name of the calling app, which may be null if the uid has no name.
            val pkg = packageManager.getNameForUid(Binder.getCallingUid())
            val sn = DeviceDataUtils.getDeviceSerialNumber(this@MetricsService)
            val version = 10034194
            val metaData = mutableListOf<Map<String, String>>()

            val size = dataKeys.size
            // Pairs keys with values by index, so dataValues needs at least as many entries as
            // dataKeys. For example, keys [a, b] and values [1, 2] give [{a:1}, {b:2}].
            for (i in 0 until size) {
                metaData.add(mapOf(dataKeys[i] to dataValues[i]))
            }

            val eventParser = EventParser(time, eventType, pkg, sn, version, metaData)
            val gson = Gson().toJson(eventParser)
            Log.i(TAG, "New metric formatted")
            // The JSON goes under EVENT_MESSAGE with the formatted flag false and no date range.
            createSendMetricsMessage(eventType, gson)
            sendMetrics(moduleMessageReplyTo)
        }

        override fun sendPreformattedMessage(eventType: String?, dateTime: String?, data: String?) {
            Log.i(TAG, "New preformatted metric: $eventType,")
            // The data is forwarded untouched, and dateTime is stored under METRICS_DATE_RANGE.
            createSendMetricsMessage(eventType, data, dateTime, true)
            sendMetrics(moduleMessageReplyTo)
        }

    }
    /**
     * Gson writes these fields under the SerializedName keys, e.g. {"timestamp":…, "name":…,
     * "package":…, "serial":…, "version":…, "metadata":[…]}.
     */
    data class EventParser (
        @SerializedName("timestamp") val timestamp: Long,
        @SerializedName("name") val eventType: String,
        @SerializedName("package") val pkg: String?,
        @SerializedName("serial") val serial: String?,
        @SerializedName("version") val version: Int,
        @SerializedName("metadata") val metadata: MutableList<Map<String, String>>
    )
}
