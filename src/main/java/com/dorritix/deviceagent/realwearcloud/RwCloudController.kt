/*
 * Holds the base cloud connect address and a helper that reads a connection's response body;
 * subclasses append their endpoint paths to the address and pass their open connections to
 * response.
 */
package com.dorritix.deviceagent.realwearcloud

import javax.net.ssl.HttpsURLConnection

/**
 * Class for the base Foreseight Cloud connection information.
 */
open class RwCloudController {

    companion object {
        private const val FORESIGHT_2_PRODUCTION = "https://cloud-service.example/"
        private const val FORESIGHT_2_STAGING = "https://staging-service.example/"

        private const val FORESIGHT_2_CONNECT_ENDPOINT = "api/v1/connect"
    }

    /**
     * Subclasses add their own path after this string, which always names the production host.
     */
    protected val baseForesightConnectionString : () -> String = {
        FORESIGHT_2_PRODUCTION + FORESIGHT_2_CONNECT_ENDPOINT
    }

    protected fun response(connection: HttpsURLConnection): String = StringBuilder().apply {
        // Line breaks are dropped, so a multi-line body comes back as one joined string; use
        // closes the reader even if reading throws.
        connection.inputStream.bufferedReader().use { bufferedReader ->
            var inputLine = bufferedReader.readLine()
            while (inputLine != null) {
                append(inputLine)
                inputLine = bufferedReader.readLine()
            }
        }
    }.toString()
}
