// Stand-in for the company cloud that commands the devices, for the tests: one HTTPS server on
// 127.0.0.1:443 (the host names the app uses are mapped there by stubs/cloud/hosts, and its
// certificate, stubs/cloud/stand-in.p12, is the test JVM's trust store). It keeps what it is sent:
// registered serials, the workspace each serial is provisioned to, the tokens it issued and the
// sessions it created; module connection strings point at the IoT Hub stand-in on 127.0.0.1.
package com.dorritix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object CloudStandIn {
    const val HUB_HOST = "127.0.0.1"
    val MODULES = listOf("System", "Foresight", "Companion")

    data class TokenRegistration(val host: String, val token: String, val serialNumber: String)
    data class Session(val id: String, val serialNumber: String, val roomName: String, val token: String)

    /** Serials that called the registration endpoint, in order. */
    val registrations = CopyOnWriteArrayList<String>()
    val tokenRegistrations = CopyOnWriteArrayList<TokenRegistration>()
    private val workspaces = ConcurrentHashMap<String, String>()
    private val moduleKeys = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap<String, String>()
    val sessions = ConcurrentHashMap<String, Session>()
    private val random = SecureRandom()
    private var server: HttpsServer? = null

    /** TLS with the stand-in's self-signed key, which is also the test JVM's trust store. */
    val tls: SSLContext by lazy {
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, "standin".toCharArray()) }
        }
        SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keyStore, "standin".toCharArray()) }.keyManagers, null, null)
        }
    }

    @Synchronized
    fun start() = apply {
        if (server != null) return@apply
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
    }

    /** Issues a registration token for a workspace, as the cloud's portal does; its first letter names the environment. */
    fun issueToken(environment: Char, workspaceId: String) =
        "$environment${UUID.randomUUID()}".also { tokens[it] = workspaceId }

    /** Assigns a device to a workspace, so that its registration gets module connection strings. */
    fun provision(serialNumber: String, workspaceId: String) {
        workspaces[serialNumber] = workspaceId
    }

    fun moduleKey(serialNumber: String, module: String): String = moduleKeys.getOrPut("$serialNumber/$module") {
        Base64.getEncoder().encodeToString(ByteArray(32).also(random::nextBytes))
    }

    fun connectionString(serialNumber: String, module: String) =
        "HostName=$HUB_HOST;DeviceId=$serialNumber;ModuleId=$module;SharedAccessKey=${moduleKey(serialNumber, module)}"

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.replace(Regex("/+"), "/")
        val host = exchange.requestHeaders.getFirst("Host").substringBefore(':')
        val body = exchange.requestBody.readBytes().decodeToString()
        val method = exchange.requestMethod
        val query = exchange.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        val sessionPath = Regex("/api/v1/grogusessionmanagement/sessions/([^/]+)(/generate2)?").matchEntire(path)
        when {
            method == "POST" && path == "/api/v1/connectlegacy" -> register(exchange, json(body)["serialNumber"]!!.jsonPrimitive.content)
            method == "GET" && path == "/api/v1/connect/address" -> exchange.reply(200, exchange.remoteAddress.address.hostAddress)
            method == "POST" && path == "/api/v1/provision/resolve" -> resolveToken(exchange, host, json(body))
            method == "POST" && path == "/api/v1/grogudeviceregistration/registration/debug" -> {
                val serialNumber = query["serialNumber"] ?: return exchange.reply(400, "serialNumber missing")
                registrations += serialNumber
                exchange.reply(200, JsonObject(mapOf(
                    "hubName" to JsonPrimitive(HUB_HOST),
                    "moduleName" to JsonPrimitive(MODULES[0]),
                    "key" to JsonPrimitive(moduleKey(serialNumber, MODULES[0]))
                )).toString())
            }
            method == "POST" && path == "/api/v1/grogusessionmanagement/sessions" -> {
                val request = json(body)
                val session = Session(
                    UUID.randomUUID().toString(), request["serialNumber"]!!.jsonPrimitive.content,
                    request["roomName"]!!.jsonPrimitive.content, UUID.randomUUID().toString()
                )
                sessions[session.id] = session
                exchange.reply(200, JsonObject(mapOf(
                    "sessionId" to JsonPrimitive(session.id),
                    "roomName" to JsonPrimitive(session.roomName),
                    "token" to JsonPrimitive(session.token)
                )).toString())
            }
            sessionPath != null -> {
                val id = sessionPath.groupValues[1]
                val session = sessions[id] ?: return exchange.reply(404, "Session $id not found")
                when {
                    method == "POST" && sessionPath.groupValues[2].isNotEmpty() -> exchange.reply(200, JsonObject(mapOf(
                        "url" to JsonPrimitive("https://$host/join/${session.id}?token=${session.token}")
                    )).toString())
                    method == "DELETE" && sessionPath.groupValues[2].isEmpty() -> {
                        sessions.remove(id)
                        exchange.reply(200, "Session $id deleted")
                    }
                    else -> exchange.reply(405, "$method not allowed")
                }
            }
            else -> exchange.reply(404, "$method $path not found")
        }
    }

    private fun register(exchange: HttpExchange, serialNumber: String) {
        registrations += serialNumber
        val workspaceId = workspaces[serialNumber]
        val modules = if (workspaceId == null) emptyList() else MODULES.map { module ->
            JsonObject(mapOf(
                "name" to JsonPrimitive(module),
                "hub" to JsonPrimitive(HUB_HOST),
                "connectionString" to JsonPrimitive(connectionString(serialNumber, module))
            ))
        }
        exchange.reply(200, JsonObject(mapOf(
            "workspaceDeviceId" to JsonPrimitive(workspaceId.orEmpty()),
            "modules" to JsonArray(modules)
        )).toString())
    }

    private fun resolveToken(exchange: HttpExchange, host: String, request: JsonObject) {
        val token = request["token"]!!.jsonPrimitive.content
        val serialNumber = request["serialNumber"]!!.jsonPrimitive.content
        tokenRegistrations += TokenRegistration(host, token, serialNumber)
        val workspaceId = tokens[token]?.takeIf { host.startsWith(if (token[0] == 'S') "staging." else "prod.") }
            ?: return exchange.reply(401, "Unknown token")
        provision(serialNumber, workspaceId)
        exchange.reply(200, workspaceId)
    }

    private fun json(body: String) = Json.parseToJsonElement(body).jsonObject

    private fun HttpExchange.reply(status: Int, text: String) {
        val bytes = text.toByteArray()
        responseHeaders.add("Content-Type", if (text.startsWith("{")) "application/json" else "text/plain")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }
}
