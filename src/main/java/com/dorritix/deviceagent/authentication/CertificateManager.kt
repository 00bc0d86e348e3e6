/*
 * Reads the certificate chain stored under an alias in the Android Keystore and renders it as
 * concatenated PEM blocks, either as raw text or wrapped in a JSON request object. It also checks
 * whether OEM_FUSE_BLOWN_ALIAS exists. Each call creates and loads its own KeyStore instance, and
 * no state is kept between calls.
 */
package com.dorritix.deviceagent.authentication

import android.util.Log
import com.dorritix.deviceagent.model.headset.SecureDeviceRegistrationRequest
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.io.StringWriter
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import org.bouncycastle.openssl.jcajce.JcaPEMWriter

object CertificateManager {
    private val TAG = CertificateManager::class.simpleName
    private const val KEY_STORE_ID = "AndroidKeyStore"

    private const val OEM_FUSE_BLOWN_ALIAS = "realwearplatformkey"

    @Throws(
        IOException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        CertificateException::class
    )
    /**
     * A missing alias produces an empty PEM string, which is still wrapped as JSON instead of
     * raising an error.
     */
    fun jsonFormattedCertChain(alias: String): String {
        StringBuilder().let { certsPem ->
            KeyStore.getInstance(KEY_STORE_ID)?.let { keyStore ->
                keyStore.load(null)
                keyStore.getCertificateChain(alias)?.let { certChain ->
                    certChain.forEach { certificate ->
                        certificate?.let {
                            // Each certificate gets its own writer, which is flushed and closed
                            // before its text is read, so every PEM block is complete. Blocks are
                            // appended in getCertificateChain order, leaf certificate first.
                            StringWriter().let { sw ->
                                JcaPEMWriter(sw).let { pw ->
                                    pw.writeObject(certificate)
                                    pw.flush()
                                    pw.close()
                                    certsPem.append(sw.toString())
                                }
                            }
                        }
                    }
                }
            }
            return@jsonFormattedCertChain SecureDeviceRegistrationRequest(
                certificateChain = certsPem.toString()
            ).let { request ->
                Moshi.Builder()
                    .add(KotlinJsonAdapterFactory())
                    .build().let { moshi ->
                        moshi.adapter(SecureDeviceRegistrationRequest::class.java)
                            .let {
                                return@let it.toJson(request)
                            }
                    }
            }
        }
    }

    /**
     * Same PEM assembly as jsonFormattedCertChain without the JSON wrapper; an absent alias gives
     * an empty string.
     */
    fun plainTextCertChain(
        alias: String
    ): String {
        StringBuilder().let { certsPem ->
            KeyStore.getInstance(KEY_STORE_ID)?.let { keyStore ->
                keyStore.load(null)
                keyStore.getCertificateChain(alias)?.let { certChain ->
                    certChain.forEach { certificate ->
                        certificate?.let {
                            StringWriter().let { sw ->
                                JcaPEMWriter(sw).let { pw ->
                                    pw.writeObject(certificate)
                                    pw.flush()
                                    pw.close()
                                    certsPem.append(sw.toString())
                                }
                            }
                        }
                    }
                }
            }
            return@plainTextCertChain certsPem.toString()
        }
    }

    @Throws(
        IOException::class,
        NoSuchAlgorithmException::class,
        CertificateException::class
    )
    /**
     * True only when the keystore loads and holds OEM_FUSE_BLOWN_ALIAS. A KeyStoreException is
     * logged and reported as false, while the other declared exceptions propagate.
     */
    fun isKeyStoreAvailable(): Boolean {
        return try {
            KeyStore.getInstance(KEY_STORE_ID)?.let { keyStore ->
                keyStore.load(null, null)
                keyStore.containsAlias(OEM_FUSE_BLOWN_ALIAS)
            } ?: false
        } catch (exception: KeyStoreException) {
            Log.d(
                TAG,
                "SDR unavailable",
                exception
            )
            false
        }
    }
}
