/*
 * Converts Kotlin objects to and from JSON with Moshi and its reflection-based Kotlin adapter
 * factory.
 */
package com.dorritix.deviceagent.utils

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException

class JsonUtils {
    companion object {
        /**
         * Being inline and reified lets T::class.java pick the adapter, and a fresh Moshi instance
         * is built on every call.
         */
        inline fun <reified T> modelToJson(model: T): String {
            val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            val adapter = moshi.adapter(T::class.java)
            return adapter.toJson(model)
        }

        @Throws(IOException::class)
        inline fun <reified T> jsonToModel(json: String): T? {
            val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            val adapter: JsonAdapter<T> = moshi.adapter(T::class.java)

            // Returns null when the JSON is the literal null; input that cannot be parsed makes
            // Moshi throw.
            return adapter.fromJson(json)
        }
    }
}
