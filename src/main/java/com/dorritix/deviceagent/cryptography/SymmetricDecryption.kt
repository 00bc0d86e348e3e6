/*
 * Decrypts a Base64 ciphertext with AES in CBC mode, using a Base64 key and IV taken from a map
 * under "key" and "iv". decrypt builds the cipher through initCipher, decodes the input with
 * decode, and returns the UTF-8 plaintext, or null if any step throws.
 */
package com.dorritix.deviceagent.cryptography

import android.util.Log
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object SymmetricDecryption {
    private const val TAG = "SymmetricDecryption"
    private const val CRYPTO_TYPE = "AES/CBC/PKCS7Padding"
    private const val AES_KEY = "key"
    private const val IV_KEY = "iv"

    fun decrypt(keyParameters: Map<String, String>, cipherString: String): String? {
        return runCatching {
            keyParameters.initCipher()?.doFinal(cipherString.decode())?.let{
                String(it, Charsets.UTF_8)
            }
        }.onFailure { Log.d(TAG, "Symmetric decrypt failed", it)
        }.onSuccess { Log.d(TAG, "Create Symmetric") }.getOrNull()
    }

    fun Map<String, String>.initCipher() = Cipher.getInstance(CRYPTO_TYPE)?.apply {
        // When called from decrypt, a missing "key" or "iv" entry passes null to the spec
        // constructor, and the resulting exception is caught there, giving null.
        init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(this@initCipher[AES_KEY]?.decode(), CRYPTO_TYPE),
            IvParameterSpec(this@initCipher[IV_KEY]?.decode()),
        )
    }

    fun String.decode(): ByteArray = Base64.getDecoder().decode(this)
}
