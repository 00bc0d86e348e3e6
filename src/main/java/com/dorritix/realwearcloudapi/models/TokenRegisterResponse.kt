/*
 * Adapts a Ktor HttpResponse into a Response<String> whose body() suspends and returns the raw
 * payload text.
 */
package com.dorritix.realwearcloudapi.models

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

class TokenRegisterResponse(response: HttpResponse) : Response<String>(response) {
    override suspend fun body(): String {
        return response.call.body<String>()
    }
}
