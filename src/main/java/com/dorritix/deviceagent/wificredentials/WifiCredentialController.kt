/*
 * Takes the Wi-Fi credential twin property, unwraps its key material, downloads and decrypts an
 * encrypted credential file, and hands the parsed networks to WifiConfigUtil.saveWifiNetwork along
 * with the encrypted preferences. parseTwin runs this as a chain in which each stage yields null
 * on failure, so the later stages are skipped. A hash of the twin entry, kept with the previously
 * synced networks, stops the chain when the property is unchanged. Separately, checkWrapKey,
 * saveAndReportWrapKey and reportPublicRsa make sure the public wrap key is saved through the
 * listener and reported in the twin under WifiCredentials.
 */
package com.dorritix.deviceagent.wificredentials

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.microsoft.azure.sdk.iot.device.twin.TwinCollection
import com.dorritix.deviceagent.OnTwinParsedListener
import com.dorritix.deviceagent.cryptography.KeyExchangeUtils
import com.dorritix.deviceagent.cryptography.SymmetricDecryption
import com.dorritix.deviceagent.cryptography.WrapKeyDecryption
import com.dorritix.deviceagent.model.cloud.AzureSecureDataExchange
import com.dorritix.deviceagent.model.headset.WifiNetworks
import com.dorritix.deviceagent.utils.AzureUtils
import com.dorritix.deviceagent.utils.JsonUtils
import com.dorritix.deviceagent.utils.WifiConfigUtil
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.URL

class WifiCredentialController(private val azureListener: OnTwinParsedListener) {
  fun parseTwin(context: Context, property: Map.Entry<String, Any>) {
    // If this property's hash has already been synced, don't do anything.
    val upToDate = isWifiUpToDate(property, context)
    // Unwrapping only runs for changed properties. When upToDate is true, wifiKeys is null and
    // every later step yields null.
    val wifiKeys = if (!upToDate) {
      unwrapKeyInfo(wrappedKeyInfo(property)).also {
        Log.i(
          TAG, "Wifi Unwrapped"
        )
      }
    } else null

    val wifiCipherText = wifiKeys?.let { wifiCredentialCipherText(it, context) }
    val wifiPlaintext = if (wifiKeys != null && wifiCipherText != null) {
      decryptWifiCredentials(wifiKeys, wifiCipherText)
    } else null
    // The entry's hashCode is passed along with the plaintext. This is the same value that
    // isWifiUpToDate compares with the stored syncHashCode.
    val networkList =
      wifiPlaintext?.let { WifiConfigUtil.parseWifiConfiguration(it, property.hashCode()) }
    networkList?.let {
      with(WifiConfigUtil) { it.saveWifiNetwork(securePreferences(context), context) }
    }.let {
      // Here it is the save call's result, or null when no network list was parsed, so the log
      // shows true only when a save returned true.
      Log.d(TAG, "Wifi Credentials Loaded = ${it == true}")
    }
  }

  /**
   * The whole unwrapped plainText map is handed to SymmetricDecryption as key material. A null
   * plainText gives null.
   */
  private fun decryptWifiCredentials(keys: AzureSecureDataExchange, cipherText: String): String? {
    return keys.plainText?.let {
      SymmetricDecryption.decrypt(
        it, cipherText
      )
    }
  }

  private fun wifiCredentialCipherText(
    keys: AzureSecureDataExchange, context: Context
  ): String? {
    val plainText = keys.plainText ?: return null
    // A missing plainText or credentialLink entry ends the chain with null before any download
    // starts.
    val credentialLink = plainText[AES_URL_KEY] ?: return null

    val decodedBytes = with(SymmetricDecryption) { credentialLink.decode() }

    // Kotlin's String(ByteArray) decodes as UTF-8, so the decoded link must be the UTF-8 text of a
    // URL.
    val fileUrl = decodedBytes.toUrlString()

    val downloadedFile = downloadEncryptedFile(fileUrl, context)
      ?: return null

    // The downloaded file is removed once read.
    return downloadedFile.readCipherText().also { downloadedFile.delete() }
  }

  private fun ByteArray.toUrlString(): String = String(this)

  private fun File.readCipherText(): String? {
    val cipherText = BufferedReader(InputStreamReader(inputStream(), Charsets.UTF_8), 8192).use { it.readText() }

    // An empty file yields null, so parseTwin skips decryption.
    return cipherText.ifEmpty { null }
  }


  private fun downloadEncryptedFile(fileUrl: String, context: Context): File? {

    return try {
      val file = File.createTempFile(WIFI_URL_PREFIX, "", context.filesDir)

      // Remove the empty temp file; it is recreated by the download below.
      if (file.exists()) {
        file.delete()
      }

      // Download file
      URL(fileUrl).openStream().use { input ->
        context.openFileOutput(file.name, Context.MODE_PRIVATE).use { output ->
          input.copyTo(output)
        }
      }

      // openFileOutput resolves file.name inside filesDir, the same directory createTempFile used,
      // so this File refers to the downloaded content.
      file
    } catch (throwable: Throwable) {
      // Any failure, from creating the file to network or write errors, is logged and becomes
      // null.
      Log.e("ApplicationUtils", "Failed to download Wifi Credentials File", throwable)
      null
    }
  }

  private fun wrappedKeyInfo(property: Map.Entry<String, Any>): AzureSecureDataExchange {

    val otherProperties: MutableMap<String, String> = HashMap()
    val collection = property.value as? TwinCollection
    // Only non-empty String values under wrappedCredential are kept. A value that is not a
    // TwinCollection, or one without that key, gives an empty map.
    val wrappedCredentials = collection?.get(WRAPPED_CREDENTIAL_KEY) as? TwinCollection
    wrappedCredentials?.let {
      for ((cKey, cValue) in it) {
        if (cValue is String && !cValue.isNullOrEmpty()) {
          otherProperties[cKey] = cValue
        }
      }
    }

    return AzureSecureDataExchange(otherProperties, null, null, FORESIGHT_SYSTEM_MODULE, TAG, KEY_EXCHANGE_ALIAS)
  }

  private fun unwrapKeyInfo(keyInfo: AzureSecureDataExchange): AzureSecureDataExchange {
    // The return value of decrypt is unused, and callers read plainText from this same keyInfo
    // object afterwards.
    WrapKeyDecryption.decrypt(keyInfo)
    return keyInfo
  }

  private fun isWifiUpToDate(
    property: Map.Entry<String, Any>, context: Context
  ): Boolean {
    val securePreferences = securePreferences(context)
    val previousKnownNetworks = securePreferences.getString(CLOUD_SYNCED_NETWORKS, null)
    // Map.Entry hashCode combines the key and value hashes, so a changed value normally makes this
    // false. With nothing stored, or JSON that fails to parse, the result is false and a sync
    // runs.
    return previousKnownNetworks?.let { wifiNetworkString ->
      val wifiNetworks = JsonUtils.jsonToModel<WifiNetworks>(wifiNetworkString)
      wifiNetworks?.syncHashCode == property.hashCode()
    } ?: false
  }

  private fun securePreferences(context: Context): SharedPreferences {
    // Opens the encrypted preferences file anew on each call, with its keys under the default
    // master key alias.
    return EncryptedSharedPreferences.create(
      context,
      "secure_preferences",
      MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
      EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
      EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
  }

  fun checkWrapKey(azureProperties: String) {
    val reported = AzureUtils.findReportedProperty(azureProperties, WIFI_CREDENTIAL_KEY)
    // Reports the key when the twin has no reported WifiCredentials section or its publicWrap
    // differs from the saved key.
    if (null == reported || !reported.isWrapKeyReported()) {
      saveAndReportWrapKey()
    }
  }

  fun publicWrapKey(): String {
    Log.d(TAG, "Obtaining Public Wrap key")
    // A null key becomes an empty string, which saveAndReportWrapKey treats as nothing to save or
    // report.
    return KeyExchangeUtils.obtainPublicKey(KEY_EXCHANGE_ALIAS) ?: ""
  }

  fun TwinCollection.isWrapKeyReported(): Boolean {
    // Returns false when the listener has no saved wrap key. Otherwise it compares that key with
    // the reported publicWrap string.
    val result = azureListener.wrapKey()?.let { this[KEY_EXCHANGE] as? String == it } ?: false
    Log.d(TAG, "Wrap key reported = $result")
    return result
  }

  fun saveAndReportWrapKey() {
    val key = publicWrapKey()
    // The key is saved through the listener before being reported, so a later isWrapKeyReported
    // check compares against this value.
    if (key.isNotEmpty()) {
      azureListener.saveWrapKey(key)
      reportPublicRsa(key)
    }
  }

  fun reportPublicRsa(wrapKey: String) {
    val newProperties = TwinCollection()
    // Builds WifiCredentials = {publicWrap: key} and passes it to the listener under the System
    // module.
    newProperties[WIFI_CREDENTIAL_KEY] = mapOf(KEY_EXCHANGE to wrapKey)
    Log.i(TAG, "Attempting to report WrapKey.")
    azureListener.onDesiredSettingsParsed(newProperties, FORESIGHT_SYSTEM_MODULE)
  }

  companion object {
    private const val TAG = "WifiCredentialController"
    private const val FORESIGHT_SYSTEM_MODULE = "System"
    private const val KEY_EXCHANGE_ALIAS = "keyExchangeWrapper"
    /**
     * Preference key for the WifiNetworks JSON whose syncHashCode decides isWifiUpToDate. Unlike
     * most constants here it is public.
     */
    const val CLOUD_SYNCED_NETWORKS = "cloud_synced_networks"
    private const val WRAPPED_CREDENTIAL_KEY = "wrappedCredential"
    private const val AES_URL_KEY = "credentialLink"
    private const val KEY_EXCHANGE = "publicWrap"
    private const val WIFI_CREDENTIAL_KEY = "WifiCredentials"
    private const val WIFI_URL_PREFIX = "url_"
  }
}
