/*
 * Sends a POST to the registration debug endpoint under the configured base path and hands back
 * the wrapped response in a Result, so thrown exceptions become failures rather than propagating.
 */
package com.dorritix.realwearcloudapi.apis

import com.dorritix.realwearcloudapi.models.GroguDeviceRegisteredResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

class GroguDeviceRegistrationApi(private val client: HttpClient, private val basePath: String) {

	/**
	 * Registers the device.
	 * 
	 * @param serialNumber Serial number
	 * @param workspaceId WorkspaceId
	 * @return [GroguDeviceRegisteredResponse]
	 */
	suspend fun registerDeviceDebug(serialNumber: String, workspaceId: String? = null) : Result<GroguDeviceRegisteredResponse> = runCatching { 

		val builder = HttpRequestBuilder()
		builder.url("$basePath/registration/debug")
		builder.url.parameters["serialNumber"] = serialNumber
		// The workspace header is sent only when an id is given; a null id leaves it out entirely
		// rather than sending an empty value.
		if (workspaceId != null) {
			builder.headers["x-dorritix-workspace"] = workspaceId
		}
		builder.method = HttpMethod.Post
		val response = HttpStatement(builder, client).execute()
		GroguDeviceRegisteredResponse(response)
	}
}
