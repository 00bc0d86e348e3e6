package com.dorritix.realwearcloudapi.models

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

abstract class Response<T>(val response: HttpResponse) {
    val status: HttpStatusCode = response.status
    suspend fun bodyAsText() = response.bodyAsText()
    /**
     * True only for 2xx status codes.
     */
    fun isSuccess(): Boolean = status.isSuccess()
    /**
     * Each subclass fixes how the payload is decoded into T.
     */
    abstract suspend fun body(): T
}
