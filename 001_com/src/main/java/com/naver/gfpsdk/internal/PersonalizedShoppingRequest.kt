/*
 * Builds a GET request for a given URL and adds the current user's cookie string as a Cookie
 * header when one exists. The URI, headers and method are put together once, when the object is
 * constructed, and wrapped in an already-completed Deferred. The nested factory makes a fresh
 * request for the same URL each time it is given a cancellation token.
 */
package com.naver.gfpsdk.internal

import com.naver.ads.deferred.CancellationToken
import com.naver.ads.deferred.Deferred
import com.naver.ads.deferred.Deferrer
import com.naver.ads.network.BaseRequest
import com.naver.ads.network.Request
import com.naver.ads.network.raw.HttpHeaders
import com.naver.ads.network.raw.HttpMethod
import com.naver.ads.network.raw.HttpRequestProperties
import com.naver.ads.network.raw.HttpUrlBuilder
import com.naver.ads.util.Validate

internal data class PersonalizedShoppingRequest(
    val requestUrl: String,
    override val cancellationToken: CancellationToken?
) : BaseRequest(cancellationToken) {
    /**
     * This runs eagerly in the constructor, so the cookie is read when the request object is
     * created rather than when it is sent.
     */
    override val rawRequestProperties: Deferred<HttpRequestProperties> =
        Validate.checkNotNull(HttpUrlBuilder.from(requestUrl).toUri())
            .let { uri ->
                val headers = HttpHeaders().also {
                    // With no cookie string, no Cookie header is added.
                    InternalGfpSdk.getCurrentUserProperties().cookieString?.let { cookieString ->
                        it.put("Cookie", cookieString)
                    }
                }
                Deferrer.forResult(
                    HttpRequestProperties.Builder()
                        .uri(uri)
                        .method(HttpMethod.GET)
                        .headers(headers)
                        .build()
                )
            }

    internal class PersonalizedShoppingRequestFactory(private val requestUrl: String) : Request.Factory {
        override fun create(cancellationToken: CancellationToken?): Request =
            PersonalizedShoppingRequest(requestUrl, cancellationToken)
    }
}
