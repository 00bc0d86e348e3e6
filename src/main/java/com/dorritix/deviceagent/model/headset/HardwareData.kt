package com.dorritix.deviceagent.model.headset

import android.content.Context
import android.os.Build
import com.dorritix.deviceagent.utils.HardwareDataUtils
import com.squareup.moshi.JsonClass

/**
 * Property names are capitalised because Moshi maps them directly to the JSON keys of the same
 * name.
 */
@JsonClass(generateAdapter = true)
data class HardwareData(
    val Model: String? = null,
    val MaxResolution: String? = null,
) {
    /**
     * Checks whether this hardware configuration matches the current device's hardware.
     *
     * Compares the model and maximum resolution against those of the current device.
     *
     * @param context The context used to query the current device's resolution
     * @return `true` if both the model and the resolution match the current device, `false` otherwise
     */
    fun matchesCurrentHardware(context: Context): Boolean {
        // Both checks are exact string equality, so a null field or one differing only in case
        // never matches the current device.
        return Model == Build.MODEL &&
                MaxResolution == HardwareDataUtils.currentResolution(context)
    }
}
