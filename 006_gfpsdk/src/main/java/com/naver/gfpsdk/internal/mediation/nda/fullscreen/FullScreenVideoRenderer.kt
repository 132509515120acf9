/*
 * An initially empty drawable wrapper whose inner drawable is swapped later.
 */
package com.naver.gfpsdk.internal.mediation.nda.fullscreen

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.DrawableWrapper
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.annotation.VisibleForTesting
import androidx.core.content.res.ResourcesCompat
import com.iab.omid.library.navercorp.adsession.FriendlyObstructionPurpose
import com.naver.ads.NasLogger
import com.naver.ads.util.ClickHandler
import com.naver.ads.util.Validate
import com.naver.ads.video.AudioFocusManager
import com.naver.ads.video.VideoAdError
import com.naver.ads.video.VideoAdErrorListener
import com.naver.ads.video.VideoAdEvent
import com.naver.ads.video.VideoAdEventType
import com.naver.ads.video.VideoAdsManager
import com.naver.ads.video.VideoAdsRenderingOptions
import com.naver.ads.video.VideoAdsRequest
import com.naver.ads.video.VideoProgressUpdate
import com.naver.ads.video.player.CompanionAdSlot
import com.naver.ads.video.player.OutStreamVideoAdPlayback
import com.naver.ads.video.vast.ResolvedVast
import com.naver.ads.video.vast.SelectedAd
import com.naver.ads.visibility.ViewObserver
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.GfpSdk
import com.naver.gfpsdk.internal.LoadState as RewardStatus
import com.naver.gfpsdk.internal.mediation.nativead.RewardStatusListener
import com.naver.gfpsdk.internal.VideoTrackingEvent
import com.naver.gfpsdk.internal.VideoAdCommonParam
import com.naver.gfpsdk.internal.OmidVisibilityTracker
import com.naver.gfpsdk.internal.mediation.nativead.NdaThemeUtils
import com.naver.gfpsdk.internal.mediation.nativead.AutoPlayVideoView
import com.naver.gfpsdk.internal.mediation.nativead.ResolvedAd2
import com.naver.gfpsdk.internal.mediation.nativead.RewardVideoAdViewGroup
import com.naver.gfpsdk.internal.mediation.nativead.RewardVideoCompanionAdView
import com.naver.gfpsdk.internal.mediation.nativead.MediaRenderer
import com.naver.gfpsdk.internal.mediation.nativead.MediaRenderingOptions
import com.naver.gfpsdk.internal.mediation.nativead.NativeAdRenderer.NativeAdCallback
import com.naver.gfpsdk.internal.mediation.nativead.NdaEvent
import com.naver.gfpsdk.internal.mediation.nda.fullscreen.FullScreenAd.AdViewGroupFactory
import com.naver.gfpsdk.internal.mediation.nda.fullscreen.FullScreenAd.CompanionAdViewGroupFactory
import com.naver.gfpsdk.internal.mediation.nda.fullscreen.FullScreenAd.FullScreenAdOption
import com.naver.gfpsdk.internal.mediation.nda.fullscreen.FullScreenAd.FullScreenType
import com.naver.gfpsdk.internal.mediation.nda.fullscreen.FullScreenAd.FullScreenType.REWARD_VIDEO
import com.naver.gfpsdk.internal.mediation.nda.fullscreen.SuspendFlags
import com.naver.gfpsdk.internal.omid.OmidUtils
import com.naver.gfpsdk.mediation.nda.R
import java.util.concurrent.atomic.AtomicInteger

/**
 * The default option turns its reward flag on only for REWARD_VIDEO. Construction throws through
 * Validate when the resolved ad has no "main_video" VAST or request, or no linear SelectedAd.
 */
internal class FullScreenVideoRenderer @JvmOverloads constructor(
        resolvedAd: ResolvedAd2,
        private val fullScreenType: FullScreenType,
        private val fullScreenAdOption: FullScreenAdOption =
                FullScreenAdOption(
                        fullScreenType == REWARD_VIDEO,
                        VideoAdCommonParam.getDefault(),
                        interstitialInfo = null
                )
) : MediaRenderer(resolvedAd, MediaRenderer.ResolvedObservationCondition.DisabledCondition),
        RewardStatusListener {

    companion object {
        const val TAG = "FullScreenVideoRenderer"
    }

    @VisibleForTesting
    internal var videoAdsManager: VideoAdsManager? = null
    @VisibleForTesting
    internal var videoPlayback: OutStreamVideoAdPlayback? = null
    @VisibleForTesting
    internal var fullScreenContainer: AutoPlayVideoView? = null
    @VisibleForTesting
    internal var endCardContainer: RelativeLayout? = null
    /**
     * Taken from the "main_video" asset. A null value makes checkNotNull throw, so construction
     * fails instead of leaving a null field.
     */
    @VisibleForTesting
    internal val resolvedVast: ResolvedVast = Validate.checkNotNull(
            resolvedAd.getVideoAsset("main_video")?.resolvedVast,
            "resolved vast is null"
    )

    @VisibleForTesting
    internal val videoAdsRequest: VideoAdsRequest =
            Validate.checkNotNull(
                    resolvedAd.getVideoAdsRequest("main_video"),
                    "video ads request is null"
            )

    @VisibleForTesting
    internal var loadingIcon: ImageView? = null
    @VisibleForTesting
    internal var elapsedTimeMillis: Long = 0
    @VisibleForTesting
    internal val coverDrawable: DrawableWrapper = CoverDrawable()
    @VisibleForTesting
    internal var loadingAnimation: Animation? = null
    /**
     * Two seconds longer than the request's VAST load timeout. It sets both the duration and the
     * sweep of the loading spinner.
     */
    @VisibleForTesting
    internal val vastLoadTimeout: Long by lazy { videoAdsRequest.vastLoadTimeout + 2000L }
    @VisibleForTesting
    internal var loadingEnabled: Boolean = false
    @VisibleForTesting
    internal var viewObserver2: ViewObserver? = null
    @VisibleForTesting
    internal var isAdCompleted = false
    @VisibleForTesting
    internal var isPaused: Boolean = false
    @VisibleForTesting
    internal var resumePositionMillis: Long = 0
    @VisibleForTesting
    internal var companionAdSlot: CompanionAdSlot? = null
    /**
     * The first linear ad among the resolved ads. An empty list fails checkCollectionNotEmpty, and
     * a list with no linear SelectedAd fails checkNotNull.
     */
    private var selectedAd: SelectedAd? =
            Validate.checkNotNull(
                    resolvedVast.resolvedAds
                            .also { Validate.checkCollectionNotEmpty(it, "resolvedAds") }
                            .filterIsInstance<SelectedAd>()
                            .firstOrNull { it.isLinear },
                    "selectedAd was null"
            )

    private var omidTracker: OmidVisibilityTracker? = null
    /**
     * Holds the index of the current reward LoadState, starting at IDLE. completeRewardIfEligible
     * acts only while the index is below WAIT.
     */
    @VisibleForTesting
    internal val rewardStatusCode: AtomicInteger = AtomicInteger(RewardStatus.IDLE.index)

    /**
     * Read from the request extra "exist_reward_callback" in createVideoAdsManager. Without it,
     * only SUCCESS statuses reach the reward views.
     */
    @VisibleForTesting
    internal var rewardCallbackAvailable: Boolean = false
    @VisibleForTesting
    internal var renderContext: Context? = null

    /**
     * Does nothing until OMID has handed over a tracker. The end card is marked NOT_VISIBLE, the
     * caller's views are registered by their iteration index, and tracking starts only after all
     * of them are added.
     */
    private fun registerFriendlyObstructions(friendlyObstructionViews: Set<View>? = null) {
        val omidTracker = omidTracker ?: return
        endCardContainer?.let {
            omidTracker.addFriendlyObstruction(it, FriendlyObstructionPurpose.NOT_VISIBLE, "endCard")
        }
        friendlyObstructionViews?.forEachIndexed { index, view ->
            omidTracker.addIndexedObstruction(view, index)
        }
        omidTracker.startTracking()
    }

    fun releaseOmidTracker() {
        omidTracker?.finishTracking()
        omidTracker = null
    }

    /**
     * Wraps the player's current frame so the cover can show it. Returns null when no frame is
     * available, and setDrawable(null) then clears the cover.
     */
    private fun createFrameDrawable(videoPlayback: OutStreamVideoAdPlayback): BitmapDrawable? {
        return videoPlayback.currentFrame?.let { frame ->
            BitmapDrawable(videoPlayback.resources, frame)
        }
    }

    /**
     * Forwards the status to whichever current overlay or companion view is a reward view. Any
     * exception is logged and swallowed so a view failure cannot break playback.
     */
    private fun dispatchRewardStatus(rewardStatus: RewardStatus, hasRewardCallback: Boolean) {
        try {
            videoAdsManager?.run {
                (currentAdControllerView as? RewardVideoAdViewGroup)
                        ?.onRewardStatusChanged(rewardStatus, hasRewardCallback)
                (currentCompanionAdControllerView as? RewardVideoCompanionAdView)
                        ?.onRewardStatusChanged(rewardStatus, hasRewardCallback)
            } ?: NasLogger.w(TAG, "videoAdManager is null when onAdVerificationEvent")
        } catch (e: Throwable) {
            NasLogger.w(TAG, "onAdVerificationEvent error: ${e.message}")
        }
    }

    /**
     * Returns 0 when there is no selected ad; bindRendering applies only positive ratios.
     */
    override fun getAspectRatio(): Float {
        return selectedAd?.let { SelectedAd.getLinearAspectRatio(it) } ?: 0.0f
    }

    override fun getAudioFocusManager(): AudioFocusManager? {
        return videoPlayback?.audioFocusManager
    }

    @VisibleForTesting
    internal fun createLoadingAnimation(): Animation {
        // Sweeps 360 degrees for each second of vastLoadTimeout, so the speed stays at one turn
        // per second. For example, a 5000 ms VAST timeout gives 7000 ms and 2520 degrees, which is
        // seven turns, repeated until cancelled.
        return RotateAnimation(
                0f,
                (360f * vastLoadTimeout / 1000),
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
        ).apply {
            duration = vastLoadTimeout
            repeatCount = Animation.INFINITE
            repeatMode = Animation.RESTART
        }
    }

    /**
     * The slot accepts only end cards, and a click on it counts as an ad click. AD_PROGRESS treats
     * a filled slot as the ad having ended.
     */
    @VisibleForTesting
    internal fun createEndCardSlot(endCardContainer: ViewGroup): CompanionAdSlot {
        return CompanionAdSlot.create(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                endCardContainer,
                CompanionAdSlot.RenderingType.ALLOW_ONLY_END_CARD
        ).apply {
            addClickListener {
                onAdClicked()
            }
        }
    }

    /**
     * Needs renderContext and videoPlayback from bindRendering, so it must run after both are set,
     * or checkNotNull throws.
     */
    @VisibleForTesting
    internal fun createVideoAdsManager(
            clickHandler: ClickHandler
    ): VideoAdsManager {
        // With no end-card container there is no companion slot, and the display container is
        // requested with null.
        endCardContainer?.let {
            companionAdSlot = createEndCardSlot(it)
        }
        val ctx = Validate.checkNotNull(renderContext, "renderContext was null")
        val renderingOptions =
                VideoAdsRenderingOptions.Builder()
                        .adOverlayViewFactory(AdViewGroupFactory(fullScreenType, fullScreenAdOption))
                        .companionAdViewFactory(CompanionAdViewGroupFactory(fullScreenType))
                        .clickHandler(clickHandler)
        // A missing extra or a false flag means no reward callback.
        rewardCallbackAvailable = videoAdsRequest.extra?.getBoolean("exist_reward_callback") ?: false
        // Overrides the video load timeout only when the extra supplies one.
        videoAdsRequest.extra?.getLong("video_load_timeout")?.let {
            renderingOptions.loadVideoTimeout(it)
        }
        val result = VideoAdsManager.create(
                ctx,
                videoAdsRequest,
                resolvedVast,
                Validate.checkNotNull(
                        videoPlayback?.getAdDisplayContainer(
                                companionAdSlot
                        ),
                        "video playback is null"
                )
        )

        // Errors and events are routed into this renderer before initialize is called.
        result.addAdErrorListener(VideoAdErrorHandler())
        result.addAdEventListener(VideoAdEventHandler())
        result.initialize(renderingOptions.build())

        return result
    }

    @VisibleForTesting
    internal fun setLoadingState(isLoading: Boolean) {
        // Stays off until bindRendering succeeds, so a failed render never shows or animates the
        // spinner.
        if (!loadingEnabled) {
            return
        }
        if (isLoading) {
            loadingIcon?.run {
                visibility = View.VISIBLE
                // The animation is built once and then reused after each cancel and reset.
                val animation = loadingAnimation ?: createLoadingAnimation().also {
                    loadingAnimation = it
                }
                startAnimation(animation)
            }
        } else {
            loadingIcon?.run {
                clearAnimation()
                visibility = View.GONE
            }
            // Cancel and reset return the shared animation to its start for the next show.
            loadingAnimation?.cancel()
            loadingAnimation?.reset()
        }
    }

    /**
     * Settles the reward (forced when isOnComplete is true) and then marks the ad complete. The
     * end card becomes accessible again.
     */
    @VisibleForTesting
    internal fun handleAdEnded(isOnComplete: Boolean) {
        completeRewardIfEligible(isOnComplete)
        isAdCompleted = true
        endCardContainer?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        // When the global suspend flag is set, the player is suspended through the manager,
        // keeping its last frame as configured in bindRendering, and is then hidden.
        if (SuspendFlags.get().get()) {
            videoAdsManager?.let { adsManager ->
                videoPlayback?.suspend(adsManager)
            }
            videoPlayback?.visibility = View.GONE
        }
    }

    /**
     * Stops OMID and reports the close with the elapsed playback time as a string, for example
     * "15000".
     */
    internal fun notifyAdClosed() {
        releaseOmidTracker()
        val extra = mapOf("elapsed_time" to elapsedTimeMillis.toString())
        callback?.onAdEvent(createAdEvent(NdaEvent.EventType.FULL_SCREEN_AD_CLOSED, extra))
    }

    /**
     * Maps every player error to a rendering error whose type matches the full-screen type.
     */
    @VisibleForTesting
    internal inner class VideoAdErrorHandler : VideoAdErrorListener {
        override fun onAdError(error: VideoAdError) {
            val type =
                    if (fullScreenType == REWARD_VIDEO) GfpErrorType.REWARDED_RENDERING_ERROR
                    else GfpErrorType.INTERSTITIAL_RENDERING_ERROR
            this@FullScreenVideoRenderer.onAdError(GfpError(type, "GFP_INTERNAL_ERROR", error.message))
        }
    }

    @VisibleForTesting
    internal inner class VideoAdEventHandler : VideoAdEvent.VideoAdEventListener {
        override fun onVideoAdEvent(event: VideoAdEvent) {
            when (event.type) {
                // Progress is ignored when no manager or progress exists, or when the current time
                // is not positive.
                VideoAdEventType.AD_PROGRESS -> {
                    val manager = videoAdsManager
                    val adProgress = manager?.adProgress
                    if (manager != null && adProgress != null) {
                        if (0 < adProgress.currentTimeMillis) {
                            // The first progress that moves past the last recorded time proves
                            // playback is running, so the spinner is hidden. If the ad had already
                            // completed and was paused, that progress skips the ad.
                            if (elapsedTimeMillis < adProgress.currentTimeMillis) {
                                loadingIcon?.let {
                                     if (it.visibility == View.VISIBLE) {
                                         setLoadingState(false)
                                         if (isPaused && isAdCompleted) {
                                             videoAdsManager?.skip()
                                         }
                                     }
                                }
                            }
                            elapsedTimeMillis = adProgress.currentTimeMillis
                            // This stores the duration, not the current time; bindRendering passes
                            // it back into the player when resuming after a pause.
                            resumePositionMillis = adProgress.durationTimeMillis
                            val slot = companionAdSlot
                            // A filled end-card slot before completion ends the ad without forcing
                            // the reward. Otherwise each progress tick checks the reward
                            // thresholds again.
                            if (!isAdCompleted && slot != null && slot.isFilled) {
                                handleAdEnded(false)
                            } else {
                                completeRewardIfEligible(false)
                            }
                        }
                    }
                }
                VideoAdEventType.AD_CLICKED -> {
                    omidTracker?.onVideoEvent(VideoTrackingEvent.CLICK, null)
                    onAdClicked()
                }
                VideoAdEventType.AD_CLOSE_REQUESTED -> {
                    notifyAdClosed()
                }
                VideoAdEventType.STARTED -> {
                    // Duration is passed in seconds, e.g. 15500 ms gives 15.5. Volume is 0
                    // when muted, else 1.
                    val duration = videoPlayback?.adProgress?.durationTimeMillis ?: 0L
                    val isMuted = videoPlayback?.isMuted ?: false
                    omidTracker?.startVideo(duration / 1000f, if (isMuted) 0.0f else 1.0f)
                }
                VideoAdEventType.FIRST_QUARTILE -> {
                    omidTracker?.onVideoEvent(VideoTrackingEvent.VD_1Q, null)
                }
                VideoAdEventType.MID_POINT -> {
                    omidTracker?.onVideoEvent(VideoTrackingEvent.VD_MID, null)
                }
                VideoAdEventType.THIRD_QUARTILE -> {
                    omidTracker?.onVideoEvent(VideoTrackingEvent.VD_3Q, null)
                }
                VideoAdEventType.COMPLETED -> {
                    omidTracker?.onVideoEvent(VideoTrackingEvent.VD_COMPLETE, null)
                    // Keeps the last frame as the cover behind the end card.
                    coverDrawable.setDrawable(videoPlayback?.let { createFrameDrawable(it) })
                    if (fullScreenType == REWARD_VIDEO) {
                        // A finished rewarded video always grants the reward, even below the
                        // thresholds; interstitials only record completion.
                        handleAdEnded(true)
                    } else {
                        isAdCompleted = true
                    }
                }
                VideoAdEventType.MUTED -> {
                    omidTracker?.onVideoEvent(VideoTrackingEvent.VD_VOLUME_CHANGE, 0.0f)
                }
                VideoAdEventType.UNMUTED -> {
                    omidTracker?.onVideoEvent(VideoTrackingEvent.VD_VOLUME_CHANGE, 1.0f)
                }
                VideoAdEventType.PAUSED -> {
                    omidTracker?.onVideoEvent(VideoTrackingEvent.VD_PAUSE, null)
                    // Snapshots the paused frame so the cover matches the video while it is
                    // stopped.
                    coverDrawable.setDrawable(videoPlayback?.let { createFrameDrawable(it) })
                }
                VideoAdEventType.RESUMED -> {
                    omidTracker?.onVideoEvent(VideoTrackingEvent.VD_RESUME, null)
                }
                else -> {
                    // nothing to do
                }
            }
        }
    }

    /**
     * Acts only for rewarded videos whose status is still below WAIT, so setting WAIT blocks any
     * further completion. Without force, either the "reward_grant" time or the full duration must
     * be reached. For example, with reward_grant 5000, an elapsed time of 4800 returns early and
     * 5200 grants the reward.
     */
    @VisibleForTesting
    internal fun completeRewardIfEligible(isForceToComplete: Boolean = false) {
        if (fullScreenType == REWARD_VIDEO && rewardStatusCode.get() < RewardStatus.WAIT.index) {
            if (isForceToComplete.not()) {
                if (!isRewardThresholdMet(videoAdsRequest.extra?.getLong("reward_grant"))) {
                    if (!isRewardThresholdMet(videoAdsManager?.adProgress?.durationTimeMillis)) {
                        return
                    }
                }
            }
            // With a reward callback, the status waits for server verification; otherwise it
            // succeeds at once. The complete event is sent in both cases.
            val status = if (rewardCallbackAvailable) RewardStatus.WAIT else RewardStatus.SUCCESS
            rewardStatusCode.set(status.index)
            onRewardStatusChanged(status, rewardCallbackAvailable)
            callback?.onAdEvent(createAdEvent(NdaEvent.EventType.FULL_SCREEN_AD_COMPLETE))
        }
    }

    /**
     * True only when the value lies between 1 and the elapsed time inclusive. A null, zero or
     * negative value never counts, so a missing "reward_grant" falls back to the duration check.
     */
    @VisibleForTesting
    internal fun isRewardThresholdMet(rewardedTimeMills: Long?): Boolean {
        return rewardedTimeMills?.let {
            it in 1..elapsedTimeMillis
        } ?: false
    }

    /**
     * Detaches and drops all views, observers and animations. The player is destroyed before the
     * manager. Afterwards bindRendering has to rebuild everything.
     */
    internal fun releaseResources() {
        loadingIcon = null
        endCardContainer?.removeAllViews()
        endCardContainer = null
        fullScreenContainer?.removeAllViews()
        fullScreenContainer = null
        viewObserver2?.disconnect()
        viewObserver2 = null
        loadingAnimation?.cancel()
        loadingAnimation = null
        coverDrawable.setDrawable(null)
        videoPlayback?.destroy()
        videoAdsManager?.destroy()
        videoAdsManager = null
        companionAdSlot = null
        videoPlayback = null
        renderContext = null
        releaseViewObserver()
        releaseOmidTracker()
    }

    /**
     * Can be called again for the same renderer. Leftovers from an earlier bind are cleared first,
     * and failures during that cleanup are ignored.
     */
    override fun bindRendering(
            context: Context,
            renderingOptions: MediaRenderingOptions,
            callback: NativeAdCallback
    ) {
        super.bindRendering(context, renderingOptions, callback)
        renderContext = context
        // Clears every child of each old view's parent, not only the old view itself.
        try {
            releaseOmidTracker()
            (fullScreenContainer?.parent as? ViewGroup)?.removeAllViews()
            (endCardContainer?.parent as? ViewGroup)?.removeAllViews()
            (loadingIcon?.parent as? ViewGroup)?.removeAllViews()
            videoAdsManager?.destroy()
        } catch (e: Throwable) {
            // ignore
        }

        // Any exception while building the views or starting the manager is turned into a no-fill
        // error instead of being thrown.
        runCatching {
            fullScreenContainer = AutoPlayVideoView(context).apply {
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                videoPlayback = playback.apply {
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }
            }
            endCardContainer = RelativeLayout(context)
            loadingIcon = ImageView(context).apply {
                // The icon sits centered at a fixed size from dimension resources.
                val size = context.resources.getDimensionPixelSize(R.dimen.gfp__ad__fullscreen_video_loading_icon_size)
                val layoutParams = FrameLayout.LayoutParams(size, size).apply { gravity = Gravity.CENTER }
                this.layoutParams = layoutParams
                setImageDrawable(
                        ResourcesCompat.getDrawable(
                                resources,
                                R.drawable.gfp__ad__fullscreen_video_icon_loading,
                                null
                        )
                )
            }

            getAspectRatio().takeIf { it > 0 }?.let { aspectRatio ->
                videoPlayback?.setAspectRatio(aspectRatio)
            }

            NdaThemeUtils.applyVideoCacheSettings()

            // A paused earlier bind resumes from the recorded progress. It also skips the
            // impression observer, so the impression is not reported twice.
            if (isPaused) {
                videoPlayback?.initialize(
                        videoAdsRequest,
                        VideoProgressUpdate(
                                elapsedTimeMillis,
                                -1,
                                resumePositionMillis
                        ),
                        GfpSdk.getSdkProperties().bufferDurationsMs,
                        OutStreamVideoAdPlayback.CoverOption.Visible(
                                coverDrawable
                        )
                )
            } else {
                videoPlayback?.initialize(
                        videoAdsRequest,
                        null,
                        GfpSdk.getSdkProperties().bufferDurationsMs,
                        OutStreamVideoAdPlayback.CoverOption.Visible(
                                coverDrawable
                        )
                )
                // Its callback reports the full-screen impression and records the OMID impression.
                // Observation begins only once the views are attached.
                viewObserver2 = videoPlayback?.let { container ->
                    ViewObserver.addImpressionObserver(container, 50, 1000L) { _, _ ->
                        NasLogger.i(TAG, "viewable impression")
                        callback.onAdEvent(createAdEvent(NdaEvent.EventType.FULL_SCREEN_AD_IMPRESSION))
                        omidTracker?.recordImpression()
                    }
                }
            }

            // Makes suspend keep the last frame, which handleAdEnded relies on when it hides the
            // player.
            videoPlayback?.setSaveLastFrameOnSuspend(true)
            videoAdsManager = createVideoAdsManager(
                    clickHandler = renderingOptions.clickHandler
            )
            // Child order sets stacking: video at the bottom, then the end card, with the spinner
            // on top.
            renderingOptions.mediaView.run {
                removeAllViews()
                addView(fullScreenContainer)
                addView(endCardContainer)
                addView(loadingIcon)
            }
            viewObserver2?.observe()
            fullScreenContainer?.let {
                // The session is kept only if the player still exists when OMID answers, because a
                // release in between would leave a tracker with no views.
                OmidUtils.startTracking(it, selectedAd, videoAdsManager) { omidAdSession ->
                    if (videoPlayback == null) {
                        NasLogger.w(
                                TAG,
                                "videoPlayback is null, skipping OMID tracker setup"
                        )
                        return@startTracking
                    }
                    omidTracker = omidAdSession
                    registerFriendlyObstructions(renderingOptions.friendlyObstructionViews)
                }
            }
            // The manager starts only after the views are attached and tracking is requested.
            videoAdsManager?.start()
        }.onFailure { e ->
            releaseOmidTracker()
            // On failure, the half-built OMID tracker is released before the error is reported.
            onAdError(GfpError(
                    GfpErrorType.LOAD_NO_FILL_ERROR,
                    "GFP_INTERNAL_ERROR",
                    "Fail to render. (${e.message})}"
            ))
        }.onSuccess {
            // Enables the spinner, which stays until the first advancing progress. The start event
            // is sent only on a fresh bind, not on a resume.
            loadingEnabled = true
            setLoadingState(true)
            if (!isPaused) {
                callback.onAdEvent(createAdEvent(NdaEvent.EventType.FULL_SCREEN_AD_START))
            }
        }
        // Runs whether rendering succeeded or failed.
        enableAudioFocus()
    }

    /**
     * Before completion, this stops impression observation, freezes the current frame as the cover
     * and pauses playback. isPaused is set in every case and makes the next bind resume instead of
     * starting over.
     */
    internal fun pauseAd() {
        if (!isAdCompleted) {
            viewObserver2?.unobserve()
            coverDrawable.setDrawable(videoPlayback?.let { createFrameDrawable(it) })
            videoAdsManager?.pause()
        }
        isPaused = true
    }

    /**
     * Does nothing after completion and leaves isPaused set.
     */
    internal fun resumeAd() {
        if (!isAdCompleted) {
            videoAdsManager?.resume()
            viewObserver2?.observe()
        }
    }

    /**
     * Passes configuration changes to the player and the end card so both can re-lay out.
     */
    internal fun applyConfiguration(newConfig: Configuration) {
        videoPlayback?.dispatchConfigurationChanged(newConfig)
        endCardContainer?.dispatchConfigurationChanged(newConfig)
    }

    /**
     * Server verification settles the reward and overwrites any earlier status.
     */
    fun onSuccessServerRewardVerification() {
        rewardStatusCode.set(RewardStatus.SUCCESS.index)
        onRewardStatusChanged(RewardStatus.SUCCESS, rewardCallbackAvailable)
    }

    fun onFailedServerRewardVerification(error: GfpError) {
        rewardStatusCode.set(RewardStatus.FAIL.index)
        onRewardStatusChanged(RewardStatus.FAIL, rewardCallbackAvailable)
    }

    fun onReceiveErrorServerRewardVerification() {
    }

    /**
     * Ignored for interstitials. Without a reward callback, only SUCCESS is forwarded and other
     * statuses are logged and dropped.
     */
    override fun onRewardStatusChanged(rewardStatus: RewardStatus, hasRewardCallback: Boolean) {
        if (fullScreenType != REWARD_VIDEO) {
            return
        }

        if (!rewardCallbackAvailable && rewardStatus != RewardStatus.SUCCESS) {
            NasLogger.w(TAG, "onAdVerificationEvent($rewardStatus), but callback not exist")
            return
        }

        // Posted to the main looper because the status updates views, which must be changed on the
        // UI thread.
        Handler(Looper.getMainLooper()).post {
            dispatchRewardStatus(rewardStatus, hasRewardCallback)
        }
    }
}
