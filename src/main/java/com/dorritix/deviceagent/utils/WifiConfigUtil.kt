/*
 * Turns a JSON list of cloud-synced Wi-Fi networks into Android WifiConfiguration objects,
 * registers them with WifiManager and stores the list in SharedPreferences. Parsing runs from
 * parseWifiConfiguration through toJsonArray, parseWifiNetworks and transformJson to a
 * WifiNetworks value. saveWifiNetwork then maps that value with wifiConfiguration, adds each entry
 * to the system and persists it. Each CloudSyncedWifi is a map key, so the network ID that
 * addWifiConfigsToSystem writes onto it is the one later serialized. On API 30 and above the MAC
 * randomization choice is set and saved through reflection.
 */
package com.dorritix.deviceagent.utils

import android.content.Context
import android.content.SharedPreferences
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiEnterpriseConfig
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import com.dorritix.deviceagent.model.headset.CloudSyncedWifi
import com.dorritix.deviceagent.model.headset.WifiNetworks
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import org.json.JSONArray

object WifiConfigUtil {

    const val TAG = "WifiConfigUtil"

    /**
     * Network type and EAP names matched against incoming strings; networkType is uppercased
     * before comparison, but eap and phase2 values are compared exactly as given.
     */
    private const val EMPTY_WIFI_CONFIG = ""
    private const val WPA_PSK_WIFI_CONFIG = "WPA_PSK"
    private const val WPA2_PSK_WIFI_CONFIG = "WPA2_PSK"
    private const val NONE_WIFI_CONFIG = "NONE"
    private const val WPA_WIFI_CONFIG = "WPA"
    private const val ENTERPRISE_WIFI_CONFIG = "IEEE8021X"
    private const val WEP_WIFI_CONFIG = "WEP"
    private const val WIFI_NO_SECURITY_CONFIG = "NOSECURITY"
    private const val SUBSCRIBER_IDENTITY_CONFIG = "SIM"
    private const val AUTH_KEY_MAN_CONFIG = "AKA"
    private const val PRIME_AUTH_MAN_CONFIG = "AKA_PRIME"
    private const val TUNNELED_TLS_CONFIG = "TTLS"
    private const val TRANSPORT_LAYER_SEC_CONFIG = "TLS"
    private const val PROTECTED_EAP_CONFIG = "PEAP"
    private const val PASSWORD_EAP_CONFIG = "PWD"
    private const val EAP_WIFI_CONFIG = "EAP"
    private const val GENERIC_TOKEN_CARD_METHOD = "GTC"
    private const val PASS_AUTHENTICATION_METHOD = "PAP"
    private const val MICROSOFT_HANDSHAKE_METHOD = "MSCHAP"
    private const val V2_MICROSOFT_HANDSHAKE_METHOD = "MSCHAPV2"

    /**
     * Name of the hidden WifiConfiguration field written by reflectMacAddressSetting; the two ints
     * below are the values stored in it.
     */
    private const val MAC_RANDOMIZATION_SETTING = "macRandomizationSetting"
    private const val MAC_RANDOMIZATION_NONE = 0
    private const val MAC_RANDOMIZATION_PERSISTENT = 1

    /**
     * Name of the public WifiManager method that saveMacAddressSetting looks up; index 0 is read
     * only after the match list is checked to hold exactly one method.
     */
    private const val WIFI_SAVE_METHOD = "save"
    private const val WIFI_SAVE_METHOD_INDEX = 0

    /**
     * Bit index passed straight to allowedKeyManagement for the WPA2_PSK network type.
     */
    private const val WPA2_PSK = 4

    //region ----------------------------------<SAVE WIFI CONFIGS>--------------------------------
    fun WifiNetworks.saveWifiNetwork(
        sharedPref: SharedPreferences,
        context: Context
    ): Boolean = runCatching {
        // Exceptions while building the map, including a missing reflective field, become false.
        // The later steps run outside this runCatching, so their exceptions reach the caller. The
        // result is true whenever at least one network was mapped, even if addNetwork rejected
        // every one.
        wifiConfiguration(this)
    }.onFailure {
        Log.d(TAG, "Unable to parse Desired Wifi networks", it)
    }.onSuccess {
        Log.d(TAG, "Wifi Configurations created")
    }.getOrNull()?.also { wifiMap ->
        wifiMap.addWifiConfigsToSystem(context = context)
    }?.apply {
        // saveToStorage resolves to the outer WifiNetworks receiver, not the map; it runs after
        // the networks are added, so the IDs set on the keys end up in the stored JSON.
        saveToStorage(sharedPref = sharedPref)
    }?.let { savedWifiMap ->
        savedWifiMap.size > 0
    } ?: false

    fun parseWifiConfiguration(
        wifiCredJsonString: String,
        hashCode: Int
    ): WifiNetworks? {
        // Returns null when the string is not a JSON array; hashCode is stored unchanged in the
        // resulting WifiNetworks.
        return wifiCredJsonString.toJsonArray()?.let { wifiJsonArray ->
            wifiJsonArray.parseWifiNetworks(hashCode = hashCode)
        }
    }

    fun HashMap<CloudSyncedWifi, WifiConfiguration>.addWifiConfigsToSystem(
        context: Context
    ) {
        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.apply {
            // addNetwork returns -1 when the platform rejects a configuration; only a non-negative
            // ID is stored on the key and enabled, with attemptConnect false, so no connection is
            // forced.
            entries.forEach { entry ->
                addNetwork(entry.value).takeIf {
                    it >= 0
                }?.also {
                    entry.key.networkId = it
                    enableNetwork(it, false)
                }
                (entry.value.takeIf {
                    // The reflective save runs for every entry on API 30 and above, including one
                    // that addNetwork rejected.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                })?.saveMacAddressSetting(this)
            }
        }
    }

    private fun WifiConfiguration.saveMacAddressSetting(
        wifiManager: WifiManager,
    ) {
        // Finds public methods named save and calls the only one with this configuration and null
        // as the second argument; with zero or several matches nothing is called. Exceptions from
        // invoke are not caught here.
        wifiManager.javaClass.methods.filter { method ->
            method.name.equals(WIFI_SAVE_METHOD)
        }.takeIf { saveMethods ->
            //Add a safe guard incase there are somehow more than one save methods.
            (saveMethods.size == 1)
        }?.get(WIFI_SAVE_METHOD_INDEX)?.apply {
            isAccessible = true
        }?.invoke(
            wifiManager,
            this,
            null
        )
    }

    fun WifiNetworks.saveToStorage(sharedPref: SharedPreferences) {
        // The whole WifiNetworks, network IDs included, is written as Moshi JSON under
        // cloud_synced_networks. apply commits asynchronously, and a new Moshi instance is built
        // on every call.
        with(sharedPref.edit()) {
            val moshi = Moshi.Builder().add(
                KotlinJsonAdapterFactory()
            ).build()
            val jsonAdapter: JsonAdapter<WifiNetworks> =
                moshi.adapter(
                    WifiNetworks::class.java
                )
            jsonAdapter.toJson(this@saveToStorage).let {
                putString(
                    "cloud_synced_networks",
                    it
                )
            }
        }?.apply()
    }
    //endregion

    fun wifiConfiguration(desiredWifi: WifiNetworks): HashMap<CloudSyncedWifi, WifiConfiguration> =
        HashMap<CloudSyncedWifi, WifiConfiguration>().apply {
            // Equal CloudSyncedWifi values share one map entry, so a later duplicate replaces the
            // earlier configuration.
            desiredWifi.cloudSyncedWifi.forEach { wifiConf ->
                put(wifiConf,
                    WifiConfiguration().apply {
                        // WifiConfiguration expects a plain-text SSID in double quotes, so an ssid
                        // of Home is stored as "Home" with the quote characters kept.
                        SSID = "\"${wifiConf.ssid}\""
                        hiddenSSID = wifiConf.isHidden
                    }.also {
                        // Security is applied before the MAC setting; reflectMacAddressSetting
                        // returns the same instance, which becomes the map value.
                        wifiConf.configureSecurity(it)
                    }.reflectMacAddressSetting(macAddress = wifiConf.randomizeMacAddress)

                )
            }
        }

    private fun WifiConfiguration.reflectMacAddressSetting(
        macAddress: Boolean,
    ): WifiConfiguration = this.let { configurations ->
        if (macAddress) {
            // A true randomizeMacAddress maps to 1 (persistent random MAC) and false maps to 0
            // (the device MAC). Keep this mapping in step with the two constants above.
            MAC_RANDOMIZATION_PERSISTENT
        } else {
            MAC_RANDOMIZATION_NONE
        }.also { macSetting ->
            // The MAC randomization field is hidden, so it is set through reflection on API 30+
            (configurations.javaClass.takeIf {
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            })?.getDeclaredField(MAC_RANDOMIZATION_SETTING)?.apply {
                isAccessible = true
            }?.setInt(configurations, macSetting)
            Log.d(TAG, "MAC Randomization = $macSetting")
        }
        configurations
    }

    //region ------------------------------------<SECURITY MODES>---------------------------------
    fun CloudSyncedWifi.configureSecurity(wifiConfig: WifiConfiguration) {
        "\"$psk\"".apply {
            // The quoted psk (this) is used for the WEP and PSK branches. Matching ignores case
            // through uppercase, so wpa2_psk selects the WPA2_PSK branch. An unmatched type leaves
            // the configuration unchanged.
            when (networkType.uppercase()) {
                // A bare EAP type only logs; no key management is set for it.
                EAP_WIFI_CONFIG -> Log.d(
                    TAG,
                    "EAP security type error.",
                    IllegalArgumentException("EAP defined outside of enterprise configuration")
                )
                WEP_WIFI_CONFIG -> {
                    // The key goes into WEP slot 0 and that slot becomes the transmit key; both
                    // 40-bit and 104-bit group ciphers are allowed.
                    wifiConfig.wepKeys[0] = this
                    wifiConfig.wepTxKeyIndex = 0
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)
                }
                WPA_PSK_WIFI_CONFIG, WPA_WIFI_CONFIG -> {
                    wifiConfig.preSharedKey = this
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                }
                WPA2_PSK_WIFI_CONFIG -> {
                    wifiConfig.preSharedKey = this
                    // Sets the WPA2_PSK constant as a bit in allowedKeyManagement instead of a
                    // KeyMgmt field.
                    wifiConfig.allowedKeyManagement.set(WPA2_PSK)
                }
                NONE_WIFI_CONFIG, EMPTY_WIFI_CONFIG, WIFI_NO_SECURITY_CONFIG -> {
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                }
                ENTERPRISE_WIFI_CONFIG -> {
                    val enterpriseConfig = WifiEnterpriseConfig().apply {
                        // Identity and password take the raw user and psk values, without the
                        // quotes added for the PSK branches.
                        setIdentity(user)
                        setPassword(psk)
                        // The EAP method is left unset when eap is null or unknown; matching is
                        // exact, so peap resolves to NONE and is skipped.
                        eap?.resolveEapMethod()?.takeIf {
                            it != WifiEnterpriseConfig.Eap.NONE
                        }?.let {
                            setEapMethod(it)
                        }
                        // Phase 2 is set whenever phase2 is present, even when it resolves to
                        // Phase2.NONE.
                        phase2?.let {
                            setPhase2Method(it.resolvePhase2Method())
                        }
                    }
                    wifiConfig.enterpriseConfig = enterpriseConfig
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP)
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X)
                }
            }
        }
    }


    /**
     * Unrecognised or differently cased names fall through to Eap.NONE, which configureSecurity
     * treats as unset.
     */
    fun String.resolveEapMethod() = when (this) {
        PROTECTED_EAP_CONFIG -> WifiEnterpriseConfig.Eap.PEAP
        PASSWORD_EAP_CONFIG -> WifiEnterpriseConfig.Eap.PWD
        TUNNELED_TLS_CONFIG -> WifiEnterpriseConfig.Eap.TTLS
        TRANSPORT_LAYER_SEC_CONFIG -> WifiEnterpriseConfig.Eap.TLS
        SUBSCRIBER_IDENTITY_CONFIG -> WifiEnterpriseConfig.Eap.SIM
        AUTH_KEY_MAN_CONFIG -> WifiEnterpriseConfig.Eap.AKA
        PRIME_AUTH_MAN_CONFIG -> WifiEnterpriseConfig.Eap.AKA_PRIME
        else -> WifiEnterpriseConfig.Eap.NONE
    }

    /**
     * Unknown names give Phase2.NONE, which configureSecurity still applies.
     */
    fun String.resolvePhase2Method() = when (this) {
        PASS_AUTHENTICATION_METHOD -> WifiEnterpriseConfig.Phase2.PAP
        MICROSOFT_HANDSHAKE_METHOD -> WifiEnterpriseConfig.Phase2.MSCHAP
        V2_MICROSOFT_HANDSHAKE_METHOD -> WifiEnterpriseConfig.Phase2.MSCHAPV2
        GENERIC_TOKEN_CARD_METHOD -> WifiEnterpriseConfig.Phase2.GTC
        else -> WifiEnterpriseConfig.Phase2.NONE
    }
    //endregion

    //region --------------------------------<JSON RESOLVING UTILS>-----------------------------------------
    fun String.toJsonArray(): JSONArray? {
        // Parse errors are logged and returned as null instead of being thrown.
        val result = runCatching {
            JSONArray(this)
        }
        result.onFailure {
            Log.d(TAG, "Unable to Parse Wifi Json", it)
        }.onSuccess {
            Log.d(TAG, "Wifi JSON parsed ${it.length()} networks")
        }
        return result.getOrNull()
    }

    /**
     * Fills a fresh ArrayList and pairs it with the caller's hashCode.
     */
    fun JSONArray.parseWifiNetworks(hashCode: Int): WifiNetworks =
        ArrayList<CloudSyncedWifi>().transformJson(wifiJsonArray = this).let { wifiNetworks ->
            WifiNetworks(
                wifiNetworks,
                hashCode
            )
        }

    /**
     * Appends to the receiver and returns it. getJSONObject throws if an element is not an object,
     * and elements that decode to null are skipped.
     */
    fun MutableList<CloudSyncedWifi>.transformJson(wifiJsonArray: JSONArray): List<CloudSyncedWifi> =
        apply {
            ((0 until wifiJsonArray.length())).forEach { index ->
                wifiJsonArray.getJSONObject(index)?.also {
                    // A new Moshi and adapter are built for each element, and each object is
                    // re-serialized to a string before decoding.
                    Moshi.Builder().add(
                        KotlinJsonAdapterFactory()
                    ).build().adapter(
                        CloudSyncedWifi::class.java
                    ).fromJson(it.toString())?.let { wifi ->
                        add(wifi)
                    }
                }
            }
        }
    //endregion
}
