/*
 * Wraps an HttpResponse so its payload is read as a GroguDeviceRegisteredResponseModel.
 */
package com.dorritix.realwearcloudapi.models

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

class GroguDeviceRegisteredResponse(response: HttpResponse) : Response<GroguDeviceRegisteredResponseModel>(response) {
    /**
     * Suspends while Ktor reads and decodes the wrapped response.
     */
    override suspend fun body(): GroguDeviceRegisteredResponseModel {
        return response.body()
    }
}
