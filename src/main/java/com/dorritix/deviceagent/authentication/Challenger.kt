/*
 * Signs challenge bytes with SHA256withRSA, using the private key stored under
 * OEM_FUSE_BLOWN_ALIAS in the Android Keystore, and collects that alias's certificate chain.
 * attempt returns a map: its "challenge" entry holds the signature bytes and its "attest" entry,
 * when present, holds the chain.
 */
package com.dorritix.deviceagent.authentication

import android.util.Log
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.Signature
import java.security.SignatureException
import java.security.UnrecoverableKeyException
import java.security.cert.Certificate
import java.security.cert.CertificateException

internal object Challenger {
    private const val TAG = "Challenger"

    private const val KEY_STORE_ID = "AndroidKeyStore"

    private const val CHALLENGE = "challenge"
    private const val ATTEST = "attest"

    private const val OEM_FUSE_BLOWN_ALIAS = "realwearplatformkey"

    private const val SIG_ALG = "SHA256WithRSA"

    @Throws(
        IOException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        SignatureException::class,
        UnrecoverableKeyException::class,
        CertificateException::class
    )
    /**
     * Signing errors propagate to the caller. Only a KeyStoreException while reading the chain is
     * logged and skipped, leaving the map without an attest entry.
     */
    fun attempt(challenge: ByteArray): HashMap<String, Any> {
        HashMap<String, Any>(0).apply {
            put(
                CHALLENGE,
                signChallenge(challenge)
            )
            try {
                attestSDR()?.let {
                    put(
                        ATTEST,
                        it
                    )
                }
            } catch (exception: KeyStoreException) {
                Log.d(
                    TAG,
                    "Keystore Exception",
                    exception
                )
            }
            return@attempt this
        }
    }

    @Throws(
        IOException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        CertificateException::class
    )
    /**
     * Returns null when the alias has no chain, and attempt then adds no attest entry.
     */
    private fun attestSDR(): Array<Certificate>? = KeyStore.getInstance(KEY_STORE_ID)?.let { keyStore ->
        keyStore.load(null)
        keyStore.getCertificateChain(OEM_FUSE_BLOWN_ALIAS)
    }

    @Throws(
        IOException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        SignatureException::class,
        UnrecoverableKeyException::class,
        CertificateException::class
    )
    private fun signChallenge(
        challenge: ByteArray
    ): ByteArray {
        // getKey returns null for an absent alias, so the cast then throws; it also throws if the
        // entry is not a private key.
        val privateKey = KeyStore.getInstance(KEY_STORE_ID)?.let { keyStore ->
            keyStore.load(null, null)
            keyStore.getKey(OEM_FUSE_BLOWN_ALIAS, null)
        } as PrivateKey
        // initSign has to come before update. sign returns the signature over the whole challenge,
        // and the empty array is only used when getInstance yields null.
        return Signature.getInstance(SIG_ALG)?.also {
            it.initSign(privateKey)
            it.update(challenge)
        }?.sign() ?: ByteArray(0)
    }
}
