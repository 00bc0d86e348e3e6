// Device stand-in: Robolectric's ActivityManager shadow, whose hidden getService() answers an
// IActivityManager that holds the device's configuration: getConfiguration() returns a copy of the
// current one, and updatePersistentConfiguration(configuration) makes the given configuration, with
// its locale, the system's and the app's current configuration, as the platform does for a system
// app holding CHANGE_CONFIGURATION. Every other call goes to Robolectric's own null proxy.
package com.dorritix.stubs

import android.app.ActivityManager
import android.app.IActivityManager
import android.content.res.Configuration
import android.content.res.Resources
import java.lang.reflect.Proxy
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.util.ReflectionHelpers

@Implements(ActivityManager::class)
class ShadowConfigurationActivityManager : ShadowActivityManager() {
    companion object {
        // Hides Robolectric's static getService(), as a Java shadow would.
        @Suppress("ACCIDENTAL_OVERRIDE")
        @Implementation
        @JvmStatic
        fun getService(): IActivityManager {
            val robolectricService = ReflectionHelpers.createNullProxy(IActivityManager::class.java)
            return Proxy.newProxyInstance(
                IActivityManager::class.java.classLoader, arrayOf(IActivityManager::class.java)
            ) { _, method, args ->
                when (method.name) {
                    "getConfiguration" -> Configuration(Resources.getSystem().configuration)
                    "updatePersistentConfiguration" -> {
                        val configuration = args[0] as Configuration
                        val app = RuntimeEnvironment.getApplication()
                        Resources.getSystem().updateConfiguration(configuration, Resources.getSystem().displayMetrics)
                        app.resources.updateConfiguration(configuration, app.resources.displayMetrics)
                    }
                    else -> method.invoke(robolectricService, *(args ?: emptyArray()))
                }
            } as IActivityManager
        }
    }
}
