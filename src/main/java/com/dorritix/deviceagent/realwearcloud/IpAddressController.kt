package com.dorritix.deviceagent.realwearcloud

import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Class to report the public IP Address of the headset.
 *
 * Inherits from RwCloudController in order to access the cloud connection.
 */
class IpAddressController: RwCloudController() {

    /**
     * Built once per instance, so each getIpAddress call reuses this one connection object; null
     * when the URL does not open as HTTPS.
     */
    private val ipAddressConnection = buildUrlConnection(baseForesightConnectionString() + IP_ADDRESS)

    companion object {
        private const val GET_REQUEST = "GET"

        private const val IP_ADDRESS = "/address"
    }

    private fun buildUrlConnection(provisioningUrl: String): HttpsURLConnection? {
        return (URL(provisioningUrl).openConnection() as? HttpsURLConnection)?.apply {
            requestMethod = GET_REQUEST
        }
    }

    /**
     * Function to obtain the headset's public IP address.
     *
     * Requires Foreseight Cloud.
     */
    fun getIpAddress() : String? = ipAddressConnection?.run {
        // Blocks on the network read; null only when the connection could not be built.
        response(this)
    }

}
