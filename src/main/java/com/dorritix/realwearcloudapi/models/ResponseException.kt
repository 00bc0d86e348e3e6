package com.dorritix.realwearcloudapi.models

/**
 * Carries the response body text as both a field and the exception message.
 */
data class ResponseException(val body: String) : Throwable(body)
