/*
 * A base wrapper pairs a raw HTTP response with a typed body, and Result extensions treat non-2xx
 * statuses as failures. Each extension returns the same Result, so the extensions chain.
 */
package com.dorritix.realwearcloudapi.models

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.InvocationKind
import kotlin.contracts.contract

abstract class Response<T>(val response: HttpResponse) {
    val status: HttpStatusCode = response.status
    suspend fun bodyAsText() = response.bodyAsText()
    fun isSuccess(): Boolean = status.isSuccess()
    abstract suspend fun body(): T
}


suspend inline fun <T> Result<Response<T>>.onRequestSuccess(noinline callback: ((body: T) -> Unit)?): Result<Response<T>> {
    onSuccess {
        // The body is decoded only for 2xx statuses, and a null callback skips decoding.
        if (it.isSuccess()) callback?.invoke(it.body())
    }
    return this
}

@OptIn(ExperimentalContracts::class)
suspend inline fun <T> Result<Response<T>>.onRequestFailure(crossinline callback: (throwable: Throwable) -> Unit): Result<Response<T>> {
    contract {
        callsInPlace(callback, InvocationKind.AT_MOST_ONCE)
    }

    // A non-2xx reply reports its text body as a ResponseException, and a thrown exception takes
    // the other branch, so the callback runs at most once.
    onSuccess { response ->
        if (!response.isSuccess()) callback(ResponseException(response.bodyAsText()))
    }
    onFailure(callback)
    return this
}

fun <T> Result<Response<T>>.isRequestSuccess() = getOrNull()?.isSuccess() == true
