/*
 * Wraps an HTTP response and reads its body back as a plain string.
 */
package com.dorritix.realwearcloudapi.models

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

class GroguSessionDeletedResponse(
    response: HttpResponse
) : Response<String>(response) {
    override suspend fun body() = response.call.body<String>()
}
