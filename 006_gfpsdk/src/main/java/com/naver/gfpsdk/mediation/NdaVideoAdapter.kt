/*
 * Adapts a VAST in-stream video ad to the SDK's video adapter contract. doRequestAd copies the
 * app's video options into a request extra and parses the VAST from the ad markup. On success it
 * keeps an NdaVideoPlayerController and reports the load; the controller builds its playback view
 * and VideoAdsManager only when start is called. Manager events pass through onEvent into the
 * VideoPlayerControllerListener methods, and the adapter forwards each of those to its base
 * class's matching ad* call. destroy tears down the controller, which also detaches the playback
 * view from its parent.
 */
package com.naver.gfpsdk.mediation

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import com.naver.ads.video.VastRequestSource
import com.naver.ads.video.VideoAdEventType
import com.naver.ads.video.VideoAdLoadError
import com.naver.ads.video.VideoAdsManager
import com.naver.ads.video.VideoAdsRenderingOptions
import com.naver.ads.video.VideoAdsRequest
import com.naver.ads.video.player.PlayerEvent
import com.naver.ads.video.vast.ResolvedLinear
import com.naver.ads.video.vast.ResolvedVast
import com.naver.ads.video.vast.VastParser
import com.naver.ads.video.vast.VastParserListener
import com.naver.ads.video.vast.raw.Extension
import com.naver.gfpsdk.AdParam
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.GfpVideoAdQoeInfo
import com.naver.gfpsdk.NonLinearAdInfo
import com.naver.gfpsdk.RemindTextAdView
import com.naver.gfpsdk.VastApiFrameworkType
import com.naver.gfpsdk.adplayer.InStreamVideoAdPlayback
import com.naver.gfpsdk.adplayer.InStreamVideoAdViewGroup
import com.naver.gfpsdk.internal.AdFormat
import com.naver.gfpsdk.internal.EventTracker
import com.naver.gfpsdk.internal.PickedAd
import com.naver.gfpsdk.internal.AdType
import com.naver.gfpsdk.internal.AdNetwork
import com.naver.gfpsdk.internal.VideoAdCommonParam

/**
 * In-stream video ad of the in-house network. The ad's VAST (inline in adm; a Wrapper leads on to its tag URL) is
 * parsed on load; start plays it on the app's AdVideoPlayer through an InStreamVideoAdPlayback laid in the ad
 * container, with the InStreamVideoAdViewGroup as its overlay.
 */
@Provider(
    renderType = [AdNetwork.NDA_VIDEO],
    creativeType = [AdFormat.VIDEO],
    productType = AdType.INSTREAM_VIDEO,
)
class NdaVideoAdapter(
    context: Context,
    adParam: AdParam,
    ad: PickedAd,
    eventReporter: EventTracker,
    extraParameters: Bundle,
) : GfpVideoAdAdapter(context, adParam, ad, eventReporter, extraParameters), VideoPlayerControllerListener {

    /**
     * Set only after a successful parse, so getPlayerController answers null before that, after a
     * parse failure and after destroy.
     */
    private var controller: NdaVideoPlayerController? = null

    override fun doRequestAd() {
        val options = videoAdMutableParam.videoAdOptions
        // The overlay reads the skip values of the ad call and the options of the app from the request's extra.
        val extra = Bundle(extraParameters).apply {
            putString(InStreamVideoAdViewGroup.KEY_LINEAR_AD_TYPE, options.linearAdType.value)
            putBoolean(InStreamVideoAdViewGroup.KEY_NON_SKIPPABLE_AD, options.isNonSkippableAd)
            putBoolean(InStreamVideoAdViewGroup.KEY_HIDE_PROGRESS_INFO, options.hideProgressInfo)
            // The volume key is written only when the app set adVolume; with null, the extra has
            // no such key.
            options.adVolume?.let { putFloat(InStreamVideoAdPlayback.AD_VOLUME_KEY, it) }
        }
        // The VAST comes from the ad markup as XML, and the redirect limit is read from the common
        // parameters carried in extraParameters.
        val request = VideoAdsRequest(
            VastRequestSource.XmlSource(adInfo.adm),
            adWillAutoPlay = true,
            adWillPlayMuted = false,
            maxRedirects = VideoAdCommonParam.fromBundle(extraParameters).vastMaxRedirect,
            extra = extra,
        )
        // adRequested runs once the parse call returns, whichever of the listener's methods has or
        // has not run by then.
        VastParser.create(context).parse(request.source, request, object : VastParserListener {
            override fun onParsedResolvedVast(resolvedVast: ResolvedVast) {
                // this@NdaVideoAdapter is needed because a bare this here is the anonymous parser
                // listener; the adapter itself is the controller's listener.
                controller = NdaVideoPlayerController(request, resolvedVast, this@NdaVideoAdapter)
                onAdLoaded()
            }

            override fun onFailedToParse(error: VideoAdLoadError, extensions: List<Extension>) {
                // Every parse failure, whatever its cause, becomes a no-fill load error with
                // subcode GFP_NO_FILL and the parser's message.
                onError(GfpError.invoke(GfpErrorType.LOAD_NO_FILL_ERROR, "GFP_NO_FILL", error.message))
            }
        }, false)
        adRequested()
    }

    override fun getPlayerController(): InStreamVideoPlayerController? = controller

    /**
     * The controller's active-view signal is reported as the viewable impression.
     */
    override fun onActiveView() = onAdViewableImpression()

    /**
     * Base teardown runs first, then the controller releases its manager and view; clearing the
     * field makes getPlayerController answer null afterwards.
     */
    override fun destroy() {
        super.destroy()
        controller?.destroy()
        controller = null
    }

    /**
     * Each listener method forwards straight to the base adapter's matching ad* call; the
     * controller calls them on playback events, while doRequestAd calls onAdLoaded and onError
     * itself.
     */
    override fun onAdLoaded() = adLoaded()

    override fun onAdStarted() = adStarted()

    override fun onAdClicked() = adClicked()

    override fun onAdResumed() = adResumed()

    override fun onAdPaused() = adPaused()

    override fun onAdSkipped() = adSkipped()

    override fun onAdCompleted() = adCompleted()

    override fun onAdRequestedToStart() = adRequestedToStart()

    override fun onAdViewableImpression() = adViewableImpression()

    override fun onError(error: GfpError) = adError(error)

    /** Plays the parsed ad on start, and reports its playback to [listener]. */
    private inner class NdaVideoPlayerController(
        private val request: VideoAdsRequest,
        private val resolvedVast: ResolvedVast,
        private val listener: VideoPlayerControllerListener,
    ) : InStreamVideoPlayerController {
        private val param = videoAdMutableParam
        // The first linear creative across all resolved ads, or null when the VAST has none, in
        // which case gfpVideoAdQoeInfo is null too.
        private val linear = resolvedVast.resolvedAds.flatMap { it.creatives }.filterIsInstance<ResolvedLinear>().firstOrNull()
        private var playback: InStreamVideoAdPlayback? = null
        private var adsManager: VideoAdsManager? = null

        // Creative extensions that are not JSON give no non-linear ad.
        override val nonLinearAdInfo: NonLinearAdInfo? =
            runCatching { NonLinearAdInfo.of(resolvedVast.resolvedAds.flatMap { it.creatives }) }.getOrNull()
                ?.also { info ->
                    if (info.apiFrameworkType == VastApiFrameworkType.REMIND_TEXT) {
                        // Only the remind-text framework gets a view, built at construction and
                        // tied to the app's ad container.
                        info.view = RemindTextAdView(context).apply {
                            init(info)
                            setAdContainer(param.adContainer)
                        }
                    }
                }

        override val loudnessInfo: String? = null

        /** Times in seconds. */
        override val gfpVideoAdQoeInfo: GfpVideoAdQoeInfo?
            get() = linear?.let { linear ->
                GfpVideoAdQoeInfo().apply {
                    // Milliseconds are divided by 1000.0 here, so a duration of 15_000 ms reads
                    // 15.0.
                    provider = adProviderName
                    placementType = param.videoAdOptions.linearAdType.placementType
                    duration = linear.duration / 1000.0
                    // Before start there is no manager, so the current time is 0; a negative
                    // progress is clamped to 0.
                    currentTime = (adsManager?.adProgress?.currentTimeMillis ?: 0L).coerceAtLeast(0L) / 1000.0
                    // The skip offset reads 0 until the overlay can supply one.
                    skipOffset = (skipOffsetMillis() ?: 0L) / 1000.0
                    videoClickable = !linear.clickThroughUrlTemplate.isNullOrBlank()
                    // Width and height come from the media file that selectMediaFile returns; with
                    // none, both stay unset.
                    linear.selectMediaFile()?.let { mediaWidth = it.width; mediaHeight = it.height }
                }
            }

        /** The skip offset the overlay applies; known once the ad has started. */
        private fun skipOffsetMillis(): Long? {
            // Needs both the manager's current overlay as an InStreamVideoAdViewGroup and a
            // current ad; otherwise the answer is null.
            val overlay = adsManager?.currentAdControllerView as? InStreamVideoAdViewGroup ?: return null
            return adsManager?.currentAd?.let { overlay.getSkipOffset(it, request) }
        }

        /** [enabled]: the overlay waits for the ad to start playing. */
        override fun start(enabled: Boolean) {
            // A second start while a manager exists does nothing, so the playback is added to the
            // container at most once until destroy clears the manager.
            if (adsManager != null) return
            listener.onAdRequestedToStart()
            val playback = InStreamVideoAdPlayback(param, context).also { this.playback = it }
            // The playback view fills the whole ad container.
            param.adContainer.addView(playback, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // The playback gets the request, and with it the extra from doRequestAd, before the
            // manager is created on its display container.
            playback.initialize(request)
            adsManager = VideoAdsManager.create(context, request, resolvedVast, playback.getAdDisplayContainer()).apply {
                // Playback errors become VIDEO_PLAYBACK_ERROR, with the error code's name as the
                // subcode.
                addAdErrorListener { error ->
                    listener.onError(GfpError.invoke(GfpErrorType.VIDEO_PLAYBACK_ERROR, error.errorCode.name, error.message))
                }
                addAdEventListener { event -> onEvent(event.type) }
                // The load timeout, click handler and overlay factory come from the app's options;
                // the overlay factory is given the ad count view setting.
                initialize(
                    VideoAdsRenderingOptions.Builder()
                        .loadVideoTimeout(param.videoAdOptions.videoLoadTimeout.toLong())
                        .clickHandler(getClickHandler())
                        .adOverlayViewFactory(InStreamVideoAdViewGroup.Factory(param.videoAdOptions.adCountView))
                        .build()
                )
                // The ad's media goes on the app's player only now that the ad is to play.
                playback.setLoadedMedia()
                // With enabled false the overlay shows at once; with true it waits for the STARTED
                // event in onEvent.
                if (!enabled) playback.showOverlayView()
                // Inside this apply block the receiver is the VideoAdsManager, so this start is
                // the manager's and not the controller's.
                start()
            }
        }

        // STARTED also shows the overlay and starts the view observer on the playback; SKIPPED and
        // COMPLETED hide the overlay before reporting. Any other event type is ignored.
        private fun onEvent(type: VideoAdEventType) {
            when (type) {
                VideoAdEventType.STARTED -> {
                    playback?.let {
                        it.showOverlayView()
                        startViewObserver(it)
                    }
                    listener.onAdStarted()
                }
                VideoAdEventType.RESUMED -> listener.onAdResumed()
                VideoAdEventType.PAUSED -> listener.onAdPaused()
                VideoAdEventType.AD_CLICKED -> listener.onAdClicked()
                VideoAdEventType.SKIPPED -> {
                    playback?.hideOverlayView()
                    listener.onAdSkipped()
                }
                VideoAdEventType.COMPLETED -> {
                    playback?.hideOverlayView()
                    listener.onAdCompleted()
                }
                else -> Unit
            }
        }

        // Before start and after destroy the manager is null, so pause, resume and both skips do
        // nothing then.
        override fun pause() {
            adsManager?.pause()
        }

        override fun resume() {
            adsManager?.resume()
        }

        override fun showOverlayUi() {
            playback?.showOverlayView()
        }

        override fun hideOverlayUi() {
            playback?.hideOverlayView()
        }

        /** Only once the overlay shows its skip button; [forceSkip] skips at any time. */
        override fun skip() {
            // When the skip status is missing or shows no button, the ad keeps playing.
            if ((adsManager?.currentAdControllerView as? InStreamVideoAdViewGroup)?.skipStatus?.showButton == true) adsManager?.skip()
        }

        override fun forceSkip() {
            adsManager?.skip()
        }

        override fun clickVideoAd() {
            adsManager?.currentAdControllerView?.dispatchEvent(PlayerEvent.Click)
        }

        // The manager is released first, then the playback is destroyed and removed from whatever
        // parent holds it; with both fields cleared, a later start builds everything anew.
        override fun destroy() {
            adsManager?.destroy()
            adsManager = null
            playback?.let {
                it.destroy()
                (it.parent as? ViewGroup)?.removeView(it)
            }
            playback = null
        }
    }
}
