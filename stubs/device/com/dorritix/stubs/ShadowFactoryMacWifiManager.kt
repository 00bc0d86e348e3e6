// Device stand-in: Robolectric's WifiManager shadow plus the platform's hidden
// getFactoryMacAddresses, which answers the Wi-Fi chip's factory MAC address while Wi-Fi is enabled.
package com.dorritix.stubs

import android.net.wifi.WifiManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiManager

@Implements(WifiManager::class)
class ShadowFactoryMacWifiManager : ShadowWifiManager() {
    companion object {
        /** The MAC address burnt into this device's Wi-Fi chip. */
        @JvmStatic
        var factoryMacAddress = "00:00:00:00:00:00"
    }

    @Implementation
    protected fun getFactoryMacAddresses(): Array<String> =
        if (isWifiEnabled) arrayOf(factoryMacAddress) else emptyArray()
}
