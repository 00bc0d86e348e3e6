// Stand-in for the Datadog Android SDK 1.x: the configuration that Datadog.initialize keeps.
package com.datadog.android.core.configuration

enum class BatchSize { SMALL, MEDIUM, LARGE }

enum class UploadFrequency { FREQUENT, AVERAGE, RARE }

data class Credentials(
    val clientToken: String,
    val envName: String,
    val variant: String,
    val rumApplicationId: String?
)

data class Configuration(
    val logsEnabled: Boolean,
    val tracesEnabled: Boolean,
    val crashReportsEnabled: Boolean,
    val rumEnabled: Boolean,
    val uploadFrequency: UploadFrequency,
    val batchSize: BatchSize
) {
    class Builder(
        private val logsEnabled: Boolean,
        private val tracesEnabled: Boolean,
        private val crashReportsEnabled: Boolean,
        private val rumEnabled: Boolean
    ) {
        private var uploadFrequency = UploadFrequency.AVERAGE
        private var batchSize = BatchSize.MEDIUM

        fun setUploadFrequency(uploadFrequency: UploadFrequency) = apply { this.uploadFrequency = uploadFrequency }

        fun setBatchSize(batchSize: BatchSize) = apply { this.batchSize = batchSize }

        fun build() = Configuration(logsEnabled, tracesEnabled, crashReportsEnabled, rumEnabled, uploadFrequency, batchSize)
    }
}
