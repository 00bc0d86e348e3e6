/*
 * Callbacks through which twin parsers report registration, read and save a wrap key, and pass on
 * settings.
 */
package com.dorritix.deviceagent

import com.microsoft.azure.sdk.iot.device.twin.TwinCollection

interface OnTwinParsedListener {

    fun registrationStatus(isDeviceRegistered: Boolean)

    fun wrapKey(): String?
    fun saveWrapKey(wrapKey: String)
    fun onDesiredSettingsParsed(properties: TwinCollection, moduleName: String?)
    fun clearForesightData()

}
