/*
 * Uninstalls the apps AppUtils lists under "Foresight", but only those whose installer, per the
 * controller, is the device agent's own package or the Kratos service package. Filtering and
 * uninstalling run in an async child of the given scope, and invoke suspends until that child
 * finishes.
 */
package com.dorritix.deviceagent

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.dorritix.deviceagent.utils.application.AppUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class AppControllerUninstallForesightInstalledAppsClosure(
    private val context: Context,
    private val controller: AppController
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope)
    {
        val deferredUninstallFS = scope.async {
            val packageManager: PackageManager = context.packageManager

            val appsInstalledTemp = AppUtils.appsInstalledOnDevice(packageManager, "Foresight")

            val appsInstalled: MutableMap<String, ApplicationInfo> = mutableMapOf()

            // Only Foresight apps installed by the device agent or Kratos are uninstalled
            for ( appIs in appsInstalledTemp)
            {
                val appPackageName = appIs.value.packageName

                val installerApp = controller.installerPackageName(context, appPackageName)

                if (installerApp == "com.dorritix.deviceagent" || installerApp == "net.agreeyamobility.kratos.service")
                    appsInstalled[appIs.key] = appIs.value
            }

            // When nothing matches, the controller's uninstallApp is never called; the async
            // yields null, which invoke discards.
            if (appsInstalled.isEmpty())
                return@async null

            controller.uninstallApp(appsInstalled, context)
            Unit
        }
        // Awaiting at once keeps the call sequential and surfaces here any exception thrown inside
        // the block.
        deferredUninstallFS.await()
    }
}
