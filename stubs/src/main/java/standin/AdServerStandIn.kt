// Stand-in for the SDK's ad server, for the tests and the example: a small HTTP server on 127.0.0.1
// (the JDK's com.sun.net.httpserver). It answers the calls the SDK makes and records every request
// it gets, trackers included. Nothing here talks to any other host.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class AdServerStandIn : Closeable {

    /** One request as the server received it. */
    data class RecordedRequest(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val body: String,
    )

    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Every request received, in order. */
    val requests: MutableList<RecordedRequest> = CopyOnWriteArrayList()

    /** When set, the initialization call answers an error with this message. */
    @Volatile
    var initErrorMessage: String? = null

    /** The ad debugger permission that `adDebugger/v1` answers, and for how many seconds. */
    @Volatile
    var adDebuggerAllowed: Boolean = false

    @Volatile
    var adDebuggerTtlSeconds: Long = 60

    /** How long each answer waits, to let a request run into its timeout. */
    @Volatile
    var responseDelayMillis: Long = 0

    /** The base URL to give the SDK, with its trailing slash. */
    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
    }

    fun start(): AdServerStandIn = apply { server.start() }

    override fun close() {
        server.stop(0)
    }

    /** The requests received on the path (without the leading slash). */
    fun requestsTo(path: String): List<RecordedRequest> = requests.filter { it.path == path }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimStart('/')
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val request = RecordedRequest(
            exchange.requestMethod,
            path,
            parseQuery(exchange.requestURI.rawQuery),
            exchange.requestHeaders.mapValues { it.value.joinToString(",") },
            body,
        )
        requests.add(request)
        if (responseDelayMillis > 0) Thread.sleep(responseDelayMillis)
        when {
            path == "is/v2" -> respond(exchange, 200, initializationResponse(request).toString())
            path == "gfp/v1" -> respond(exchange, 200, adCallResponse(request.query["u"].orEmpty()))
            path == "adDebugger/v1" -> respond(
                exchange, 200,
                JSONObject().put("allowed", adDebuggerAllowed).put("ttl", adDebuggerTtlSeconds).toString()
            )
            path.startsWith("media/") -> resource(path)?.let { respond(exchange, 200, it, contentType(path)) }
                ?: respond(exchange, 404, "")
            else -> respond(exchange, 200, "")
        }
    }

    /**
     * The ad call's answer for an ad unit: its file in the inventory (`standin/ads/<ad unit>.json`),
     * with `{{server}}` standing for this server's base URL; an ad unit without a file gets the
     * server's no-fill answer, an ad of render type EMPTY.
     */
    private fun adCallResponse(adUnitId: String): String {
        val inventory = resource("ads/$adUnitId.json")?.toString(Charsets.UTF_8)
            ?: JSONObject()
                .put("adUnit", adUnitId)
                .put("ads", JSONArray().put(JSONObject().put("renderType", "EMPTY").put("creativeType", "BANNER")))
                .toString()
        return JSONObject(inventory.replace("{{server}}", baseUrl))
            .put("requestId", UUID.randomUUID().toString())
            .toString()
    }

    private fun resource(path: String): ByteArray? =
        AdServerStandIn::class.java.getResourceAsStream("/standin/$path")?.use { it.readBytes() }

    private fun contentType(path: String): String = when (path.substringAfterLast('.')) {
        "png" -> "image/png"
        "xml" -> "application/xml"
        "mp4" -> "video/mp4"
        "html" -> "text/html"
        else -> "application/octet-stream"
    }

    /**
     * Answers the providers that the request names, each with an init place id, or the error that
     * [initErrorMessage] sets.
     */
    private fun initializationResponse(request: RecordedRequest): JSONObject {
        initErrorMessage?.let { message ->
            return JSONObject().put("error", JSONObject().put("code", 500).put("message", message))
        }
        val requested = JSONObject(request.body).optJSONArray("providers") ?: JSONArray()
        val providers = JSONArray()
        for (i in 0 until requested.length()) {
            val type = requested.getJSONObject(i).getString("type")
            providers.put(JSONObject().put("type", type).put("initPlaceId", "init-$type"))
        }
        return JSONObject()
            .put("uid", UUID.randomUUID().toString())
            .put("providers", providers)
            .put("sdkInitLastUpdateMillis", System.currentTimeMillis())
            .put("invalidRenderTypes", JSONArray())
            .put("nac", "")
    }

    private fun respond(exchange: HttpExchange, status: Int, body: String, contentType: String = "application/json") =
        respond(exchange, status, body.toByteArray(Charsets.UTF_8), contentType)

    private fun respond(exchange: HttpExchange, status: Int, bytes: ByteArray, contentType: String) {
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun parseQuery(rawQuery: String?): Map<String, String> =
        rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val key = pair.substringBefore('=')
            val value = pair.substringAfter('=', "")
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
}
