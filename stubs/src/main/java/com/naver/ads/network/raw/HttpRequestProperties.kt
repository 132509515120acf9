// Stand-in for the base library's HttpRequestProperties (com.naver.ads.network.raw): written from the callers in this project.
package com.naver.ads.network.raw

import android.net.Uri
import org.json.JSONObject

/** What to send: URI, method, headers, an optional JSON body and the call timeout. */
class HttpRequestProperties private constructor(
    val uri: Uri,
    internal val method: HttpMethod,
    internal val headers: Map<String, String>,
    internal val body: JSONObject?,
    internal val callTimeoutMillis: Int,
) {

    class Builder {
        private var uri: Uri? = null
        private var method = HttpMethod.GET
        private val headers = LinkedHashMap<String, String>()
        private var body: JSONObject? = null
        private var callTimeoutMillis = DEFAULT_CALL_TIMEOUT_MILLIS

        fun uri(uri: Uri) = apply { this.uri = uri }

        fun method(method: HttpMethod) = apply { this.method = method }

        fun headers(headers: HttpHeaders) = apply { this.headers.putAll(headers.values) }

        fun headers(vararg headers: Pair<String, String>) = apply { this.headers.putAll(headers) }

        fun body(body: JSONObject) = apply { this.body = body }

        fun callTimeoutMillis(callTimeoutMillis: Int) = apply { this.callTimeoutMillis = callTimeoutMillis }

        /** @throws IllegalStateException without a URI */
        fun build(): HttpRequestProperties =
            HttpRequestProperties(
                checkNotNull(uri) { "Uri is required." },
                method,
                LinkedHashMap(headers),
                body,
                callTimeoutMillis
            )
    }

    private companion object {
        const val DEFAULT_CALL_TIMEOUT_MILLIS = 10_000
    }
}
