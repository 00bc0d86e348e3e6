package com.dorritix.realwearcloudapi

import com.dorritix.realwearcloudapi.models.ResponseException
import com.dorritix.realwearcloudapi.models.isRequestSuccess
import com.dorritix.realwearcloudapi.models.onRequestFailure
import com.dorritix.realwearcloudapi.models.onRequestSuccess
import com.dorritix.stubs.CloudStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudApiTest {

    private val api get() = GlobalContext.get().get<DorriTixCloudApi>()

    @Test
    fun debugRegistrationAndSessionLifecycle() = runBlocking {
        CloudStandIn.start()
        val device = api.groguDeviceRegistrationApi.registerDeviceDebug("SN-API-1", "workspace-1").getOrThrow()
        assertTrue(device.isSuccess())
        val registered = device.body()
        assertEquals(CloudStandIn.HUB_HOST, registered.hubName)
        assertEquals(CloudStandIn.moduleKey("SN-API-1", registered.moduleName), registered.key)

        val sessions = api.groguSessionManagementApi
        val session = sessions.createSession("SN-API-1", "room-7").getOrThrow().body()
        assertEquals("room-7", CloudStandIn.sessions.getValue(session.sessionId).roomName)

        var link: String? = null
        sessions.generateSharingLink(session.sessionId).onRequestSuccess { link = it.url }
        assertEquals("https://device-cloud.example/join/${session.sessionId}?token=${session.token}", link)

        assertTrue(sessions.deleteSession(session.sessionId).isRequestSuccess())
        assertEquals(false, CloudStandIn.sessions.containsKey(session.sessionId))
    }

    @Test
    fun unknownSessionIsReportedAsFailure() = runBlocking {
        CloudStandIn.start()
        var failure: Throwable? = null
        val result = api.groguSessionManagementApi.deleteSession("no-such-session").onRequestFailure { failure = it }
        assertEquals(false, result.isRequestSuccess())
        assertEquals(ResponseException("Session no-such-session not found"), failure)
    }
}
