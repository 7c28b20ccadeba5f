/*
 * A stand-in for the vendor's paywall configuration API (not the real service): a small local HTTP
 * server on the loopback interface that answers the SDK's `POST on-launch` with an
 * InitializeSDKApiResponse built from a paywalls data file and the request, and serves the bundle
 * pages that response points at. The example and the tests start it in-process; `main` runs it on
 * its own. Everything is read from the data file on every request, so edits show up at once.
 */
package com.velnelia.stubs.configapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class ConfigApiServer(private val dataFile: File = File("stubs/configapi/paywalls.json")) {

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val launchBodies = CopyOnWriteArrayList<JsonObject>()
    private val bundlePaths = CopyOnWriteArrayList<String>()

    /** Bodies of the on-launch requests received, in order. */
    val onLaunchRequests: List<JsonObject> get() = launchBodies.toList()

    /** Paths of the bundle GETs received, in order. */
    val bundleRequests: List<String> get() = bundlePaths.toList()

    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}/"

    /** Binds 127.0.0.1 on [port] (0 takes a free one) and starts answering. */
    fun start(port: Int = 0): ConfigApiServer {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "config-api").apply { isDaemon = true } }
        http.executor = pool
        http.createContext("/") { exchange ->
            try {
                route(exchange)
            } catch (e: Exception) {
                send(exchange, 500, "text/plain", "Internal error: ${e.message}")
            } finally {
                exchange.close()
            }
        }
        http.start()
        server = http
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            path == "/on-launch" && exchange.requestMethod == "POST" -> onLaunch(exchange)
            path.startsWith("/bundles/") && exchange.requestMethod == "GET" -> bundle(exchange, path)
            else -> send(exchange, 404, "text/plain", "Not found: ${exchange.requestMethod} $path")
        }
    }

    private fun onLaunch(exchange: HttpExchange) {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = try {
            Json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            return send(exchange, 400, "application/json", error("OnLaunchRequest", "body is not a JSON object"))
        }
        launchBodies.add(body)

        val data = readData()
        val apiKey = body.string("apiKey")
        val userId = body.string("userId")
        if (apiKey == null || apiKey !in data.getValue("apiKeys").jsonArray.map { it.jsonPrimitive.content }) {
            return send(exchange, 400, "application/json", error("OnLaunchRequest.ApiKey", "invalid API key"))
        }
        if (userId == null) {
            return send(exchange, 400, "application/json", error("OnLaunchRequest.UserId", "missing user id"))
        }
        send(exchange, 200, "application/json", buildResponse(data, userId).toString())
    }

    private fun bundle(exchange: HttpExchange, path: String) {
        bundlePaths.add(path)
        val id = path.substringAfterLast("/").removePrefix("bundle_").substringBefore(".")
        val page = pages(readData())[id]
            ?: return send(exchange, 404, "text/plain", "No bundle $id")
        send(exchange, 200, "text/html", page.readText())
    }

    /** The InitializeSDKApiResponse for [userId]: one PaywallTrigger per trigger of the data. */
    private fun buildResponse(data: JsonObject, userId: String): JsonObject {
        val bundleIds = pages(data).entries.associate { (id, file) -> file.name to id }
        val analytics = data.getValue("analytics").jsonObject
        val host = baseUrl.removePrefix("http://").removeSuffix("/")
        return buildJsonObject {
            put("orgName", data["orgName"] ?: JsonNull)
            put("organizationID", data.getValue("organizationId"))
            putJsonObject("triggerToPaywalls") {
                data.getValue("triggers").jsonObject.forEach { (trigger, spec) ->
                    put(trigger, paywallTrigger(spec.jsonObject, userId, bundleIds))
                }
            }
            put("segmentBrowserWriteKey", analytics.getValue("writeKey"))
            put("segmentAnalyticsEndpoint", analytics.getValue("endpoint").jsonPrimitive.content.replace("{host}", host))
            put("fetchedConfigID", configId(data, bundleIds.values))
            put("generatedAt", Instant.now().toString())
        }
    }

    private fun paywallTrigger(spec: JsonObject, userId: String, bundleIds: Map<String, String>): JsonObject {
        val experiment = spec["experiment"]?.jsonObject
        // A trigger in an experiment takes the paywall fields of the variant whose weight range
        // holds the user's bucket; the variant's fields override the trigger's own.
        var paywall = spec
        var experimentInfo: JsonObject? = null
        if (experiment != null) {
            val digest = sha256(userId)
            val bucket = (digest.take(8).toLong(16) % 100).toInt() + 1
            val variants = experiment.getValue("variants").jsonArray.map { it.jsonObject }
            var upTo = 0
            val index = variants.indexOfFirst { variant ->
                upTo += variant.getValue("weight").jsonPrimitive.int
                bucket <= upTo
            }.let { if (it < 0) variants.lastIndex else it }
            val variant = variants[index]
            paywall = JsonObject(spec + variant)
            experimentInfo = buildJsonObject {
                put("experimentId", experiment.getValue("id"))
                put("experimentName", experiment["name"] ?: JsonNull)
                put("experimentType", experiment["type"] ?: JsonNull)
                put("experimentVersionId", experiment["versionId"] ?: JsonNull)
                put("startDate", experiment["startDate"] ?: JsonNull)
                put("endDate", experiment["endDate"] ?: JsonNull)
                put("audienceId", experiment["audienceId"] ?: JsonNull)
                put("audienceData", experiment["audience"]?.let { JsonPrimitive(it.toString()) } ?: JsonNull)
                putJsonObject("chosenVariantDetails") {
                    put("allocationName", variant.getValue("name"))
                    put("allocationId", "${experiment.string("id")}-${variant.string("name")}")
                    put("allocationIndex", index)
                }
                putJsonObject("hashDetails") {
                    put("hashedUserIdBucket1To100", bucket)
                    put("hashedUserId", digest)
                    put("hashMethod", "sha256")
                }
            }
        }

        val pageName = File(paywall.getValue("page").jsonPrimitive.content).name
        val bundleId = bundleIds.getValue(pageName)
        val paywallId = paywall.getValue("paywallId").jsonPrimitive.int
        return buildJsonObject {
            put("paywallID", paywallId)
            put("experimentID", experiment?.get("id") ?: JsonNull)
            put("paywallTemplateName", paywall["template"] ?: JsonNull)
            put("paywallUUID", paywall["uuid"] ?: JsonNull)
            put("experimentInfo", experimentInfo ?: JsonNull)
            put("productsOffered", JsonArray(emptyList()))
            put("productsOfferedAndroid", paywall["androidProducts"] ?: JsonArray(emptyList()))
            put("shouldShow", paywall["shouldShow"] ?: JsonPrimitive(true))
            putJsonObject("resolvedConfig") {
                putJsonObject("baseStack") {
                    put("id", "stack-$paywallId")
                    put("name", paywall["template"] ?: JsonPrimitive("paywall"))
                    put("type", "webview")
                    putJsonObject("componentProps") {
                        put("bundleId", bundleId)
                        put("bundleURL", "${baseUrl}bundles/bundle_$bundleId.html")
                        paywall["shouldEnableScroll"]?.let { put("shouldEnableScroll", it) }
                        paywall["lightBackground"]?.let { put("backgroundConfig", it) }
                        paywall["darkBackground"]?.let { put("darkModeBackgroundConfig", it) }
                    }
                }
            }
        }
    }

    /** Bundle id → page file, for every page the data names; the id changes with the page text. */
    private fun pages(data: JsonObject): Map<String, File> {
        val specs = data.getValue("triggers").jsonObject.values.flatMap { trigger ->
            val variants = trigger.jsonObject["experiment"]?.jsonObject?.get("variants")?.jsonArray.orEmpty()
            listOf(trigger.jsonObject) + variants.map { it.jsonObject }
        }
        return specs.mapNotNull { it.string("page") }.distinct().associate { page ->
            val file = File(dataFile.absoluteFile.parentFile, page)
            "${file.nameWithoutExtension}-${sha256(file.readText()).take(12)}" to file
        }
    }

    /** Changes whenever the data file or any page changes; written in UUID form. */
    private fun configId(data: JsonObject, bundleIds: Collection<String>): String {
        val h = sha256(data.toString() + bundleIds.sorted().joinToString(","))
        return "${h.substring(0, 8)}-${h.substring(8, 12)}-${h.substring(12, 16)}-${h.substring(16, 20)}-${h.substring(20, 32)}"
    }

    private fun readData(): JsonObject = Json.parseToJsonElement(dataFile.readText()).jsonObject

    private fun error(field: String, message: String) = buildJsonObject {
        put("message", "Validation failed for $field: $message")
        put("field", field)
    }.toString()

    private fun send(exchange: HttpExchange, status: Int, contentType: String, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "$contentType; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    companion object {
        private fun sha256(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }

        /** Runs the server on its own: `[port] [data file]` (defaults 8787, stubs/configapi/paywalls.json). */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toIntOrNull() ?: 8787
            val file = File(args.getOrNull(1) ?: "stubs/configapi/paywalls.json")
            val server = ConfigApiServer(file).start(port)
            println("Config API stand-in serving ${file.path} at ${server.baseUrl} (POST on-launch, GET bundles/…); Ctrl-C stops it")
            Thread.currentThread().join()
        }
    }
}
