package com.naver.gfpsdk.internal

import com.naver.ads.Nas

/**
 * Options of the requests an NDA ad makes for its resources (VAST documents and their Wrappers).
 */
internal object AdRequestOptions {
    /**
     * The headers sent with each VAST fetch: the SDK's User-Agent, as on its other calls.
     */
    fun requestHeaders(): Map<String, String> = mapOf("User-Agent" to Nas.getUserAgent())
}
