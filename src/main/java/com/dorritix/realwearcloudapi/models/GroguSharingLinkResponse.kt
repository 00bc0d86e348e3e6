/*
 * Wraps an HTTP response, decoding its body into the single-field link model through the client's
 * content conversion.
 */
package com.dorritix.realwearcloudapi.models

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

class GroguSharingLinkResponse(
    response: HttpResponse
) : Response<GroguSharingLinkResponseModel>(response) {
    override suspend fun body() = response.call.body<GroguSharingLinkResponseModel>()
}
