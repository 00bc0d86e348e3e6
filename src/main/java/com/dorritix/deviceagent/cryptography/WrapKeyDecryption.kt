package com.dorritix.deviceagent.cryptography

import android.util.Log
import com.dorritix.deviceagent.model.cloud.AzureSecureDataExchange
import java.security.Key
import java.security.KeyStore
import java.security.PrivateKey
import java.util.Base64
import javax.crypto.Cipher

/**
 * Decrypts values with an RSA private key held in the Android key store, looked up by the record's
 * alias.
 */
object WrapKeyDecryption {

  private const val TAG = "WrapKeyDecryption"
  private const val KEY_STORE = "AndroidKeyStore"
  private const val CRYPTO_TYPE = "RSA/ECB/PKCS1Padding"

  /**
   * Each call loads a fresh key store instance; the key store needs no stream or password.
   */
  val keyStore = {
    Log.d(TAG, "Obtaining KeyStore Instance")
    KeyStore.getInstance(KEY_STORE)?.apply { load(null) }
  }

  /**
   * The decrypted bytes are returned Base64 encoded, not as decoded text.
   */
  val plainText = { privateKey: PrivateKey, msg: ByteArray ->
    val cipher = Cipher.getInstance(CRYPTO_TYPE)?.apply {
      init(Cipher.DECRYPT_MODE, privateKey)
    }
    cipher?.let { Base64.getEncoder().encodeToString(it.doFinal(msg)) }
  }

  // Debug logging is switched off; the error is passed through unchanged
  val debugErrorMessage = { throwable: Throwable ->
    false.takeIf { it }?.also {
      Log.d(TAG, "Error: ", throwable)
    }
    throwable
  }

  /**
   * Decrypt data.
   *
   * @param cipherContents the secure data exchange object containing the encrypted data and alias of the key.
   *
   * After the call the [AzureSecureDataExchange] object will contain a [plainText] of the
   * decrypted data provided in [AzureSecureDataExchange.cipherData]
   */
  fun decrypt(cipherContents: AzureSecureDataExchange) {
    //inflate  strings to bytes and decrypt to plain text
    cipherContents.decodeBase64().decipher()
  }

  /**
   * Decode each value in the cipherData HashMap, storing the decoded data in cipherBytes
   * NOTE: No decryption is done in this function
   */
  fun AzureSecureDataExchange.decodeBase64(): AzureSecureDataExchange = apply {
    //process and store each record as a byte array
    cipherBytes = cipherData.map {
      // A value that is not valid Base64 throws here, before any decryption is attempted.
      it.key to Base64.getDecoder().decode(it.value)
    }.toMap()
  }

  /**
   * Decrypt cipher bytes to plain text
   */
  fun AzureSecureDataExchange.decipher(): AzureSecureDataExchange = apply {
    //get the private key
    val key: PrivateKey? = keyStore()?.getKey(
      alias, null
    ) as? PrivateKey

    // A missing key or a non-private key under the alias leaves the entry out rather than giving
    // an error.
    plainText = cipherBytes?.mapNotNull {
      it.value.rsaDecrypt(key)?.let { text -> it.key to text }
    }?.toMap()
  }

  /**
   * Decrypt cipher bytes to plain text string using private keyStore, used by calling function on collection of bytes
   */
  fun ByteArray.rsaDecrypt(keyRef: Key?): String? = runCatching {
    (keyRef as? PrivateKey)?.let {
      plainText(it, this@rsaDecrypt)
    }
  }.getOrElse {
    // Any cipher failure, such as a bad padding or a wrong key, is rethrown as a SecurityException
    // wrapping the cause.
    throw SecurityException(debugErrorMessage(it))
  }
}
