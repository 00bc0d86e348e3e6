package com.dorritix.deviceagent

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import org.apache.commons.codec.digest.DigestUtils
import java.io.File

/**
 * A list of packages, and their signatures, that are allowed to be installed.
 */
enum class PermissionWhitelist(val signature: String) {
    DORRITIX_APP("a721988a5472870f4b159b20665f2abf0c0962c789e379527e750348dcb9af9d"),
    DORRITIX_HMT("06c08efda6643e044c17f9f369df3e1ce8e1c808b2a03da82f865553c766ed09"),
    DORRITIX_NAV("d84f01e66f5ecd054ab3670fea5ae1faeaa77304a29df1c259480952e5fbc46b"),
    TEAM_VIEWER_HOST("a7d99ff485f0c55fd4f1f9cc35cb08a1b74eb995fc3f0524318ff662f8d3cd26"),
    MOTOROLA("482591ff3e386845b32568d9d121f924cec02c9d2470c9c9f0fa09896d4fcfde");

    companion object {

        private const val TAG = "PermissionWhitelist"

        /**
         * Compare the apks signature against the signatures we trust.
         */
        fun authenticate(apk: File, context: Context?): Boolean {
            // Asks for both the legacy signatures and the signing info; signing info is preferred
            // when present.
            val packageInfo = context?.packageManager?.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES or PackageManager.GET_SIGNING_CERTIFICATES)
            val firstSig = packageInfo?.signingInfo?.let {
                // The first certificate in the signing history is used; later rotated certificates
                // are not compared.
                it.signingCertificateHistory?.get(0)
            } ?: packageInfo?.signatures?.get(0)

            val byteArray: ByteArray? = firstSig?.toByteArray()
            if (byteArray == null) {
                Log.d(TAG, "Could not find signature for ${packageInfo?.packageName}")
            }
            // Returns false when no signature can be read, including when context is null.
            return matchSignature(byteArray).also { Log.d(TAG, "${packageInfo?.packageName} validated = $it") }
        }

        /**
         * Return whether or not this list contains a Signature that matches the byte array.
         */
        fun matchSignature(byteArray: ByteArray?): Boolean {
            if (byteArray == null) return false
            return values().any { it.signature == DigestUtils.sha256Hex(byteArray) }
        }

    }

}
