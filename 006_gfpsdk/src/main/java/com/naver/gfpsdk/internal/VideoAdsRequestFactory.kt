package com.naver.gfpsdk.internal

import android.os.Bundle
import com.naver.ads.video.VastRequestSource
import com.naver.ads.video.VideoAdsRequest

/**
 * Builds the VAST requests of an NDA ad's video assets from the ad's common video parameters. Each
 * request carries its asset key as the "tag" of its extra, which ResourceLoader keys the parsed
 * VASTs by, and the video load timeout under "video_load_timeout".
 */
internal class VideoAdsRequestFactory(
    private val enableAudioFocusHandling: Boolean,
    private val useDiskCacheForVideoAds: Boolean,
    private val adOptionFactory: VideoAdCommonParam,
) {
    fun create(vastRequestSource: VastRequestSource, key: String): VideoAdsRequest {
        return VideoAdsRequest(
            source = vastRequestSource,
            maxRedirects = adOptionFactory.vastMaxRedirect,
            useCache = useDiskCacheForVideoAds,
            extra = Bundle().apply {
                putString("tag", key)
                putLong(VideoAdCommonParam.VIDEO_LOAD_TIMEOUT_KEY, adOptionFactory.videoLoadTimeout)
                putBoolean("audio_focus", enableAudioFocusHandling)
            },
        )
    }
}
