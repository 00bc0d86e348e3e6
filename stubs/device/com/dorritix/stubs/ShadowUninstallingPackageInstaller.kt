// Device stand-in: Robolectric's PackageInstaller shadow, plus what the platform does on
// uninstall(packageName, statusReceiver): it removes an installed package and sends the result to
// the caller's status receiver (EXTRA_STATUS success, or failure for a package that is absent).
package com.dorritix.stubs

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

@Implements(PackageInstaller::class)
class ShadowUninstallingPackageInstaller : ShadowPackageInstaller() {
    @Implementation
    override fun uninstall(packageName: String, statusReceiver: IntentSender) {
        super.uninstall(packageName, statusReceiver)
        val app = RuntimeEnvironment.getApplication()
        val installed = runCatching { app.packageManager.getPackageInfo(packageName, 0) }.isSuccess
        if (installed) shadowOf(app.packageManager).removePackage(packageName)
        val status = if (installed) PackageInstaller.STATUS_SUCCESS else PackageInstaller.STATUS_FAILURE_INVALID
        statusReceiver.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null)
    }
}
