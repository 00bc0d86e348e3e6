/*
 * Builds, for a given module name, a coroutine exception handler that rethrows any uncaught
 * coroutine failure. The rethrown Exception carries the module name in its message and keeps the
 * original failure as its cause.
 */
package com.dorritix.deviceagent

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

internal object ConnectionServiceMessageExceptionHandlerClosure : (String) -> CoroutineExceptionHandler {
    override fun invoke(moduleName: String): CoroutineExceptionHandler {
        return object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                throw Exception("$moduleName module HUB Message Exception", exception)
            }
        }
    }
}
