/*
 * Holds keyed cipher strings plus byte and plain-text maps that are nullable and reassignable,
 * tagged with module, controller and alias.
 */
package com.dorritix.deviceagent.model.cloud

data class AzureSecureDataExchange(
        val cipherData: Map<String, String>,
        var cipherBytes: Map<String, ByteArray>?,
        var plainText: Map<String, String>?,
        val moduleName: String,
        val controller: String,
        val alias: String
)
