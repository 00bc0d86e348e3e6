package com.dorritix.deviceagent

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.util.Log

/** Device admin receiver that lets the PIN policy be applied through DevicePolicyManager. */
class DeviceAdmin : DeviceAdminReceiver() {

    companion object {
        private const val TAG = "DeviceAdmin"

        fun getComponentName(context: Context): ComponentName =
            ComponentName(context.applicationContext, DeviceAdmin::class.java)

        fun isAppDeviceAdmin(context: Context): Boolean =
            context.getSystemService(DevicePolicyManager::class.java)
                .isAdminActive(getComponentName(context))

        /**
         * Makes this app the active device admin without asking the user, which the platform
         * allows a system app holding MANAGE_DEVICE_ADMINS.
         */
        fun forceStartDeviceAdmin(context: Context) {
            if (isAppDeviceAdmin(context)) return
            try {
                context.getSystemService(DevicePolicyManager::class.java)
                    .setActiveAdmin(getComponentName(context), true)
            } catch (e: Exception) {
                Log.e(TAG, "Could not make the app the active device admin", e)
            }
        }
    }
}
