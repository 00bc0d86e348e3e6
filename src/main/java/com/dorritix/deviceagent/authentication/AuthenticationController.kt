/*
 * Registers the device with a cloud endpoint over HTTPS and, when asked, answers a signed
 * challenge. foresightRegistration uses Build.MODEL to pick the endpoint and content type. It
 * builds the body, which is either a PEM certificate chain as plain text or a JSON record of
 * serial, firmware and model, then posts it and reads the reply. A reply containing "challenge" is
 * parsed as a challenge, signed through Challenger, and answered with a resolve request posted to
 * the session path through the same open-and-read method. The body lambda reads the Content-Type
 * header that buildUrlConnection set, so the connection must be built before its body is chosen.
 */
package com.dorritix.deviceagent.authentication

import android.os.Build
import android.util.Log
import com.dorritix.deviceagent.model.headset.SecureDeviceRegistrationChallengeResponse
import com.dorritix.deviceagent.model.headset.SecureDeviceRegistrationResolveRequest
import com.dorritix.deviceagent.model.headset.SerialNumberRegistrationResponse
import com.dorritix.deviceagent.realwearcloud.RwCloudController
import com.dorritix.deviceagent.utils.logging.LoggingUtils.appendHttpsResponse
import com.dorritix.deviceagent.utils.logging.LoggingUtils.appendSystemData
import com.dorritix.logging.Logging
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.net.URL
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.util.Base64
import javax.net.ssl.HttpsURLConnection

/**
 * deviceSerial is sent as the serial-number header on every connection this class builds, and as
 * the serial field of the legacy JSON body.
 */
internal class AuthenticationController(private val deviceSerial: String) : RwCloudController() {

    companion object {
        val TAG = AuthenticationController::class.simpleName

        private const val CHALLENGE = "challenge"
        private const val OEM_FUSE_BLOWN_ALIAS = "realwearplatformkey"
        private const val FIRMWARE_VERSION_HEADER = "x-dorritix-firmwareversion"
        private const val SERIAL_NUMBER_HEADER = "x-dorritix-serialnumber"
        private const val CONTENT_TYPE_HEADER = "Content-Type"

        private const val APPLICATION_CONTENT = "application/json; utf-8"
        private const val TEXT_CONTENT = "text/plain"

        /**
         * A model equal to this string gets the plain-text certificate-chain registration at the
         * base string; every other model gets the JSON body at the base string plus LEGACY.
         */
        private const val ARCHER = "T21G"
        private const val LEGACY = "legacy"

        private const val POST_REQUEST = "POST"

        private const val FORESIGHT_DEVICE_LOGGING = "Foresight Device Connection"
    }

    /**
     * Connect to Foresight Cloud
     * @return the connection response as a String
     */
    fun foresightRegistration(): String? = foresightUrlConnection()?.let { connection ->
        openForesightConnection(
            connection,
            body(connection) as String
        )
    }

    /**
     * Foresight registration connection, chosen by device model
     */
    private val foresightUrlConnection: () -> HttpsURLConnection? = {
        if (Build.MODEL == ARCHER)
            buildUrlConnection(
                baseForesightConnectionString(),
                TEXT_CONTENT
            )
        else
            buildUrlConnection(
                "${baseForesightConnectionString()}$LEGACY",
                APPLICATION_CONTENT
            )
    }

    /**
     * Signed Challenge Foresight String
     */
    private val signedChallengeEndpoint: (String) -> String = { path ->
        "${baseForesightConnectionString()}/$path"
    }

    /**
     * Connection Body
     */
    private val body: (HttpsURLConnection) -> Any = {
        if (it.getRequestProperty(CONTENT_TYPE_HEADER).equals(TEXT_CONTENT)) {
            // The content type is text/plain only when Build.MODEL matched ARCHER, so this branch
            // sends the PEM chain stored under OEM_FUSE_BLOWN_ALIAS; a missing alias gives an
            // empty body.
            CertificateManager.plainTextCertChain(OEM_FUSE_BLOWN_ALIAS)
        } else {
            // Legacy JSON body; a new Moshi instance with the Kotlin reflection adapter is built
            // on every call.
            SerialNumberRegistrationResponse(
                serialNumber = deviceSerial,
                firmwareVersion = Build.DISPLAY,
                deviceModel = Build.MODEL
            ).let { serialNumberRegistrationResponse ->
                Moshi.Builder()
                    .add(KotlinJsonAdapterFactory())
                    .build().let { moshi ->
                        moshi.adapter(SerialNumberRegistrationResponse::class.java)
                            .let {
                                it.toJson(serialNumberRegistrationResponse)
                            }
                    }
            }
        }
    }

    /**
     * Building the HTTP URL Connection
     */
    private fun buildUrlConnection(
        connectionString: String,
        contentType: String
    ): HttpsURLConnection? = URL(connectionString).openConnection().let { urlConnection ->
        return if (urlConnection is HttpsURLConnection) {
            // Headers have to be set here, before post opens the output stream, because
            // URLConnection rejects request properties once connected.
            urlConnection.apply {
                setRequestProperty(
                    FIRMWARE_VERSION_HEADER,
                    Build.DISPLAY
                )
                setRequestProperty(
                    SERIAL_NUMBER_HEADER,
                    deviceSerial
                )
                setRequestProperty(
                    CONTENT_TYPE_HEADER,
                    contentType
                )
                requestMethod = POST_REQUEST
                // doOutput enables getOutputStream, which post relies on to write the body.
                doOutput = true
            }
        } else null
    }

    /**
     * Opening Foresight Connection and handling associated response and associated procedures
     */
    private fun openForesightConnection(
        urlConnection: HttpsURLConnection,
        body: String
    ): String? {
        // The body is written before the response is read; post rethrows a write failure, and
        // since this call sits outside runCatching, that failure leaves the method directly.
        post(urlConnection, body)
        return runCatching {
            response(urlConnection).run {
                // This is a plain substring test, so any reply containing the word challenge
                // anywhere goes down the signing path. Otherwise the raw reply text is returned
                // unchanged.
                if (contains(CHALLENGE)) {
                    Moshi.Builder()
                        .add(KotlinJsonAdapterFactory())
                        .build()
                        .adapter(SecureDeviceRegistrationChallengeResponse::class.java)
                        .fromJson(this)?.let { sdrResponse ->
                            sign(
                                sdr = sdrResponse
                            )?.let { sdrChallenge ->
                                openSdrConnection(
                                    sdrData = sdrResponse,
                                    hashMap = sdrChallenge
                                )
                            }
                        }
                } else {
                    this
                }
            }
        }.onFailure {
            // Parse, signing and nested-request exceptions are logged with system data and
            // connection details, then rethrown by getOrThrow. A null from fromJson or sign is not
            // a failure and just yields null.
            Logging.e(
                FORESIGHT_DEVICE_LOGGING, mapOf(
                    "SDR Challenge" to "failed"
                ).appendSystemData().appendHttpsResponse(urlConnection), it
            )
        }.onSuccess {
            Logging.i(
                FORESIGHT_DEVICE_LOGGING, mapOf(
                    "POST" to "success"
                )
            )
        }.getOrThrow()
    }

    /**
     * Send the signed challenge to the session endpoint
     */
    private fun openSdrConnection(
        sdrData: SecureDeviceRegistrationChallengeResponse,
        hashMap: HashMap<String, Any>
    ): String? = hashMap[CHALLENGE]?.let { challenge ->
        val body = buildSdrChallengeRequest(
            signedChallenge = challenge as ByteArray,
            sdrChallengeResponse = sdrData
        )
        // A null body means JSON conversion failed, and the flow ends with null instead of
        // posting.
        if (body != null) {
            // Posts to the base string plus "/" plus sessionId, so session "abc" targets base +
            // "/abc". The reply goes through openForesightConnection again, so a reply that again
            // contains challenge starts another round.
            return buildUrlConnection(
                connectionString = signedChallengeEndpoint(sdrData.sessionId),
                contentType = APPLICATION_CONTENT
            )?.let { urlConnection ->
                openForesightConnection(
                    urlConnection = urlConnection,
                    body = body
                )
            }
        } else return null
    }

    /**
     * Sign challenge code from SDR
     */
    @Throws(
        IOException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        SignatureException::class,
        UnrecoverableKeyException::class,
        CertificateException::class
    )
    /**
     * An empty challenge string returns null and no resolve request follows. Otherwise the
     * string's ASCII bytes are signed, and an empty result map is also turned into null.
     */
    private fun sign(sdr: SecureDeviceRegistrationChallengeResponse): HashMap<String, Any>? =
        if (sdr.challenge.isEmpty()) null else sdr.challenge.toByteArray(Charsets.US_ASCII)
            .let { challenge ->
                return Challenger.attempt(challenge).let { result ->
                    if (result.isNotEmpty()) result else null
                }
            }

    /**
     * Foresight HTTP POST request
     */
    private fun post(
        urlConnection: HttpsURLConnection,
        body: String
    ): HttpsURLConnection =
        runCatching {
            // use closes the stream after writing; the body is UTF-8 encoded whatever the declared
            // content type.
            urlConnection.outputStream?.use {
                it.write(body.toByteArray(Charsets.UTF_8))
            }
            urlConnection
        }.onFailure {
            Logging.e(
                FORESIGHT_DEVICE_LOGGING, mapOf(
                    "POST" to "failed"
                ).appendSystemData().appendHttpsResponse(urlConnection), it
            )
        }.onSuccess {
            Logging.i(
                FORESIGHT_DEVICE_LOGGING, mapOf(
                    "POST" to "success"
                )
            )
        }.onFailure {
            // The failure is already logged by this point and is rethrown to the caller, so post
            // either returns the connection or throws.
            throw it
        }.getOrNull() ?: urlConnection

    /**
     * Construct SDR resolve request JSON
     */
    private fun buildSdrChallengeRequest(
        signedChallenge: ByteArray,
        sdrChallengeResponse: SecureDeviceRegistrationChallengeResponse
    ): String? {
        // The challenge text is sent back unchanged next to its signature.
        val challenge = sdrChallengeResponse.challenge
        // Uses standard Base64 with padding; for example, 256 signature bytes encode to 344
        // characters.
        val signature = Base64.getEncoder().encodeToString(signedChallenge)
        val chainJson = SecureDeviceRegistrationResolveRequest(
            challenge,
            signature
        )

        runCatching {
            Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
                .adapter(SecureDeviceRegistrationResolveRequest::class.java)
                .let {
                    it.toJson(chainJson)
                }
        }.onFailure {
            Log.d(
                "Failure",
                "Unable to convert model to JSON"
            )
        }.onSuccess {
            Log.d(
                "Success",
                "Challenge Model Converted to JSON"
            )
        }.let {
            // Conversion errors are not rethrown but reported as null, which openSdrConnection
            // turns into a null result.
            return if (it.isSuccess) it.getOrNull() else null
        }
    }
}
