/*
 * Holds HTML markup with its base URL and response size, looked up by key.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import com.naver.ads.webview.AdWebViewSize

data class MarkupResource(
    override val key: String,
    val markup: String,
    val baseUrl: String,
    val responseSize: AdWebViewSize,
) : Resource
