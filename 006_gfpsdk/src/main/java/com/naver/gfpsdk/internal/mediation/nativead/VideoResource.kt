package com.naver.gfpsdk.internal.mediation.nativead

import com.naver.ads.video.vast.ResolvedVast
import com.naver.gfpsdk.internal.AdDetail

/**
 * The dark-mode VAST is optional and defaults to null.
 */
internal data class VideoResource(
    override val key: String,
    override val link: AdDetail.Link?,
    val resolvedVast: ResolvedVast,
    val resolvedVastForDarkMode: ResolvedVast? = null
) : ContentResource
