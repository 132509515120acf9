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
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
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

    /** The render types that the initialization call answers as invalid (their providers are disabled). */
    @Volatile
    var invalidRenderTypes: List<String> = emptyList()

    /** The ad debugger permission that `adDebugger/v1` answers, and for how many seconds. */
    @Volatile
    var adDebuggerAllowed: Boolean = false

    @Volatile
    var adDebuggerTtlSeconds: Long = 60

    /** How long each answer waits, to let a request run into its timeout. */
    @Volatile
    var responseDelayMillis: Long = 0

    /** The ad call ids (`requestId`) this server has answered; the reward callback checks against them. */
    private val adCallIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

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
            path == "gfp/v1" -> respond(exchange, 200, adCallResponse(request.query["u"].orEmpty(), request.query))
            path == "adDebugger/v1" -> respond(
                exchange, 200,
                JSONObject().put("allowed", adDebuggerAllowed).put("ttl", adDebuggerTtlSeconds).toString()
            )
            path.startsWith("media/") -> media(path)?.let { respond(exchange, 200, it, contentType(path)) }
                ?: respond(exchange, 404, "")
            path.startsWith("reward/") -> respond(exchange, 200, rewardCallbackResponse(path, request).toString())
            path == "vas" -> respond(exchange, 200, videoScheduleResponse(request.query["vsi"].orEmpty()).toString())
            else -> respond(exchange, 200, "")
        }
    }

    /**
     * The ad call's answer for an ad unit: its file in the inventory (`standin/ads/<ad unit>.json`),
     * with `{{server}}` standing for this server's base URL; an ad unit without a file gets the
     * server's no-fill answer, an ad of render type EMPTY with an empty `adInfo`. A file may hold a
     * list of answers: the server then gives the first whose duplication keys and advertiser domains
     * the request does not name (`bx`, `ba`: the keys and domains of ads the app already holds), or
     * no fill.
     */
    private fun adCallResponse(adUnitId: String, query: Map<String, String> = emptyMap()): String {
        val inventory = resource("ads/$adUnitId.json")?.toString(Charsets.UTF_8)?.let { unseenAnswer(it, query) }
            ?: JSONObject()
                .put("adUnit", adUnitId)
                .put("ads", JSONArray().put(
                    JSONObject().put("renderType", "EMPTY").put("creativeType", "BANNER").put("adInfo", JSONObject())
                ))
                .toString()
        return JSONObject(inventory.replace("{{server}}", baseUrl))
            .put("requestId", UUID.randomUUID().toString().also { adCallIds += it })
            .toString()
    }

    private fun unseenAnswer(inventory: String, query: Map<String, String>): String? {
        if (!inventory.trimStart().startsWith("[")) return inventory
        val named = (query["bx"].orEmpty().split('|') + query["ba"].orEmpty().split('|')).toSet()
        val answers = JSONArray(inventory)
        return (0 until answers.length()).map { answers.getJSONObject(it) }.firstOrNull { answer ->
            listOf("adDuplicationKeys", "advertiserDomains").none { key ->
                val values = answer.optJSONArray(key) ?: JSONArray()
                (0 until values.length()).any { values.getString(it) in named }
            }
        }?.toString()
    }

    /**
     * The video ad schedule for a schedule id: its file in the inventory (`standin/schedules/<id>.json`: ad breaks
     * with their ad units and sources), `{{server}}` replaced as in the ads; an unknown id gets the server's error,
     * with no ad breaks.
     */
    private fun videoScheduleResponse(scheduleId: String): JSONObject =
        (resource("schedules/$scheduleId.json")?.toString(Charsets.UTF_8)?.let { JSONObject(it.replace("{{server}}", baseUrl)) }
            ?: JSONObject().put("adBreaks", JSONArray())
                .put("error", JSONObject().put("code", 404).put("message", "No video ad schedule '$scheduleId'.")))
            .put("videoAdScheduleId", scheduleId)
            .put("requestId", UUID.randomUUID().toString())

    /** A media file; in a VAST document (`.xml`) `{{server}}` stands for this server's base URL, as in the inventory. */
    private fun media(path: String): ByteArray? = resource(path)?.let { bytes ->
        if (path.endsWith(".xml")) bytes.toString(Charsets.UTF_8).replace("{{server}}", baseUrl).toByteArray() else bytes
    }

    /**
     * The server-side reward verification that a rewarded ad names as its callback URL (`reward/grant` or
     * `reward/reject`): code "0" (granted) when the URL grants and the packed parameters `k` carry the id (`rid`)
     * of an ad call this server answered, code "300" (rejected) otherwise.
     */
    private fun rewardCallbackResponse(path: String, request: RecordedRequest): JSONObject {
        val params = runCatching { String(Base64.getUrlDecoder().decode(request.query["k"].orEmpty())) }.getOrDefault("")
        val rid = params.split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }["rid"]
        val granted = path == "reward/grant" && rid in adCallIds
        return JSONObject().put("code", if (granted) "0" else "300").put("message", if (granted) "granted" else "rejected")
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
            .put("invalidRenderTypes", JSONArray(invalidRenderTypes))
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
