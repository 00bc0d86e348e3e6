package com.dorritix.realwearcloudapi.models

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.InvocationKind
import kotlin.contracts.contract

/**
 * The body reaches callback only for a success response.
 */
suspend inline fun <T> Result<Response<T>>.onRequestSuccess(noinline callback: ((body: T) -> Unit)?): Result<Response<T>> {
    onSuccess {
        if (it.isSuccess) callback?.invoke(it.body())
    }
    return this
}

@OptIn(ExperimentalContracts::class)
suspend inline fun <T> Result<Response<T>>.onRequestFailure(crossinline callback: (throwable: Throwable) -> Unit): Result<Response<T>> {
    contract {
        callsInPlace(callback, InvocationKind.AT_MOST_ONCE)
    }

    // A non-success response also counts as failure; only one of this and onFailure can run, so
    // callback fires at most once.
    onSuccess { response ->
        if (!response.isSuccess) callback(ResponseException(response.bodyAsText()))
    }
    onFailure(callback)
    return this
}

fun <T> Result<Response<T>>.isRequestSuccess() = getOrNull()?.isSuccess == true
