package com.dorritix.deviceagent.cryptography

import android.util.Base64
import android.util.Log
import java.security.KeyStore

/**
 * Obtains or generates the public key used for key exchange.
 */
object KeyExchangeUtils {
    private const val TAG = "KeyExchangeUtils"

    /**
     * Obtain the public key for the specified KeyStore alias.
     * If no key is found, a new key pair with the specified alias is generated.
     *
     * @param alias The KeyStore alias
     * @param optionalLambda Optional argument passed on to the key pair generation.
     *
     * @return The public key
     */
    fun obtainPublicKey(
        alias: String,
        optionalLambda: (() -> Any)? = null
    ): String? =
        runCatching { publicKey(alias) }.onFailure {
            Log.i(TAG, "Public Wrap Key not found", it)
        }.onSuccess {
            Log.d(TAG, "Public Wrap Key found")
        }.getOrNull() ?: generateExchangeKeyPair(alias, optionalLambda)

    fun generateExchangeKeyPair(alias: String, optionalLambda: (() -> Any)? = null): String? {
        Log.d(TAG, "Keystore not found -> Generating KeyStore")
        // Passes the lambda only when supplied, so generateRsaPair's own default applies
        // otherwise.
        return optionalLambda?.let {
            WrapKeyGenerator.generateRsaPair(alias,it)
        } ?: WrapKeyGenerator.generateRsaPair(alias)
    }

    /**
     * Throws when the keystore cannot be loaded, the alias has no key entry, or encoding yields
     * null; obtainPublicKey relies on that to fall back to generation.
     */
    fun publicKey(alias: String) = runCatching {
        KeyStore.getInstance("AndroidKeyStore")?.also { it.load(null) }
    }.onFailure {
        Log.d(TAG, "Unable to obtain KeyStore Instance", it)
    }.getOrNull()?.takeIf {
        it.isKeyEntry(alias)
    }?.let {
        encodePublicKey(it, alias)
    } ?: throw RuntimeException("Public Exchange Key not found.")

    private fun encodePublicKey(keyStore: KeyStore, keyStoreAlias: String): String? {
        Log.d(TAG, "Encoding Public Wrap Key")
        return runCatching {
            // Encodes with Base64.DEFAULT, which inserts line breaks into the output.
            keyStore.getCertificate(keyStoreAlias)?.publicKey?.encoded?.let {
                Base64.encodeToString(it, Base64.DEFAULT)
            }
        }.onFailure { Log.d(TAG, "Failed to encode public Key", it) }.getOrNull()
    }

}
