/*
 * Builds the three session calls (create, delete and sharing-link generation) as requests against
 * the configured base path, each optionally scoped by the same workspace header. Every method
 * assembles its request on a fresh builder, executes it once through the shared client and wraps
 * the response, with runCatching turning any thrown exception into a failed Result.
 */
package com.dorritix.realwearcloudapi.apis

import com.dorritix.realwearcloudapi.models.GroguSessionCreatedResponse
import com.dorritix.realwearcloudapi.models.GroguSessionDeletedResponse
import com.dorritix.realwearcloudapi.models.GroguSharingLinkResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

class GroguSessionManagementApi(private val client: HttpClient, private val basePath: String) {

	/**
	 * Creates a session.
	 * 
	 * @param serialNumber Serial number
	 * @param roomName Room name
	 * @param workspaceId WorkspaceId
	 * @return [GroguSessionCreatedResponse]
	 */
	suspend fun createSession(serialNumber: String, roomName: String = "", workspaceId: String? = null) : Result<GroguSessionCreatedResponse> = runCatching { 

		val builder = HttpRequestBuilder()
		builder.url("$basePath/sessions")
		// The body is a plain map, so how it is encoded depends on the client's configured content
		// handling; roomName defaults to an empty string, so that key is always sent.
		builder.setBody(mapOf("serialNumber" to serialNumber, "roomName" to roomName))
		if (workspaceId != null) {
			builder.headers["x-dorritix-workspace"] = workspaceId
		}
		builder.method = HttpMethod.Post
		val response = HttpStatement(builder, client).execute()
		GroguSessionCreatedResponse(response)
	}


	/**
	 * Deletes a session.
	 * 
	 * @param sessionId Session ID
	 * @param workspaceId WorkspaceId
	 * @return [GroguSessionDeletedResponse]
	 */
	suspend fun deleteSession(sessionId: String, workspaceId: String? = null) : Result<GroguSessionDeletedResponse> = runCatching { 

		val builder = HttpRequestBuilder()
		// The session id becomes a path segment as given, e.g. id abc yields
		// basePath/sessions/abc.
		builder.url("$basePath/sessions/$sessionId")
		if (workspaceId != null) {
			builder.headers["x-dorritix-workspace"] = workspaceId
		}
		builder.method = HttpMethod.Delete
		val response = HttpStatement(builder, client).execute()
		GroguSessionDeletedResponse(response)
	}


	/**
	 * Generates a sharing link for a session.
	 * 
	 * @param sessionId Session ID
	 * @param workspaceId WorkspaceId
	 * @return [GroguSharingLinkResponse]
	 */
	suspend fun generateSharingLink(sessionId: String, workspaceId: String? = null) : Result<GroguSharingLinkResponse> = runCatching { 

		val builder = HttpRequestBuilder()
		// Uses POST with no body; only the path and the optional header identify the session.
		builder.url("$basePath/sessions/$sessionId/generate2")
		if (workspaceId != null) {
			builder.headers["x-dorritix-workspace"] = workspaceId
		}
		builder.method = HttpMethod.Post
		val response = HttpStatement(builder, client).execute()
		GroguSharingLinkResponse(response)
	}
}
