package com.dorritix.deviceagent

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SystemSettingsReceiverTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /** Sends the broadcast to the manifest's receiver and returns what the receiver sent on. */
    private fun relay(intent: Intent): Intent? {
        val before = shadowOf(app).broadcastIntents.size
        app.sendBroadcast(intent)
        shadowOf(app.mainLooper).idle()
        return shadowOf(app).broadcastIntents.drop(before + 1).singleOrNull()
    }

    @Test
    fun usbDefaultModeIsSentOnAsFileSharingState() {
        listOf("mtp" to true, "ptp" to false).forEach { (mode, enabled) ->
            val sent = relay(Intent("com.android.settings.dorritix_usb_default_GET").putExtra("mode", mode))!!
            assertEquals("com.android.settings.dorritix_file_sharing_SEND", sent.action)
            assertEquals(enabled, sent.getBooleanExtra("com.android.settings.dorritix_file_sharing_ENABLED", !enabled))
            assertEquals(true, sent.getBooleanExtra("com.android.settings.dorritix_file_sharing_CONFIGURABLE", false))
        }
        assertEquals(null, relay(Intent("com.android.settings.dorritix_usb_default_GET")))
    }

    @Test
    fun fileSharingGetAndSetGoToTheSettingsApp() {
        val get = relay(Intent("com.android.settings.dorritix_file_sharing_GET"))!!
        assertEquals("com.android.settings.dorritix_usb_default_GET", get.action)
        assertEquals("com.android.settings.DorritixUsbGetReceiver", get.component?.className)
        assertEquals(false, get.hasExtra("mode"))

        listOf(true to "mtp", false to "none").forEach { (enabled, mode) ->
            val set = relay(
                Intent("com.android.settings.dorritix_file_sharing_SET")
                    .putExtra("com.android.settings.dorritix_file_sharing_ENABLED", enabled)
            )!!
            assertEquals("com.android.settings.dorritix_usb_default_SET", set.action)
            assertEquals("com.android.settings.DorritixUsbSetReceiver", set.component?.className)
            assertEquals(mode, set.getStringExtra("mode"))
        }
    }
}
