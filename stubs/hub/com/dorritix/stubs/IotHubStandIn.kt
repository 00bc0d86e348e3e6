// Stand-in for Azure IoT Hub, which commands the devices, for the tests: an AMQPS server on
// 127.0.0.1:5671 (the port the device SDK fixes) built on proton-j's reactor, over TLS with the
// cloud stand-in's key. It accepts CBS tokens, keeps each module's twin (desired as a test sets it,
// reported merged from the device's patches), records telemetry and calls direct methods.
package com.dorritix.stubs

import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.apache.qpid.proton.Proton
import org.apache.qpid.proton.amqp.Binary
import org.apache.qpid.proton.amqp.Symbol
import org.apache.qpid.proton.amqp.messaging.Accepted
import org.apache.qpid.proton.amqp.messaging.ApplicationProperties
import org.apache.qpid.proton.amqp.messaging.Data
import org.apache.qpid.proton.amqp.messaging.MessageAnnotations
import org.apache.qpid.proton.amqp.messaging.Source
import org.apache.qpid.proton.amqp.messaging.Target
import org.apache.qpid.proton.engine.BaseHandler
import org.apache.qpid.proton.engine.Event
import org.apache.qpid.proton.engine.Link
import org.apache.qpid.proton.engine.Receiver
import org.apache.qpid.proton.engine.Sender
import org.apache.qpid.proton.engine.SslDomain
import org.apache.qpid.proton.message.Message
import org.apache.qpid.proton.reactor.Reactor

object IotHubStandIn {
    data class Telemetry(val device: String, val module: String, val properties: Map<String, Any?>, val body: String)
    data class MethodResult(val status: Int, val payload: String)

    private class Twin(var desired: JsonObject = JsonObject(emptyMap()), var reported: JsonObject = JsonObject(emptyMap())) {
        var desiredVersion = 1
        var reportedVersion = 1
    }

    /** What the hub saw, such as "SN-1/System open" or "SN-1/System twin GET", in order. */
    val events = CopyOnWriteArrayList<String>()
    /** Reported-property patches each module sent, keyed "device/module". */
    val reportedPatches = ConcurrentHashMap<String, CopyOnWriteArrayList<JsonObject>>()
    val telemetry = CopyOnWriteArrayList<Telemetry>()
    private val twins = ConcurrentHashMap<String, Twin>()
    private val methodCalls = ConcurrentHashMap<String, CompletableFuture<MethodResult>>()
    private val senders = ConcurrentHashMap<String, Sender>()
    private val tasks = ConcurrentLinkedQueue<() -> Unit>()
    private val address = Regex("/devices/([^/]+)/modules/([^/]+)/(.+)")
    private var reactor: Reactor? = null

    @Synchronized
    fun start() = apply {
        if (reactor != null) return@apply
        val tls = Proton.sslDomain().apply {
            init(SslDomain.Mode.SERVER)
            setPeerAuthentication(SslDomain.VerifyMode.ANONYMOUS_PEER)
            setSslContext(CloudStandIn.tls)
        }
        reactor = Proton.reactor(Handler(tls)).apply {
            timeout = 50
            acceptor("127.0.0.1", 5671)
            Thread({ run() }, "iot-hub-stand-in").apply { isDaemon = true }.start()
        }
    }

    /** Sets a module's desired properties, which its next twin GET returns. */
    fun setDesired(device: String, module: String, desired: String) {
        twin(device, module).apply { this.desired = Json.parseToJsonElement(desired).jsonObject; desiredVersion++ }
    }

    fun reported(device: String, module: String): JsonObject = twin(device, module).reported

    /** Calls a direct method on a connected module and waits for its answer. */
    fun invokeMethod(device: String, module: String, method: String, payload: String, timeoutSeconds: Long = 60): MethodResult {
        val link = "/devices/$device/modules/$module/methods/devicebound"
        val end = System.currentTimeMillis() + timeoutSeconds * 1000
        while (!senders.containsKey(link)) {
            check(System.currentTimeMillis() < end) { "$device/$module has not subscribed to methods" }
            Thread.sleep(50)
        }
        val id = UUID.randomUUID()
        val answer = CompletableFuture<MethodResult>().also { methodCalls[id.toString()] = it }
        tasks += {
            senders.getValue(link).send(Message.Factory.create().apply {
                correlationId = id
                applicationProperties = ApplicationProperties(mapOf("IoThub-methodname" to method))
                body = Data(Binary(payload.toByteArray()))
            })
        }
        reactor!!.wakeup()
        return answer.get(timeoutSeconds, TimeUnit.SECONDS)
    }

    private fun twin(device: String, module: String) = twins.getOrPut("$device/$module") { Twin() }

    private fun Sender.send(message: Message) {
        var buffer = ByteArray(4096)
        while (true) {
            try {
                val length = message.encode(buffer, 0, buffer.size)
                delivery(UUID.randomUUID().toString().toByteArray())
                send(buffer, 0, length)
                advance()
                return
            } catch (e: java.nio.BufferOverflowException) {
                buffer = ByteArray(buffer.size * 4)
            }
        }
    }

    private class Handler(private val tls: SslDomain) : BaseHandler() {
        override fun onConnectionBound(e: Event) {
            e.transport.ssl(tls)
        }

        override fun onConnectionRemoteOpen(e: Event) = e.connection.open()
        override fun onSessionRemoteOpen(e: Event) = e.session.open()
        override fun onConnectionRemoteClose(e: Event) = e.connection.close()
        override fun onTransportClosed(e: Event) {
            generateSequence(e.connection?.linkHead(null, null)) { it.next(null, null) }.forEach { it.record("close") }
        }
        override fun onSessionRemoteClose(e: Event) = e.session.close()

        override fun onLinkRemoteOpen(e: Event) {
            val link = e.link
            link.source = link.remoteSource
            link.target = link.remoteTarget
            link.open()
            val linkAddress = link.address()
            if (link is Receiver) link.flow(1000) else senders[linkAddress] = link as Sender
            link.record("open")
        }

        override fun onLinkRemoteClose(e: Event) {
            val link = e.link
            senders.remove(link.address(), link)
            link.close()
        }

        /** Records that a module's telemetry link opened or closed. */
        private fun Link.record(change: String) = address.matchEntire(address())?.let { match ->
            if (match.groupValues[3] == "messages/events") events += "${match.groupValues[1]}/${match.groupValues[2]} $change"
        }

        override fun onReactorQuiesced(e: Event) {
            while (true) tasks.poll()?.let { runCatching(it).onFailure(Throwable::printStackTrace) } ?: break
        }

        override fun onDelivery(e: Event) {
            val delivery = e.delivery
            val link = delivery.link
            if (link !is Receiver) {
                if (delivery.remotelySettled()) delivery.settle()
                return
            }
            if (!delivery.isReadable || delivery.isPartial) return
            val bytes = ByteArray(delivery.pending())
            link.recv(bytes, 0, bytes.size)
            link.advance()
            delivery.disposition(Accepted.getInstance())
            delivery.settle()
            link.flow(1)
            val message = Message.Factory.create().apply { decode(bytes, 0, bytes.size) }
            runCatching { receive(link.address(), message) }.onFailure(Throwable::printStackTrace)
        }

        private fun Link.address(): String =
            ((if (this is Receiver) (remoteTarget as? Target)?.address else (remoteSource as? Source)?.address)).orEmpty()

        private fun receive(linkAddress: String, message: Message) {
            val properties = message.applicationProperties?.value.orEmpty()
            val body = ((message.body as? Data)?.value?.array?.let { String(it, (message.body as Data).value.arrayOffset, (message.body as Data).value.length) }).orEmpty()
            if (linkAddress == "\$cbs") {
                return reply(linkAddress, Message.Factory.create().apply {
                    correlationId = message.messageId
                    applicationProperties = ApplicationProperties(mapOf("status-code" to 200, "status-description" to "OK"))
                })
            }
            val match = address.matchEntire(linkAddress) ?: return
            val (device, module, path) = match.destructured
            when (path) {
                "messages/events" -> telemetry += Telemetry(device, module, properties, body)
                "methods/devicebound" -> methodCalls.remove(message.correlationId.toString())
                    ?.complete(MethodResult((properties["IoThub-status"] as Number).toInt(), body))
                "twin" -> {
                    val annotations = message.messageAnnotations?.value.orEmpty()
                    val operation = annotations[Symbol.valueOf("operation")]?.toString()
                    events += "$device/$module twin $operation"
                    val twin = twin(device, module)
                    val response = when (operation) {
                        "GET" -> 200 to JsonObject(mapOf(
                            "desired" to JsonObject(twin.desired + ("\$version" to JsonPrimitive(twin.desiredVersion))),
                            "reported" to JsonObject(twin.reported + ("\$version" to JsonPrimitive(twin.reportedVersion)))
                        )).toString()
                        "PATCH" -> {
                            val patch = Json.parseToJsonElement(body).jsonObject
                            reportedPatches.getOrPut("$device/$module") { CopyOnWriteArrayList() } += patch
                            twin.reported = merge(twin.reported, patch)
                            twin.reportedVersion++
                            204 to null
                        }
                        else -> return
                    }
                    reply(linkAddress, Message.Factory.create().apply {
                        correlationId = message.correlationId
                        messageAnnotations = MessageAnnotations(mapOf(
                            Symbol.valueOf("status") to response.first,
                            Symbol.valueOf("version") to twin.reportedVersion.toLong()
                        ))
                        response.second?.let { setBody(Data(Binary(it.toByteArray()))) }
                    })
                }
            }
        }

        private fun reply(linkAddress: String, message: Message) {
            senders[linkAddress]?.send(message)
        }

        /** JSON merge patch: a null value removes the key. */
        private fun merge(target: JsonObject, patch: JsonObject): JsonObject = JsonObject(buildMap {
            putAll(target)
            patch.forEach { (key, value) ->
                val old = target[key]
                when {
                    value is JsonNull -> remove(key)
                    value is JsonObject && old is JsonObject -> put(key, merge(old, value))
                    else -> put(key, value)
                }
            }
        })
    }
}
