/*
 * Value holder for web-view ad rendering: whether to use a JS tag, plus layout type, host
 * parameter and theme.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import com.naver.gfpsdk.BannerViewLayoutType
import com.naver.gfpsdk.HostParam
import com.naver.gfpsdk.ResolvedTheme

internal data class NdaAdWebViewRenderingOptions(
    val useJsTag: Boolean,
    val layoutType: BannerViewLayoutType,
    val hostParam: HostParam,
    val resolvedTheme: ResolvedTheme
)
