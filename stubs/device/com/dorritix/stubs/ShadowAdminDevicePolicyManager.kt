// Device stand-in: Robolectric's DevicePolicyManager shadow plus the platform's hidden
// setActiveAdmin(component, refreshing), with which a system app holding MANAGE_DEVICE_ADMINS
// makes a device admin active without asking the user.
package com.dorritix.stubs

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager

@Implements(DevicePolicyManager::class)
class ShadowAdminDevicePolicyManager : ShadowDevicePolicyManager() {
    @Implementation
    protected fun setActiveAdmin(policyReceiver: ComponentName, refreshing: Boolean) {
        setActiveAdmin(policyReceiver)
    }
}
