package com.dorritix.deviceagent.utils.application

import com.dorritix.deviceagent.FileServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppInstallTest {

    private fun download(body: ByteArray) =
        AppUtils.downloadApk(RuntimeEnvironment.getApplication(), FileServer.serve("/install-test.apk", body))!!

    @Test
    fun downloadedApkIsInstalledThroughPm() {
        assertEquals(true, AppUtils.installApk(download(FileServer.apk())).first)
    }

    @Test
    fun notAnApkGivesPmFailureReason() {
        val result = AppUtils.installApk(download("plain text".toByteArray()))
        assertEquals(false to "[INSTALL_PARSE_FAILED_NOT_APK]", result)
    }
}
