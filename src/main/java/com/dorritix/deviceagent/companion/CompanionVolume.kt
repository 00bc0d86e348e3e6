/*
 * Handles a cloud direct method that sets the device volume. The request data is parsed for a
 * "volume_level" from 1 to 10. That level is scaled to each audio stream's own maximum and applied
 * to every stream in AudioStream, then the result is logged and answered with a JSON message. One
 * VolumeData object carries payload, status and message through the parse, apply and response
 * steps, which must run in that order because each reads what the previous one wrote.
 */
package com.dorritix.deviceagent.companion

import android.content.Context
import android.media.AudioManager
import android.util.Log
import com.microsoft.azure.sdk.iot.device.twin.DirectMethodResponse
import com.dorritix.deviceagent.model.cloud.DirectMethodInfo
import com.dorritix.deviceagent.utils.companion.CompanionDataUtils
import com.dorritix.logging.Logging
import org.json.JSONObject
import kotlin.math.roundToInt

object CompanionVolume : DirectMethod {
    private const val TAG = "CompanionVolume"
    private const val VOLUME_LEVEL = "volume_level"
    private val VOLUME_RANGE = 1..10
    private const val MAX_VOLUME = 10f

    /**
     * Status ends as 0 on success, 3 when the level is missing, unparsable or outside 1 to 10, and
     * 1 when setting a stream throws.
     */
    override fun invokeDirectMethod(
        directMethodInfo: DirectMethodInfo
    ): DirectMethodResponse = directMethodInfo.parseVolumeData()
        .applyVolume()
        .response()

    fun VolumeData.response(): DirectMethodResponse {
        loggingResponse()
        // Must run before the response is built, since responseMessage stays null until then.
        generateMessage()
        return DirectMethodResponse(status, responseMessage)
    }

    fun VolumeData.loggingResponse() {
        if (status == 0) {
            Logging.i(
                "Companion Agent",
                mapOf(
                    "change_volume" to mapOf("success_volume_level" to payload).toString()
                )
            )
        } else {
            Logging.e(
                "Companion Agent",
                mapOf(
                    "change_volume" to mapOf("failed_volume_level" to payload).toString()
                )
            )
        }
    }

    /**
     * Status becomes 0 when a volume was set on every stream; an out-of-range payload keeps the 3
     * from determineStatus, and if any stream throws, status becomes 1.
     */
    fun VolumeData.applyVolume(): VolumeData {
        val am = methodInfo.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Any exception from reading or setting a stream lands in onFailure, and streams set
        // before the failing one keep their new volume.
        runCatching {
            // Yields null when the payload is out of range, so no volume is applied
            payload.takeIf { it in VOLUME_RANGE }?.let { volume ->
                AudioStream.values().forEach {stream ->
                    am.setStreamVolume(
                        stream.type,
                        volume.normalizedVolumeForStreamType(am,stream.type),
                        0
                    )
                }
            }
        }.onFailure {
            Log.d(TAG, "Unable to apply $VOLUME_LEVEL", it)
            status = 1
        }.onSuccess {
            if (it != null) status = 0
        }
        return this
    }

    fun Int.normalizedVolumeForStreamType(am: AudioManager, streamType: Int) : Int {
        // MAX_VOLUME is a Float, so this is not integer division: level 4 with a stream maximum of
        // 7 gives 0.4 × 7 = 2.8, which rounds to 3.
        return (this / MAX_VOLUME * am.getStreamMaxVolume(streamType)).roundToInt()
    }

    /**
     * Payload stays -1 when the data string is null or the JSON lacks an integer volume_level, and
     * determineStatus then marks it as 3.
     */
    fun DirectMethodInfo.parseVolumeData(): VolumeData {
        val volumeData = VolumeData(this)
        runCatching {
            CompanionDataUtils
                .parseDataString(this@parseVolumeData)
                ?.let { JSONObject(it).getInt(VOLUME_LEVEL)}
        }.onFailure { Log.d(TAG, "Failed to Parse $VOLUME_LEVEL", it) }
            .onSuccess {
                Log.d(
                    TAG,
                    "Successfully parsed volume payload, $VOLUME_LEVEL = $it"
                )
                it?.let { payload -> volumeData.payload = payload }
            }
        volumeData.determineStatus()
        return volumeData
    }


    fun VolumeData.determineStatus() {
        status = if (payload in VOLUME_RANGE) {
            0
        } else 3
    }

    fun VolumeData.generateMessage(): VolumeData {
        // The payload is inserted unquoted, so level 7 gives {"success":{"current_volume_level":
        // 7}}.
        responseMessage = if (status == 0) {
            "{\"success\":{\"current_volume_level\": $payload}}"
        } else {
            "{\"failed\":{\"attempted_volume_level\": $payload}}"
        }
        return this
    }

    /**
     * Mutable carrier shared by the parse, apply and response steps; payload -1 marks a missing
     * level and lies outside VOLUME_RANGE.
     */
    data class VolumeData(
        val methodInfo: DirectMethodInfo,
        var payload: Int = -1,
        var status: Int = 2,
        var responseMessage: String? = null,
        var logMessage: String? = null,
    )

    /**
     * Streams that applyVolume sets, in declaration order; type is the AudioManager stream
     * constant passed to setStreamVolume and getStreamMaxVolume.
     */
    enum class AudioStream(val type: Int) {
        VOICE_CALL(AudioManager.STREAM_VOICE_CALL),
        SYSTEM(AudioManager.STREAM_SYSTEM),
        RING(AudioManager.STREAM_RING),
        MUSIC(AudioManager.STREAM_MUSIC),
        ALARM(AudioManager.STREAM_ALARM),
        NOTIFICATION(AudioManager.STREAM_NOTIFICATION),
        // Bluetooth SCO stream
        BLUETOOTH(6),
        DIAL_TONES(AudioManager.STREAM_DTMF)
    }
}
