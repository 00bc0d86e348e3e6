package com.dorritix.deviceagent.cryptography

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.security.KeyPairGenerator

/**
 * Wrap key Generator class for RSA keys using RSA algorithm (2048 RSA)
 */
object WrapKeyGenerator {
  private const val TAG = "WrapKeyGenerator"

  //Default Key provider of Android(use KeyPair to generate the keys with RSA Algorithm).
  const val KEY_STORE = "AndroidKeyStore"
  private const val RSA_KEY_SIZE = 2048

  /**
   * Generate a Key Pair with the RSA Algorithm attach to Keystore.
   * The alias is the identifier of the key pair generated
   * @param alias: The key pair needed an identifier of the key pair
   * @return the Base64 encoded public key, or null if generation failed
   */
  @Suppress("UNCHECKED_CAST")
  fun generateRsaPair(
    alias: String,
    keySpecLambda: Any? = null
  ): String? = runCatching {
    // Failure to obtain the key store generator is logged and yields null, so no key is generated.
    KeyPairGenerator.getInstance(
      KeyProperties.KEY_ALGORITHM_RSA,
      KEY_STORE
    )
  }.getOrElse {
    Log.d(TAG, "Failed to generate Key instance", it)
    null
  }?.run { generateKeyPair(buildKeyParams(alias, keySpecLambda as? () -> KeyGenParameterSpec.Builder), this).takeUnless { it.isNullOrEmpty() }.also {
    Log.d(TAG, "WrapKey Generated = ${!it.isNullOrEmpty()}")
  }
  }

  private fun buildKeyParams(
    alias: String,
    keySpecLambda: (() -> KeyGenParameterSpec.Builder)? = null) : KeyGenParameterSpec {
    // A supplied builder replaces every default below, including the alias.
    val builder = keySpecLambda?.invoke() ?: KeyGenParameterSpec.Builder(
      alias,
      KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_WRAP_KEY
    ).apply {
      setDigests(
        KeyProperties.DIGEST_SHA256,
        KeyProperties.DIGEST_SHA512
      )
      setKeySize(RSA_KEY_SIZE)
      // ECB with PKCS1 padding must match the cipher used for decryption, or the key store rejects
      // the operation.
      setBlockModes(KeyProperties.BLOCK_MODE_ECB)
      setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
      // Off because PKCS1 encryption by other parties is not required to use randomized padding
      // checks.
      setRandomizedEncryptionRequired(false)
    }
    return builder.build()
  }

  private fun generateKeyPair(spec: KeyGenParameterSpec, kpg: KeyPairGenerator): String? = runCatching {
    kpg.initialize(spec)
    kpg.generateKeyPair().public.encoded?.let {
      // Base64.DEFAULT inserts line breaks, so callers receive a multi-line string.
      Base64.encodeToString(it, Base64.DEFAULT)
    }
  }.getOrElse {
    Log.d(TAG, "keystore initialize Failure", it)
    null
  }
}
