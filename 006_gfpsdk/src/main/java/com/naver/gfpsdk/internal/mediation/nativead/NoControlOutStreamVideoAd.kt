/*
 * Each bindRendering call replaces the previous player: it adds an OutStreamVideoAdPlayback to the
 * media view, then creates a VideoAdsManager on that playback's display container and initializes
 * it. Manager events feed adProgress, clicks and errors back to this renderer, while
 * onVisibilityChanged pauses and resumes the same manager. The playback and manager are created
 * together and always destroyed together by destroyPlayback, which release and the manager's error
 * listener both call.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.widget.FrameLayout
import com.naver.ads.util.Validate
import com.naver.ads.video.VideoAdEventType
import com.naver.ads.video.VideoAdsManager
import com.naver.ads.video.VideoAdsRenderingOptions
import com.naver.ads.video.VideoProgressUpdate
import com.naver.ads.video.player.OutStreamVideoAdPlayback
import com.naver.ads.video.vast.SelectedAd
import com.naver.gfpsdk.EventTrackingStatType
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.GfpMediaType
import com.naver.gfpsdk.GfpSdk
import com.naver.gfpsdk.internal.mediation.nda.fullscreen.CoverDrawable

/**
 * Renders an image-to-motion video ("main_video"): it plays muted, without controls, while at
 * least half of the media view shows, and pauses when it does not. The thumbnail covers the player
 * until playback starts; a click on the video opens the ad's link.
 */
internal class NoControlOutStreamVideoAd(
    resolvedAd: ResolvedAd2,
) : MediaRenderer(resolvedAd, ResolvedObservationCondition.Percentage(50)) {

    /**
     * Both the "main_video" request and its asset are required to build this renderer, while the
     * thumbnail image may be absent.
     */
    private val videoAdsRequest = Validate.checkNotNull(resolvedAd.getVideoAdsRequest("main_video"))

    private val resolvedVideo = Validate.checkNotNull(resolvedAd.getVideoAsset("main_video"))

    private val thumbnailImage = resolvedAd.getImageAsset("main_video_thumbnail_image")

    /**
     * The first linear ad of the resolved VAST; when there is none, the aspect ratio is -1 and the
     * playback keeps its default ratio.
     */
    private val linearAd: SelectedAd? =
        resolvedVideo.resolvedVast.resolvedAds.filterIsInstance<SelectedAd>().firstOrNull { it.isLinear }

    private var adsManager: VideoAdsManager? = null
    private var videoPlayback: OutStreamVideoAdPlayback? = null
    /**
     * Survives rebinding and is handed to each new playback, so a rebind resumes from the last
     * reported progress instead of the start.
     */
    private var adProgress = VideoProgressUpdate.NOT_READY

    override fun getMediaType(): GfpMediaType = GfpMediaType.VIDEO

    override fun getAspectRatio(): Float = linearAd?.let { SelectedAd.getLinearAspectRatio(it) } ?: -1f

    override fun getBackgroundDrawable(): Drawable? = thumbnailImage?.image?.drawable

    override fun bindRendering(
        context: Context,
        renderingOptions: MediaRenderingOptions,
        callback: NativeAdRenderer.NativeAdCallback
    ) {
        super.bindRendering(context, renderingOptions, callback)
        // Tears down any player from an earlier bind, so a second bind never leaves two players or
        // managers running in the media view.
        destroyPlayback()
        val playback = OutStreamVideoAdPlayback(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.TRANSPARENT)
        }
        renderingOptions.mediaView.addView(playback)
        // Muted and never started by itself: the exposure of the media view starts it.
        val request = videoAdsRequest.copy(adWillAutoPlay = false, adWillPlayMuted = true)
        playback.initialize(
            request,
            adProgress,
            GfpSdk.getSdkProperties().bufferDurationsMs,
            OutStreamVideoAdPlayback.CoverOption.Visible(CoverDrawable().apply { drawable = thumbnailImage?.image?.drawable }),
        )
        linearAd?.let { playback.setAspectRatio(SelectedAd.getLinearAspectRatio(it)) }
        videoPlayback = playback

        val manager = VideoAdsManager.create(context, request, resolvedVideo.resolvedVast, playback.getAdDisplayContainer())
        adsManager = manager
        // A failed video removes the player and reports a native rendering error, using the
        // manager's message or a fixed fallback text.
        manager.addAdErrorListener { error ->
            destroyPlayback()
            onAdError(
                GfpError(
                    GfpErrorType.NATIVE_RENDERING_ERROR,
                    error.errorCode.name,
                    error.message ?: "Failed to render image-to-motion video ad.",
                    EventTrackingStatType.ERROR,
                )
            )
        }
        manager.addAdEventListener { event ->
            when (event.type) {
                // A loaded ad is started at once; visibility changes then pause or resume it.
                VideoAdEventType.LOADED -> manager.start()
                VideoAdEventType.AD_CLICKED -> onAdClicked()
                VideoAdEventType.AD_PROGRESS -> adProgress = manager.adProgress
                // Played again from the start while it stays visible.
                VideoAdEventType.COMPLETED -> adProgress = VideoProgressUpdate.NOT_READY
                else -> Unit
            }
        }
        manager.initialize(
            VideoAdsRenderingOptions(
                loadVideoTimeout = videoAdsRequest.extra?.getLong("video_load_timeout") ?: 8000L,
                clickHandler = clickHandler,
                enableClickThroughUi = false,
            )
        )
    }

    override fun onVisibilityChanged(isMetCondition: Boolean, isInBackground: Boolean, isIntersecting: Boolean) {
        super.onVisibilityChanged(isMetCondition, isInBackground, isIntersecting)
        // The condition is met once at least 50% of the view shows, the Percentage(50) given to
        // the superclass.
        if (isMetCondition) {
            adsManager?.resume()
        } else {
            adsManager?.pause()
        }
    }

    override fun release() {
        super.release()
        destroyPlayback()
    }

    /**
     * Each reference is nulled after it is destroyed, so repeated calls from release, rebinding or
     * errors do nothing further.
     */
    private fun destroyPlayback() {
        videoPlayback?.destroy()
        videoPlayback = null
        adsManager?.destroy()
        adsManager = null
    }
}
