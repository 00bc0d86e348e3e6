/*
 * Translates between file-sharing broadcasts and USB default-mode broadcasts, holding no state
 * between calls. A file-sharing get request becomes an explicit USB get broadcast to the settings
 * package. An incoming USB get intent that carries a mode is answered with a file-sharing send
 * broadcast. A file-sharing set request becomes an explicit USB set broadcast whose mode is "mtp"
 * or "none".
 */
package com.dorritix.deviceagent

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

class SystemSettingsReceiver : BroadcastReceiver() {

    companion object {

        private const val TAG = "SystemSettingsReceiver"

        private const val ACTION_GET_USB_DEFAULT = "com.android.settings.dorritix_usb_default_GET"
        private const val ACTION_SET_USB_DEFAULT = "com.android.settings.dorritix_usb_default_SET"
        private const val ACTION_GET_FILE_SHARING = "com.android.settings.dorritix_file_sharing_GET"
        private const val ACTION_SET_FILE_SHARING = "com.android.settings.dorritix_file_sharing_SET"
        private const val ACTION_SEND_FILE_SHARING = "com.android.settings.dorritix_file_sharing_SEND"

        private const val EXTRA_FILE_SHARING_ENABLED =
            "com.android.settings.dorritix_file_sharing_ENABLED"
        private const val EXTRA_FILE_SHARING_CONFIGURABLE =
            "com.android.settings.dorritix_file_sharing_CONFIGURABLE"
    }

    /**
     * Always true, so every reply reports file sharing as configurable.
     */
    private val fileSharingConfigurable
        get() : Boolean {
            return true
        }

    override fun onReceive(context: Context, intent: Intent) {

        when (intent.action) {
            ACTION_GET_USB_DEFAULT -> {
                // The requests this class sends carry no mode extra, so only an intent that has a
                // mode is answered.
                if (intent.hasExtra("mode")) {
                    // Only the exact string "mtp" counts as enabled; any other value, or a null
                    // string, gives false.
                    val mode = when (intent.getStringExtra("mode")) {
                        "mtp" -> {
                            true
                        }
                        else -> false
                    }
                    // The reply has no component set, so it reaches any receiver registered for
                    // the send action.
                    val newSendIntent = Intent(ACTION_SEND_FILE_SHARING)
                    newSendIntent.putExtra(
                        EXTRA_FILE_SHARING_ENABLED,
                        mode
                    )
                    newSendIntent.putExtra(
                        EXTRA_FILE_SHARING_CONFIGURABLE,
                        fileSharingConfigurable
                    )
                    context.sendBroadcast(newSendIntent)
                }
            }
            ACTION_GET_FILE_SHARING -> {
                // The component makes this an explicit broadcast to the settings package rather
                // than one delivered back to this receiver.
                val newUsbIntent = Intent(ACTION_GET_USB_DEFAULT)
                newUsbIntent.component = ComponentName(
                    "com.android.settings",
                    "com.android.settings.DorritixUsbGetReceiver"
                )
                context.sendBroadcast(newUsbIntent)
            }
            ACTION_SET_FILE_SHARING -> {
                // A missing enabled extra reads as false, which the mapping below turns into mode
                // "none".
                val mode = intent.getBooleanExtra(
                    EXTRA_FILE_SHARING_ENABLED,
                    false
                )
                val newUsbIntent = Intent(ACTION_SET_USB_DEFAULT)
                // true maps to "mtp", which is the one mode the get path reads back as enabled.
                when (mode) {
                    true -> {
                        newUsbIntent.putExtra("mode", "mtp")
                    }
                    else -> newUsbIntent.putExtra("mode", "none")
                }

                newUsbIntent.component = ComponentName(
                    "com.android.settings",
                    "com.android.settings.DorritixUsbSetReceiver"
                )
                context.sendBroadcast(newUsbIntent)
            }
        }
    }
}
