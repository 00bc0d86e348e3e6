/*
 * Keeps the device MAC address in encrypted shared preferences and falls back to NetworkUtils to
 * read it when nothing is stored. A MAC read from the device is saved only if no value has been
 * stored yet, so the first stored value stays.
 */
package com.dorritix.deviceagent.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object MacAddressUtils {

    private const val ABOUT_DEVICE_PACKAGE = "com.about.dorritix.aboutdevice"
    private const val COLUMN_MAC_ADDRESS = "mac_address"

    /**
     * A stored, non-blank value comes back as a one-element array; otherwise the MAC is read from
     * the device and cached, and the result is null if that read also fails.
     */
    fun queryMacAddress(context: Context): Array<String>? {
        return securePreferences(context)
                .getString(COLUMN_MAC_ADDRESS, "")
                .takeUnless { it.isNullOrBlank() }
                ?.let { arrayOf(it) }
                ?: deviceMac(context)
    }

    /**
     * Fills the cache the same way as queryMacAddress but discards the result.
     */
    fun startCaching(context: Context) {
        securePreferences(context)
                .getString(COLUMN_MAC_ADDRESS, "")
                .takeUnless { it.isNullOrBlank() }
                ?: deviceMac(context)
    }

    private fun deviceMac(context: Context): Array<String>? {
        // Only the first address in the array is saved.
        return NetworkUtils.macAddress(ABOUT_DEVICE_PACKAGE, context)?.also { macAddresses ->
            saveMacAddress(macAddresses[0], context)
        }
    }

    private fun saveMacAddress(
        value: String,
        context: Context
    ) {
        securePreferences(context).apply {
            // Once the key exists, even holding a blank value, later writes are skipped.
            if (!contains(COLUMN_MAC_ADDRESS)) {
                edit().putString(COLUMN_MAC_ADDRESS, value)?.apply()
            }
        }
    }

    /**
     * The master key and the encrypted "secure_preferences" file are opened again on each call,
     * with AES256-SIV for keys and AES256-GCM for values.
     */
    private fun securePreferences(context: Context): SharedPreferences {
        val key = MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

        return EncryptedSharedPreferences.create(
                context,
                "secure_preferences",
                key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
    }
}
