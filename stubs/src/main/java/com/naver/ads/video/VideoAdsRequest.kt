// Stand-in for the base library's VideoAdsRequest and VastRequestSource (com.naver.ads.video): written from the callers in this project.
package com.naver.ads.video

import android.os.Bundle

/** Where the VAST comes from. */
sealed class VastRequestSource {
    data class XmlSource(val xml: String) : VastRequestSource()
}

/**
 * A video ad request. [maxRedirects] bounds the Wrapper chain, [vastLoadTimeout] (ms) the fetch of each Wrapper,
 * [requestHeaders] are sent with those fetches; [useCache] is kept for the callers (nothing is cached); [extra]
 * carries the callers' own keys ("tag", "video_load_timeout", ...).
 */
data class VideoAdsRequest(
    val source: VastRequestSource,
    val adWillAutoPlay: Boolean = true,
    val adWillPlayMuted: Boolean = true,
    val companionAdWillDisplayWithOutSkip: Boolean = false,
    val maxRedirects: Int = DEFAULT_MAX_REDIRECTS,
    val vastLoadTimeout: Long = DEFAULT_VAST_LOAD_TIMEOUT,
    val requestHeaders: Map<String, String> = emptyMap(),
    val useCache: Boolean = false,
    val extra: Bundle? = null,
) {
    companion object {
        const val DEFAULT_MAX_REDIRECTS = 5
        const val DEFAULT_VAST_LOAD_TIMEOUT = 5000L
    }
}
