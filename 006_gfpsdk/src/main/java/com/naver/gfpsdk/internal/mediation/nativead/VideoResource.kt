/*
 * Content resource holding a resolved VAST video, with an optional separate VAST for dark mode.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import com.naver.ads.video.vast.ResolvedVast
import com.naver.gfpsdk.internal.NativeData

data class VideoResource(
    override val key: String,
    override val link: NativeData.Link?,
    val resolvedVast: ResolvedVast,
    val resolvedVastForDarkMode: ResolvedVast? = null
) : ContentResource
