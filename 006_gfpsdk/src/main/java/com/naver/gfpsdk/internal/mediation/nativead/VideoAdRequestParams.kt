/*
 * Carries the settings for one video ad request and turns them into a VideoAdsRequest for a given
 * VAST source. Autoplay and muted both default to true, and timeouts and the redirect limit come
 * from VideoAdCommonParam, which defaults to getDefault().
 */
package com.naver.gfpsdk.internal.mediation.nativead

import com.naver.ads.video.VastRequestSource
import com.naver.ads.video.VideoAdsRequest
import com.naver.gfpsdk.internal.VideoAdCommonParam
import com.naver.gfpsdk.internal.AdRequestInternal
import com.naver.gfpsdk.internal.AdRequestOptions

internal class VideoAdRequestParams(
    val tag: String,
    val adWillAutoPlay: Boolean = true,
    val adWillPlayMuted: Boolean = true,
    val videoAdCommonParam: VideoAdCommonParam = VideoAdCommonParam.getDefault()
) {
    fun toVideoAdsRequest(source: VastRequestSource): VideoAdsRequest {
        // Caching is off, and the extra starts from the tag's extra with video_load_timeout added,
        // which getVideoLoadTimeout reads back.
        return VideoAdsRequest(
            source,
            adWillAutoPlay,
            adWillPlayMuted,
            false,
            videoAdCommonParam.vastMaxRedirect,
            requestHeaders = AdRequestOptions.requestHeaders(),
            useCache = false,
            extra = AdRequestInternal.createExtra(tag).apply {
                putLong(
                    "video_load_timeout",
                    videoAdCommonParam.videoLoadTimeout
                )
            }
        )
    }
}
