/*
 * Finds a HashMap value by its runtime type, or null.
 */
package com.dorritix.deviceagent.utils

object ControllerUtils {
    inline fun <reified T : Any> HashMap<String, Any>.findByType(): T? = values.find { it is T } as? T
}
