/*
 * Wraps an HttpResponse so its payload is read as a GroguSessionCreatedResponseModel.
 */
package com.dorritix.realwearcloudapi.models

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

class GroguSessionCreatedResponse(response: HttpResponse) : Response<GroguSessionCreatedResponseModel>(response) {
    /**
     * Ktor picks the decode target from this declared return type.
     */
    override suspend fun body(): GroguSessionCreatedResponseModel {
        return response.body()
    }
}
