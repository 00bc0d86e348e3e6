package com.dorritix.deviceagent.authentication

import com.dorritix.deviceagent.realwearcloud.IpAddressController
import com.dorritix.stubs.CloudStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthenticationControllerTest {

    @Test
    fun registrationReturnsTheModulesOfAProvisionedSerial() {
        CloudStandIn.start().provision("SN-AUTH-1", "workspace-9")
        val response = JSONObject(AuthenticationController("SN-AUTH-1").foresightRegistration()!!)

        assertEquals("workspace-9", response.getString("workspaceDeviceId"))
        val modules = response.getJSONArray("modules")
        assertEquals(CloudStandIn.MODULES, (0 until modules.length()).map { modules.getJSONObject(it).getString("name") })
        assertEquals(CloudStandIn.connectionString("SN-AUTH-1", "Foresight"), modules.getJSONObject(1).getString("connectionString"))

        val unprovisioned = JSONObject(AuthenticationController("SN-AUTH-2").foresightRegistration()!!)
        assertEquals(0, unprovisioned.getJSONArray("modules").length())
        assertEquals(listOf("SN-AUTH-1", "SN-AUTH-2"), CloudStandIn.registrations.takeLast(2))
    }

    @Test
    fun ipAddressIsTheOneTheCloudSaw() {
        CloudStandIn.start()
        assertEquals("127.0.0.1", IpAddressController().getIpAddress())
    }
}
