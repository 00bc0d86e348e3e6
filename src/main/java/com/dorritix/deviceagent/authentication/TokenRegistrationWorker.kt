/*
 * Registers the device with the cloud service in the background, using a token from the work's
 * input data and the device serial number. doWork builds the request first and fails at once,
 * without retrying, if the token or serial is missing. The first character of the token then picks
 * the staging or production base URL. The API response becomes success, a retry, or a final
 * failure once the attempt limit is reached. getForegroundInfo and createNotification share one
 * channel id so WorkManager can show a notification when it runs the job in the foreground.
 */
package com.dorritix.deviceagent.authentication

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.dorritix.deviceagent.utils.DeviceDataUtils
import com.dorritix.realwearcloudapi.DorriTixCloudApi
import com.dorritix.realwearcloudapi.models.TokenRegisterRequest
import com.dorritix.realwearcloudapi.models.isRequestSuccess
import com.dorritix.realwearcloudapi.models.onRequestFailure
import com.dorritix.realwearcloudapi.models.onRequestSuccess
import org.koin.java.KoinJavaComponent
import timber.log.Timber

class TokenRegistrationWorker(private val appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    // lazy Koin injection
    private val api : DorriTixCloudApi by KoinJavaComponent.inject(DorriTixCloudApi::class.java)
    /**
     * WorkManager can call this when running expedited work as a foreground service. The channel
     * is created before the notification is built, because on Android 8 and later a notification
     * posted to a missing channel is not shown. Creating an existing channel again only updates
     * it.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "DeviceAgent Auth",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Authenticates your device with device agent."
            val notificationManager =
                appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(this)
        }

        return ForegroundInfo(NOTIFICATION_REGISTER_TOKEN_ID, createNotification(appContext))
    }

    override suspend fun doWork(): Result {
        Log.d(TAG, "Attempting to register device to Dorritix Cloud...")

        // Any exception here comes from missing input or a missing serial, and retrying would not
        // fix either, so the work fails permanently.
        val requestData = try {
            buildRequestData(appContext, inputData)
        } catch (e: Throwable) {
            // If we've hit an exception here, then we can't do any work as we don't have enough
            // information.
            Log.e(
                TAG,
                "Fatal exception occurred when building request data for token register request. " +
                        "Unrecoverable, cannot retry request. Register request failed.",
                e
            )
            return Result.failure()
        }

        // For example, a token starting "S…" goes to staging and one starting "P…" goes to
        // production. A token starting with "X" also goes to production, but a warning is logged
        // first.
        val baseUrl = when (requestData.token[0]) {
            'S' -> {
                Log.d(TAG, "'S' detected on first letter of token. Directing request to staging.")
                STAGING_BASE_URL
            }

            'P' -> {
                Log.d(TAG, "'P' detected on first letter of token. Directing request to production.")
                PROD_BASE_URL
            }

            else -> {
                Log.w(
                    TAG, "Register request may not function as expected. The first character of the token " +
                            "was not 'P' or 'S', so it was unclear which environment to send our request to. " +
                            "Sending request to production instead."
                )
                PROD_BASE_URL
            }
        }


        // The success and failure handlers in this chain only log. The result returned to
        // WorkManager is decided in the also block, from isRequestSuccess on the response.
        api.dorritixCloudRegistrationApi
            .tokenRegister(requestData, baseUrl)
            .onRequestSuccess {
                Timber.d("Successfully registered to Dorritix Cloud via token")
            }
            .onRequestFailure {
                Timber.e(it, "Failed to register via token")
            }.also { response ->
                return when {
                    response.isRequestSuccess() -> {
                        Result.success()
                    }

                    else -> {
                        // runAttemptCount is 0 on the first run. Runs with counts 0 through 9
                        // return retry, and the run with count 10 fails, so there are at most 11
                        // attempts. The delay between retries uses WorkManager's backoff, because
                        // the receiver's request sets none.
                        if (this.runAttemptCount >= MAX_RETRIES) {
                            Log.e(
                                TAG, "Fatal error, maximum number of retries performed for this work. " +
                                        "Will not retry register. Token register has failed."
                            )
                            return Result.failure()
                        } else {
                            return Result.retry()
                        }

                    }
                }
            }
    }

    companion object {
        const val MAX_RETRIES = 10
        const val NOTIFICATION_REGISTER_TOKEN_ID = 1
        /**
         * This channel id is used both when the channel is created in getForegroundInfo and when
         * the notification is built, so the two must stay equal.
         */
        const val NOTIFICATION_CHANNEL_ID = "com.dorritix.deviceagent.authentication"

        const val PROD_BASE_URL = "https://prod.cloud-service.example/api/v1"
        const val STAGING_BASE_URL = "https://staging.cloud-service.example/api/v1"

        const val TAG = "TokenRegistrationWorker"

        fun createNotification(context: Context): Notification {
            return NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle("Registering device")
                .setContentText("Registering your device with Dorritix Cloud...")
                .setSmallIcon(android.R.drawable.ic_notification_overlay)
                .build()
        }

        /**
         * Reads the "TOKEN" key written by the receiver. Both lookups throw
         * IllegalArgumentException when they find nothing, and doWork turns that into a permanent
         * failure. Besides the token and serial, the request gets the literal "QR" in sixth
         * position, and every other field is null.
         */
        fun buildRequestData(context: Context, inputData: Data): TokenRegisterRequest {
            val token = inputData.getString("TOKEN") ?: throw IllegalArgumentException(
                "No token provided to token register work request. Unrecoverable, " +
                        "will not retry request. Register request failed."
            )

            val serialNumber = DeviceDataUtils.getDeviceSerialNumber(context) ?: throw IllegalArgumentException(
                "No serial number could be found on device. " +
                        "Unrecoverable, will not retry request. Register request failed."
            )
            return TokenRegisterRequest(
                token,
                serialNumber,
                null,
                null,
                null,
                "QR",
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
            )
        }
    }
}
