package com.dorritix.realwearcloudapi

import com.dorritix.realwearcloudapi.apis.GroguDeviceRegistrationApi
import com.dorritix.realwearcloudapi.apis.GroguSessionManagementApi
import com.dorritix.realwearcloudapi.apis.DorritixCloudRegistrationApi
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.Logging
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json

/**
 * Main class for accessing DorriTix Cloud API
 *
 * @property basePath Base API path.
 * @property block Block containing configurator for HttpClient
 */
class DorriTixCloudApi(
    basePath: String,
    block: (HttpClientConfig<*>.() -> Unit)? = null
) {
    private val client: HttpClient

    /**
     * A single client is shared by all three endpoint APIs, so plugins and defaults apply to every
     * request they make.
     */
    init {
        client = HttpClient {
            install(ContentNegotiation) {
                json()
            }
            install(Logging)
            // Failed requests are retried after exponentially growing delays instead of failing on
            // the first error.
            install(HttpRequestRetry) {
                exponentialDelay()
            }
            defaultRequest {
                contentType(ContentType.Application.Json)
            }
            // The caller's block runs last, so it can reconfigure or add to the plugins and
            // defaults installed above.
            block?.invoke(this)
        }
    }
    
    /**
     * REST endpoint /grogudeviceregistration
     */
    val groguDeviceRegistrationApi: GroguDeviceRegistrationApi = GroguDeviceRegistrationApi(
        client, "$basePath/grogudeviceregistration"
    )
    /**
     * REST endpoint /grogusessionmanagement
     */
    val groguSessionManagementApi: GroguSessionManagementApi = GroguSessionManagementApi(
        client, "$basePath/grogusessionmanagement"
    )
    /**
     * REST endpoints for DorriTix Cloud registration, relative to the base path
     */
    val dorritixCloudRegistrationApi: DorritixCloudRegistrationApi = DorritixCloudRegistrationApi(
        client, basePath
    )
}
