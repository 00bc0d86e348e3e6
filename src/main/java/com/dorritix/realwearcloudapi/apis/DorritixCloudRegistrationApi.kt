package com.dorritix.realwearcloudapi.apis

import com.dorritix.realwearcloudapi.models.TokenRegisterRequest
import com.dorritix.realwearcloudapi.models.TokenRegisterResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

/**
 * The constructor basePath is only a fallback; tokenRegister may direct a single call elsewhere.
 */
class DorritixCloudRegistrationApi(private val client: HttpClient, private val basePath: String) {

	/**
	 * Registers the device token.
	 * 
	 * @param body Information that needs to be submitted to provision the device.
	 * @param basePath Base path override; the client's base path is used when null.
	 * @return [TokenRegisterResponse]
	 */
	suspend fun tokenRegister(body: TokenRegisterRequest, basePath: String?) : Result<TokenRegisterResponse> = runCatching { 

		val builder = HttpRequestBuilder()
		builder.url("${basePath ?: this.basePath}/provision/resolve")
		builder.setBody(body)
		builder.method = HttpMethod.Post
		val response = HttpStatement(builder, client).execute()
		TokenRegisterResponse(response)
	}
}
