package com.dorritix.deviceagent.authentication

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import androidx.work.WorkInfo
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.dorritix.stubs.CloudStandIn
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class TokenRegistrationTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val register = "com.dorritix.configuration.DORRITIX_CLOUD_REGISTER"
    private val tokenExtra = "com.dorritix.configuration.DORRITIX_CLOUD_REGISTER_TOKEN"

    @Before
    fun device() {
        // Android creates the manifest's providers when the app starts; Robolectric only on first use.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.dorritix.deviceagent.androidx-startup")
        CloudStandIn.start()
        val connectivityManager = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivityManager).setNetworkCapabilities(
            connectivityManager.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
        )
        Settings.Global.putString(app.contentResolver, "kirk_sn", "SN-TOKEN-1")
    }

    @After
    fun stopWorkManager() {
        WorkManagerImpl.setDelegate(null)
    }

    private fun workAfter(intent: Intent, done: (WorkInfo) -> Boolean): List<WorkInfo> {
        app.sendBroadcast(intent)
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(app.mainLooper).idle()
            val infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("RWC_TOKEN_REGISTER").get()
            if (infos.any(done) || System.currentTimeMillis() > end) return infos
            Thread.sleep(50)
        }
    }

    @Test
    fun tokenIsRegisteredWithTheEnvironmentItNames() {
        val token = CloudStandIn.issueToken('P', "workspace-1")
        val work = workAfter(Intent(register).putExtra(tokenExtra, token)) { it.state.isFinished }.single()

        assertEquals(WorkInfo.State.SUCCEEDED, work.state)
        assertEquals(
            CloudStandIn.TokenRegistration("prod.cloud-service.example", token, "SN-TOKEN-1"),
            CloudStandIn.tokenRegistrations.last()
        )
    }

    @Test
    fun tokenTheCloudDidNotIssueIsRetried() {
        val work = workAfter(Intent(register).putExtra(tokenExtra, "S-not-issued")) { it.runAttemptCount > 0 && it.state == WorkInfo.State.ENQUEUED }.single()

        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals("staging.cloud-service.example", CloudStandIn.tokenRegistrations.last().host)
    }

    @Test
    fun broadcastWithoutTokenEnqueuesNothing() {
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("RWC_TOKEN_REGISTER").get().map { it.id } }
        val before = work()
        app.sendBroadcast(Intent(register))
        shadowOf(app.mainLooper).idle()
        assertEquals(before, work())
    }
}
