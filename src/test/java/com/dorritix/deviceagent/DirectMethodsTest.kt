package com.dorritix.deviceagent

import android.app.UiModeManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ApplicationInfo
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.provider.Settings
import com.dorritix.deviceagent.HubConnection.connected
import com.dorritix.deviceagent.HubConnection.device
import com.dorritix.deviceagent.HubConnection.waitFor
import com.dorritix.stubs.IotHubStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.util.Locale
import java.util.concurrent.CompletableFuture
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
class DirectMethodsTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /** Calls the method from the hub on another thread, as the cloud does, while this thread runs the main looper. */
    private fun call(serial: String, module: String, method: String, payload: String): IotHubStandIn.MethodResult {
        val result = CompletableFuture.supplyAsync { IotHubStandIn.invokeMethod(serial, module, method, payload) }
        waitFor { result.isDone }
        return result.get()
    }

    private fun install(packageName: String, launcher: Boolean = false) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
        })
        if (launcher) shadowOf(app.packageManager).addActivityIfNotPresent(android.content.ComponentName(packageName, "$packageName.Main"))
            .also {
                shadowOf(app.packageManager).addIntentFilterForActivity(
                    android.content.ComponentName(packageName, "$packageName.Main"),
                    android.content.IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
                )
            }
    }

    @Test
    fun companionMethodsChangeTheDevice() {
        val serial = "SN-DM-1"
        device(serial)
        connected(serial)
        val audio = app.getSystemService(AudioManager::class.java)

        assertEquals(0, call(serial, "Companion", "change_volume", """{"volume_level":5}""").status)
        assertEquals((0.5f * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).roundToInt(), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(3, call(serial, "Companion", "change_volume", """{"volume_level":11}""").status)

        assertEquals(0, call(serial, "Companion", "change_brightness", """{"brightness_level":5}""").status)
        assertEquals(133, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS))

        val camera = app.getSystemService(CameraManager::class.java)
        shadowOf(camera).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        })
        assertEquals(0, call(serial, "Companion", "flashlight", """{"flashlight":true}""").status)
        assertEquals(true, shadowOf(camera).getTorchMode("0"))

        assertEquals(0, call(serial, "Companion", "change_theme", """{"dark_mode":true}""").status)
        assertEquals(UiModeManager.MODE_NIGHT_YES, app.getSystemService(UiModeManager::class.java).nightMode)
        waitFor { Settings.System.getString(app.contentResolver, "core.dorritix.control_panel.current_theme_file") != null }
        assertEquals("/etc/wearhf/branding/rw/dark_theme.json", Settings.System.getString(app.contentResolver, "core.dorritix.control_panel.current_theme_file"))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.dorritix.styles.theme.request" })
        // A request without dark_mode is refused and leaves the theme as it is.
        assertEquals(3, call(serial, "Companion", "change_theme", "{}").status)
        assertEquals(UiModeManager.MODE_NIGHT_YES, app.getSystemService(UiModeManager::class.java).nightMode)

        install("com.example.viewer", launcher = true)
        assertEquals(0, call(serial, "Companion", "launch_app", """{"packageName":"com.example.viewer"}""").status)
        waitFor { shadowOf(app).peekNextStartedActivity()?.component?.packageName == "com.example.viewer" }
        assertEquals(1, call(serial, "Companion", "launch_app", """{"packageName":"com.example.missing"}""").status)

        assertEquals(0, call(serial, "Companion", "inject_command", """{"command":"take photo"}""").status)
        assertEquals("take photo", shadowOf(app).broadcastIntents.last { it.action == "com.dorritix.wearhf.intent.action.INJECT_COMPANION_COMMAND" }
            .getStringExtra("com.dorritix.wearhf.intent.extra.COMMAND"))
        assertEquals(2, call(serial, "Companion", "inject_command", """{"command":""}""").status)

        val locale = call(serial, "Companion", "change_locale", """{"locale":{"language":"en","country":"GB"}}""")
        assertEquals(0, locale.status)
        assertEquals("\"Successfully set locale = en_GB\"", locale.payload)
        assertEquals(Locale("en", "GB"), app.resources.configuration.locales[0])
        assertEquals(1, call(serial, "Companion", "change_locale", """{"language":"en"}""").status)
        assertEquals(3, call(serial, "Companion", "no_such_method", "{}").status)
    }

    @Test
    fun systemAndForesightMethods() {
        val serial = "SN-DM-2"
        device(serial)
        connected(serial)

        val install = call(serial, "System", "direct_app_install", """{"AppInstallRequest":[
            {"App":"Tool","PackageName":"com.example.tool","DownloadUrl":"${FileServer.serve("/dm-tool.apk", FileServer.apk())}"},
            {"App":"Gone","PackageName":"com.example.gone","DownloadUrl":"http://127.0.0.1:1/gone.apk"}]}""")
        assertEquals(2, install.status)
        assertTrue(install.payload, install.payload.contains("Application Install = SUCCESS") && install.payload.contains("Application Download = FAILED"))
        // Entries without a package name or download address install nothing, which is a failure.
        assertEquals(1, call(serial, "System", "direct_app_install", """{"AppInstallRequest":[{"App":"Tool"}]}""").status)

        val noApps = call(serial, "System", "request_teamviewer_keys", "{}")
        assertEquals(1, noApps.status)
        assertTrue(noApps.payload.contains("Unable to generate TeamViewer keys"))

        listOf("com.dorritix.teamviewer", "com.teamviewer.host.market", "com.teamviewer.quicksupport.addon.dorritix").forEach { install(it) }
        // A rollout app that never answers gets the error response once the agent stops waiting.
        val unanswered = call(serial, "System", "request_teamviewer_keys", "{}")
        assertEquals(1, unanswered.status)
        assertTrue(unanswered.payload.contains("Unable to generate TeamViewer keys"))
        shadowOf(app).clearStartedServices()
        val keys = CompletableFuture.supplyAsync { IotHubStandIn.invokeMethod(serial, "System", "request_teamviewer_keys", "{}") }
        waitFor { shadowOf(app).peekNextStartedService()?.component?.packageName == "com.dorritix.teamviewer" }
        // The rollout app answers with its keys, holding the permission the agent asks of it.
        shadowOf(app).grantPermissions("com.dorritix.deviceagent.WRITE_ROLLOUT")
        app.sendBroadcast(Intent("com.dorritix.deviceagent.ROLLOUT").putExtra("rolloutInfo", arrayOf("rc-1", "guid-1", "rok-1")))
        waitFor { keys.isDone }
        assertEquals(0, keys.get().status)
        assertTrue(keys.get().payload, keys.get().payload.contains("rok-1") && keys.get().payload.contains("rc-1"))

        install("com.example.viewer")
        val uninstall = call(serial, "Foresight", "app_uninstall", """{"packageName":"com.example.viewer"}""")
        assertEquals(0, uninstall.status)
        assertTrue(uninstall.payload, uninstall.payload.contains("Uninstall Success"))
        assertEquals(false, runCatching { app.packageManager.getPackageInfo("com.example.viewer", 0) }.isSuccess)
        assertEquals(1, call(serial, "Foresight", "app_uninstall", """{"packageName":"com.example.missing"}""").status)
        assertEquals(3, call(serial, "Foresight", "no_such_method", "{}").status)
    }
}
