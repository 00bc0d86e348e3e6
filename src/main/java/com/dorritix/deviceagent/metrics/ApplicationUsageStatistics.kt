package com.dorritix.deviceagent.metrics

import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.lang.ref.WeakReference
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Collates the usage data for applications on the device that we wish to report back
 * to cloud endpoints.
 *
 * On creation, it is provided a weak reference to the android Context in order to access system owned assets.
 */
class ApplicationUsageStatistics(private val context: WeakReference<Context>) {

    companion object {
        private const val TAG = "ApplicationUsageStatistics"
        private const val MAX_APP_USAGE_DAYS = 28
        private const val LAST_METRICS_SEND_TIME_UTC = "last_metrics_send_time_utc"
        private const val SECURE_PREFERENCES = "metrics_preferences"
        private const val TIME_VARIANCE_WORK_HOURS = 8L
        private const val TIME_VARIANCE_FULL_DAY = 1L
        private const val UTC_TIME_ZONE = "UTC"
        private const val CLOUD_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'"
    }

    /**
     * Requests UsageStats for each day since the last report and returns them as a collection of preformatted strings.
     * Each 'line' will be formatted separated using a comma.
     * @return list of days with the preformatted usage details of their apps seperated via a comma
     */
    fun appUsageMetrics(): List<Pair<String, String>> {
        // Produces one entry per whole day since the last stored send time, or 28 days on first
        // run. Days with no stats are skipped.
        val usageStats = queryAppUsage()
        // Days where the query returned nothing are dropped, so every returned pair has at least
        // one stats row.
        val emptyStatsMap = usageStats.filter { (_, value) -> value.isNullOrEmpty() }
        val filteredValues = usageStats.minus(emptyStatsMap.keys)

        return filteredValues.map { (usageDate, usageStats) ->
            val usageStat = appUsageString(usageStats)
            // Per-day logging is switched off
            false.takeIf { it }?.let { Log.d(TAG, "\nDay -> $usageDate \n $usageStat") }
            usageDate to usageStat
        }
    }

    private fun queryAppUsage(): HashMap<String, List<UsageStats>> {
        val usageStatsMap = HashMap<String, List<UsageStats>>()
        // Each day is queried separately and keyed by its start time formatted as UTC. A day is
        // left out of the map when the service or context is gone or no stats come back.
        timeStampRange().forEach { timeRange ->
            (
                (context.get()?.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager)
                    ?.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, timeRange.first, timeRange.second)
                    ?.takeIf { it.isNotEmpty() })
                ?.let { usageStats -> usageStatsMap[dateTimeUtc(timeRange.first)] = usageStats }
        }

        return usageStatsMap
    }

    private fun appUsageString(usageStats: List<UsageStats>): String {
        val separatedValues = StringBuilder()
        usageStats.forEach {
            (
                "${it.packageName},${it.totalTimeInForeground},${it.totalTimeVisible},${it.totalTimeForegroundServiceUsed}," +
                    "${it.lastTimeUsed},${it.lastTimeVisible},${it.lastTimeForegroundServiceUsed}," +
                    "${it.firstTimeStamp},${it.lastTimeStamp},"
                )
                .apply {
                    // Each row is prefixed with a newline, so the header inserted later sits on its
                    // own first line.
                    separatedValues.append("\n$this")
                }
        }
        // The header is added only when there is at least one row, so an empty input gives an
        // empty string.
        if (separatedValues.isNotEmpty()) {
            // Column order must match the fields written above and
            // MetricsCollector.APP_USAGE_HEADER.
            val headerText = "Package name,Total Foreground,Total Visible,Total Foreground Service," +
                "Last Used,Last Visible,Last Foreground Service," + "StartTime,EndTime"
            separatedValues.insert(0, headerText)
        }
        return separatedValues.toString()
    }

    private fun dateTimeUtc(dateTimeMillis: Long): String =
        Instant.ofEpochMilli(dateTimeMillis)
            .atZone(ZoneOffset.UTC)
            .format(DateTimeFormatter.ofPattern(CLOUD_DATE_TIME_FORMAT))

    private fun timeStampRange(): List<Pair<Long, Long>> {
        val range = mutableListOf<Pair<Long, Long>>()
        val endTimeStamp = System.currentTimeMillis()
        val preferences = securePreferences() ?: return range
        val lastSendTimeUtc = preferences.getLong(LAST_METRICS_SEND_TIME_UTC, 0).takeIf { it != 0L }
        // Without a stored time, counting starts 28 days before now.
        var startTimeStamp = lastSendTimeUtc ?: endTimeStamp - TimeUnit.DAYS.toMillis(MAX_APP_USAGE_DAYS.toLong())
        // Partial days are truncated. For example, 3.5 days since the last send gives 3 ranges,
        // and the remaining half day waits for a later run.
        val days = lastSendTimeUtc?.let { endTimeStamp - it }?.let { TimeUnit.MILLISECONDS.toDays(it).toInt() }
            ?: MAX_APP_USAGE_DAYS
        // Don't report if the difference is less than one day
        if (days < 1) return range

        // Day i starts at UTC midnight plus one second of the running start time. It ends
        // TIME_VARIANCE_WORK_HOURS minutes, here 8, before the next day's start.
        for (i in 0 until days) {
            val timeZoneLowerValue = timeStampMidnight { startTimeStamp }
            val timeZoneUpperValue = timeZoneLowerValue + TimeUnit.DAYS.toMillis(TIME_VARIANCE_FULL_DAY)
            val adjustedUpperRange =
                timeZoneUpperValue - TimeUnit.MINUTES.toMillis(TIME_VARIANCE_WORK_HOURS)
            range.add(Pair(timeZoneLowerValue, adjustedUpperRange))
            // The next day begins at the unadjusted upper value, so the ranges are consecutive
            // days with small gaps at their ends.
            startTimeStamp = timeZoneUpperValue
        }
        // The saved time is the start of the day after the last range, and the next run counts
        // whole days from it. Ranges are marked as sent here, before any data is delivered.
        securePreferences()?.edit()?.putLong(LAST_METRICS_SEND_TIME_UTC, startTimeStamp)?.apply()

        return range
    }

    /**
     * Floors the instant to its UTC day and sets the seconds to 1. For example, 2:15:30 UTC
     * becomes 00:00:01 UTC of the same day.
     */
    private fun timeStampMidnight(timeVariation: () -> Long): Long =
        GregorianCalendar(TimeZone.getTimeZone(UTC_TIME_ZONE)).apply {
            timeInMillis = timeVariation()
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 1)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

    /**
     * Returns null once the context has been cleared. The key and the preferences are rebuilt on
     * each call.
     */
    private fun securePreferences(): SharedPreferences? =
        context.get()?.let { context ->
            val mainKey = MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            EncryptedSharedPreferences.create(
                context,
                SECURE_PREFERENCES,
                mainKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }
}
