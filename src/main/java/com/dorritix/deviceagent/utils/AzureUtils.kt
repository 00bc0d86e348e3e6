package com.dorritix.deviceagent.utils

import android.util.Log
import com.microsoft.azure.sdk.iot.device.twin.Twin
import com.microsoft.azure.sdk.iot.device.twin.TwinCollection

class AzureUtils {

    companion object {

        @PublishedApi internal const val TAG = "AzureUtils"

        /**
         * Function to find a property inside a TwinCollection.
         *
         * Requires TwinCollection and the property to find.
         * Returns the property value.
         */
        fun findProperty(twinCollection: TwinCollection, property: String) : Any? {
            twinCollection.forEach {
                // Returns the first entry whose key matches; keys compare case-sensitively.
                if (it.key == property) return it.value
            }
            return null
        }

        /**
         * Function to find a property inside the
         * reportedProperty Json of a Device Twin.
         *
         * Requires Json string as received from Azure Device Twin
         * and the property string to find.
         * Returns the value as a TwinCollection.
         */
        fun findReportedProperty( json: String, propertyKey: String ) : TwinCollection? = runCatching {
            // Malformed JSON throws here and is caught by runCatching, turning into null with a
            // debug log.
            val twin = Twin.createFromPropertiesJson(json)
            // A value that is present but not a nested collection also yields null.
            twin.reportedProperties[propertyKey] as? TwinCollection
        }.onFailure { Log.d(TAG, "Unable to obtain reported value for $propertyKey", it) }
            .onSuccess { Log.d(TAG, "Reported value parsed for $propertyKey") }
            .getOrNull()

        inline fun <reified T>dataClassForReportedProperty( json: String ) : T? {
            // The reported property key must equal the simple class name of T, so renaming the
            // model class changes which property is read.
            findReportedProperty(json, T::class.java.simpleName )?.run {
                Log.d(TAG, "Property found = $this")
                // Null when either the property is absent or its JSON does not map onto T.
                JsonUtils.jsonToModel<T>(this.toString())?.let { property ->
                    Log.d(TAG, "Json to model = $property")
                    return property
                }
            }

            return null
        }
    }
}
