/*
 * Shows a VAST linear video as the media of a native ad and controls its playback under auto-play
 * rules. bindRendering builds an AutoPlayVideoView and starts its OutStreamVideoAdPlayback from
 * saved state. It then creates a VideoAdsManager whose events go to onAdEvent. onAdEvent updates
 * that state and forwards events to the player callbacks, the QoE tracker and the OMID session.
 * The saved fields (adProgress, muted, playWhenReady, saveLastFrame, posterDrawable) carry
 * playback across re-binds, pauses and suspend/restore cycles. The exposed controller acts only
 * when the auto-play behavior is Never, and release tears down the player, manager and trackers.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.IntRange
import androidx.annotation.VisibleForTesting
import com.naver.ads.NasLogger
import com.naver.ads.inspector.deviceevent.NetworkType
import com.naver.ads.network.NetworkTypeChangeDetector
import com.naver.ads.util.Validate
import com.naver.ads.video.AudioFocusManager
import com.naver.ads.video.VideoAdError
import com.naver.ads.video.VideoAdEvent
import com.naver.ads.video.VideoAdEventType
import com.naver.ads.video.VideoAdsManager
import com.naver.ads.video.VideoAdsRenderingOptions
import com.naver.ads.video.VideoProgressUpdate
import com.naver.ads.video.player.OutStreamVideoAdPlayback
import com.naver.ads.video.player.PlayerEvent
import com.naver.ads.video.vast.ResolvedLinear
import com.naver.ads.video.vast.SelectedAd
import com.naver.gfpsdk.EventTrackingStatType
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.GfpMediaType
import com.naver.gfpsdk.GfpSdk
import com.naver.gfpsdk.internal.AutoPlayConfig
import com.naver.gfpsdk.internal.NativeComponent
import com.naver.gfpsdk.internal.NativeVideoOptions as NativeAdOptionsHolder
import com.naver.gfpsdk.internal.NativeVideoOptions.AutoPlayBehavior
import com.naver.gfpsdk.internal.NativeVideoOptions.AutoPlayBehavior.LeftApplicationAware as AutoPlayBySdk
import com.naver.gfpsdk.internal.NativeVideoOptions.BackgroundBehavior as PlaybackStrategy
import com.naver.gfpsdk.internal.OmidVisibilityTracker as OmidAdSession
import com.naver.gfpsdk.internal.VideoAdPlayer as VideoController
import com.naver.gfpsdk.internal.VideoTrackingEvent
import com.naver.gfpsdk.internal.mediation.nativead.NativeAdRenderer.NativeAdCallback
import com.naver.gfpsdk.internal.mediation.nda.fullscreen.CoverDrawable
import com.naver.gfpsdk.internal.omid.OmidUtils
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Construction throws through Validate unless the ad's media kind is VIDEO, it has a "main_video"
 * request and asset, and its VAST holds at least one linear SelectedAd.
 */
internal class NativeVideoController(
    resolvedAd: ResolvedAd2,
    private val videoOptions: NativeAdOptionsHolder,
    private val autoPlayConfig: AutoPlayConfig,
    @IntRange(from = 1) defaultPercentageThreshold: Int = 50
) : MediaRenderer(
    resolvedAd = resolvedAd,
    autoPlayBehaviorProvider = videoOptions.autoPlayBehaviorProvider,
    autoPlayConfig = autoPlayConfig,
    defaultPercentageThreshold = defaultPercentageThreshold
), ClickTrackingMediaRenderer {

    /**
     * checkNotNull makes construction fail when the ad has no "main_video" request.
     */
    private val videoAdsRequest = Validate.checkNotNull(resolvedAd.getVideoAdsRequest("main_video"))

    private val resolvedVideo = Validate.checkNotNull(resolvedAd.getVideoAsset("main_video"))

    /**
     * Optional; it seeds the poster and is the fallback drawable when last-frame thumbnails are
     * off.
     */
    private val thumbnailImage = resolvedAd.getImageAsset("main_video_thumbnail_image")

    /**
     * Optional; returned as the background drawable, or null when absent.
     */
    private val blurThumbnailImage = resolvedAd.getImageAsset("main_blur_video_thumbnail_image")

    private val viewGroupFactory = videoOptions.adOverlayViewFactory ?: OutStreamControlView.ControlViewFactory()

    /**
     * Compares exact classes, so a subclass of ClickableVideoControlViewFactory yields false; the
     * result is passed to every AutoPlayVideoView built in bindRendering.
     */
    private val usesDefaultFactory = viewGroupFactory::class.java ==
            ClickableVideoControlView.ClickableVideoControlViewFactory::class.java

    /**
     * Read from the provider on every access, so a behavior change is seen by the next caller
     * without re-binding.
     */
    private val autoPlayBehavior: AutoPlayBehavior
        get() = videoOptions.autoPlayBehaviorProvider.getBehavior()

    /**
     * Int.MAX_VALUE means no limit, because the millisecond position in AD_PROGRESS can never
     * exceed it; otherwise it holds autoPlayConfig.timeoutMillis().
     */
    private var percentageThreshold = Int.MAX_VALUE
        private set

    /**
     * Becomes true once the time limit has paused playback or the user clicked resume; after that
     * updateAutoPlayThreshold always leaves the limit at Int.MAX_VALUE.
     */
    private val suspendedFlag = AtomicBoolean(false)

    /**
     * Set by the controller's stop; the next play or pause consumes it with compareAndSet and
     * restores the playback instead of resuming or pausing.
     */
    private val restoreFlag = AtomicBoolean(false)

    private var playWhenReady = videoAdsRequest.adWillAutoPlay

    /**
     * Saved position passed to playback.initialize, so a re-bind continues from here; reset to
     * NOT_READY on COMPLETED so the next bind starts over.
     */
    private var adProgress = VideoProgressUpdate.NOT_READY

    private var muted = GfpSdk.getSdkProperties().muteAudio

    /**
     * Whether the playback had ended when state was last saved; handed to playback.initialize on
     * the next bind.
     */
    private var saveLastFrame = false

    /**
     * One cover instance whose inner drawable is swapped on pause, suspend and completion; the
     * same object is passed to every playback.initialize.
     */
    private val posterDrawable = CoverDrawable().apply { drawable = thumbnailImage?.image?.drawable }

    /**
     * Runs after the fields above and before linearAd, since initializers run in textual order; it
     * needs only autoPlayBehavior and suspendedFlag.
     */
    init {
        val mediaType = resolvedAd.mediaType
        Validate.checkState(mediaType == NativeComponent.MediaKind.VIDEO, "Invalid media type. $mediaType")
        updateAutoPlayThreshold()
        // Overrides the request's adWillAutoPlay; for OnlyWifi this depends on the network at
        // construction time.
        playWhenReady = shouldAutoPlay(autoPlayBehavior)
    }

    /**
     * Starts as the first linear SelectedAd; throws if the list is empty or none is linear, and is
     * replaced by the ad delivered with LOADED.
     */
    private var linearAd: SelectedAd = resolvedVideo.resolvedVast.resolvedAds.let { resolvedAds ->
        Validate.checkCollectionNotEmpty(resolvedAds, "resolvedAds")
        Validate.checkNotNull(resolvedAds.filterIsInstance<SelectedAd>().firstOrNull { it.isLinear })
    }

    private var renderedView: AutoPlayVideoView? = null

    private var videoPlayback: OutStreamVideoAdPlayback? = null

    private var adsManager: VideoAdsManager? = null

    @VisibleForTesting
    var qoeTracker: QoeEventTracker? = null

    private var omidSession: OmidAdSession? = null

    private var callbacks: VideoController.VideoAdPlayerCallbacks? = null

    /**
     * Returned by getRenderingInfo; getters read the live playback with fallbacks, and play,
     * pause, seekTo, stop and sendPlayerEvent pass through the functionName gate.
     */
    private val controller: VideoController = object : VideoController {

        // Before bind or after release there is no playback, so the saved mute state is reported.
        override fun isMuted(): Boolean =
            videoPlayback?.isMuted ?: muted

        override fun isPlaying(): Boolean =
            videoPlayback?.isPlaying ?: false

        override fun getProgress(): VideoProgressUpdate =
            videoPlayback?.adProgress ?: VideoProgressUpdate.NOT_READY

        override fun getCurrentPosition(): Long =
            videoPlayback?.adProgress?.currentTimeMillis ?: 0L

        // Stays null when either the manager or the playback is missing.
        override fun getCurrentFrame(): Bitmap? {
                var frame: Bitmap? = null
                withPlayback { _, videoAdPlayback ->
                    frame = videoAdPlayback.currentFrame
                }

                return frame
        }

        // Prefers the player's duration when it is positive, else the first ResolvedLinear's
        // duration, else 0; a player still reporting 0 with a 15000 ms creative gives 15000.
        val duration: Long
            get() {
                val videoDuration = videoPlayback?.adProgress?.durationTimeMillis
                val linearDuration = linearAd.creatives
                    .filterIsInstance<ResolvedLinear>()
                    .firstOrNull()
                    ?.duration
                    ?: 0L

                return if (videoDuration != null && videoDuration > 0L) videoDuration else linearDuration
            }

        // Cases are tried in order: a restore pending from stop wins and restores with !isActive;
        // an ended video rewinds to 0 and resumes; otherwise it resumes only when !isActive, and
        // nothing happens if no case matches.
        override fun play() {
            functionName("play") {
                withPlayback { adsManager, videoAdPlayback ->
                    when {
                        restoreFlag.compareAndSet(true, false) -> {
                            videoAdPlayback.restore(adsManager, !isActive)
                        }

                        videoAdPlayback.isEnded -> {
                            videoAdPlayback.seekTo(0L)
                            adsManager.resume()
                        }

                        !isActive -> {
                            adsManager.resume()
                        }
                    }
                }
            }
        }

        // After stop, pause consumes the pending restore and restores without playing; otherwise
        // it records whether playback ended and pauses.
        override fun pause() {
            functionName("pause") {
                withPlayback { adsManager, videoAdPlayback ->
                    if (restoreFlag.compareAndSet(true, false)) {
                        videoAdPlayback.restore(adsManager, false)
                    } else {
                        saveLastFrame = videoAdPlayback.isEnded
                        adsManager.pause()
                    }
                }
            }
        }

        override fun seekTo(positionMillis: Long) {
            functionName("seekTo") {
                videoPlayback?.seekTo(positionMillis)
            }
        }

        // Marks a restore as pending, so the next play or pause rebuilds playback through restore.
        override fun stop() {
            functionName("stop") {
                withPlayback { adsManager, videoAdPlayback ->
                    restoreFlag.set(true)
                    saveLastFrame = videoAdPlayback.isEnded

                    videoAdPlayback.stop(adsManager)
                }
            }
        }

        // Not gated by functionName and a no-op before bind; the saved muted field is updated only
        // on later state saves.
        override fun setMuted(muted: Boolean) {
            videoPlayback?.mute(muted)
        }

        // Holds a single callbacks object; each call replaces the previous one.
        override fun addCallbacks(callbacks: VideoController.VideoAdPlayerCallbacks) {
            this@NativeVideoController.callbacks = callbacks
        }

        override fun sendPlayerEvent(event: PlayerEvent) {
            functionName("sendPlayerEvent") {
                withPlayback { adsManager, _ ->
                    adsManager.currentAdControllerView?.dispatchEvent(event)
                }
            }
        }

        // Runs action only when the behavior is Never; under any other behavior it logs a warning
        // and drops the call.
        private fun functionName(name: String, action: () -> Unit) {
            if (autoPlayBehavior != AutoPlayBehavior.Never) {
                NasLogger.w(
                    "GfpNativeVideoController",
                    "GfpNativeVideoController.$name() can only be processed when " +
                            "GfpNativeVideoOptions.autoPlayBehavior is set to AutoPlayBehavior.None",
                )

                return
            }

            action()
        }
    }

    /**
     * Resets the limit first, so it comes back only while all three conditions hold. For example,
     * Always on cellular with timeoutMillis of 10000 gives 10000, while Wi-Fi or an earlier
     * suspension gives Int.MAX_VALUE.
     */
    fun updateAutoPlayThreshold() {
        percentageThreshold = Int.MAX_VALUE

        if (
            autoPlayBehavior is AutoPlayBehavior.Always &&
            !suspendedFlag.get() &&
            NetworkTypeChangeDetector.getNetworkType() != NetworkType.NETWORK_TYPE_WIFI
        ) {
            percentageThreshold = autoPlayConfig.timeoutMillis()
        }
    }

    /**
     * Recomputes the limit, then either arms playback or saves state and pauses. When
     * playWhenReady is false, the argument true first copies the playback's own playWhenReady;
     * when it is true, the value is kept.
     */
    override fun notifyBehaviorChanged(old: AutoPlayBehavior, newBehavior: AutoPlayBehavior) {
        updateAutoPlayThreshold()

        when (shouldAutoPlay(autoPlayBehavior)) {
            true -> {
                playWhenReady = true
                // Sets the inherited pendingPlay only if it is not already set.
                pendingPlay.compareAndSet(false, true)
            }

            false -> {
                pendingPlay.set(false)
                updatePlayWhenReady(!playWhenReady)
            }
        }
    }

    /**
     * OnlyWifi checks the network at call time, so the same behavior can give different answers
     * later.
     */
    private fun shouldAutoPlay(behavior: AutoPlayBehavior): Boolean {
        return when (behavior) {
            is AutoPlayBehavior.Always -> true
            is AutoPlayBehavior.OnlyWifi -> NetworkTypeChangeDetector.getNetworkType() == NetworkType.NETWORK_TYPE_WIFI
            is AutoPlayBehavior.Never -> false
        }
    }

    /**
     * Records the OMID impression only when a session exists.
     */
    override fun onAdResumed() {
        NasLogger.d(LOG_TAG, "onAdImpression")
        omidSession?.recordImpression()
    }

    /**
     * Each bind creates a new view, playback and manager that resume from the saved state fields,
     * so the order matters. The view and playback are assigned before the manager, and listeners
     * are attached before manager.initialize.
     */
    override fun bindRendering(
        context: Context,
        renderingOptions: MediaRenderingOptions,
        callback: NativeAdCallback
    ) {
        super.bindRendering(context, renderingOptions, callback)

        val container = renderingOptions.mediaView

        val playerView = AutoPlayVideoView(context, usesDefaultFactory)
        playerView.aspectRatio = SelectedAd.getLinearAspectRatio(linearAd)

        val playback = playerView.playback
        playback.setBackgroundColor(Color.TRANSPARENT)
        playback.setSaveLastFrameOnSuspend(videoOptions.useLastFrameAsThumbnail)

        // Removes the previously rendered view so re-binding leaves a single player in the
        // container.
        renderedView?.also { container.removeView(it) }
        container.addView(playerView)

        NdaThemeUtils.applyVideoCacheSettings()

        // Auto-play is forced off while the inherited pendingPlay is set; otherwise the saved
        // playWhenReady and muted are used.
        val videoRequest = videoAdsRequest.copy(
            adWillAutoPlay = if (pendingPlay.get()) false else playWhenReady,
            adWillPlayMuted = muted,
        )

        playerView.updateAutoPlayNotice(
            percentageThreshold,
            adProgress.currentTimeMillis,
            videoRequest.adWillAutoPlay,
        )

        // Without dimming, null is passed as the overlay color.
        val overlayColor = if (renderingOptions.enableMediaOverlayDim) {
            Color.parseColor(OVERLAY_COLOR)
        } else {
            null
        }

        // Starts from the saved progress, poster and last-frame flag; buffer durations are the
        // SDK's copied with the options' back-buffer length.
        playback.initialize(
            videoRequest,
            adProgress,
            GfpSdk.getSdkProperties().bufferDurationsMs.copy(videoOptions.backBufferDurationMillis),
            OutStreamVideoAdPlayback.CoverOption.Visible(posterDrawable),
            overlayColor,
            saveLastFrame,
        )

        renderedView = playerView
        videoPlayback = playback
        playback.setAspectRatio(SelectedAd.getLinearAspectRatio(linearAd))

        // A tracker is made only when QoE info is given; first() throws when there is no
        // ResolvedLinear, and runCatching turns that into a duration of 0.
        videoOptions.qoeTrackingInfo?.let { qoe ->
            val duration = runCatching {
                linearAd.creatives.filterIsInstance<ResolvedLinear>().first().duration
            }.getOrDefault(0L)

            qoeTracker = QoeEventTracker(qoe, duration)
        }

        val manager = VideoAdsManager.create(
            context,
            videoRequest,
            resolvedVideo.resolvedVast,
            playback.getAdDisplayContainer(),
        )
        adsManager = manager

        manager.addAdErrorListener(::handleAdError)
        manager.addAdEventListener { adEvent ->
            onAdEvent(manager, playback, renderingOptions, context, adEvent)
        }

        // The load timeout comes from the request's "video_load_timeout" extra, or 8000 ms when
        // there is no extra.
        val rendering = VideoAdsRenderingOptions(
            loadVideoTimeout = videoAdsRequest.extra?.getLong("video_load_timeout") ?: 8000L,
            clickHandler = clickHandler,
            controlViewGroup = viewGroupFactory,
            enableClickThroughUi = false,
        )
        manager.initialize(rendering)

        enableAudioFocus()
    }

    /**
     * Finishes OMID and destroys the playback and manager, so later controller calls become
     * no-ops. It then reports a NATIVE_RENDERING_ERROR built from the error code name, with a
     * fixed message when the error has none.
     */
    private fun handleAdError(error: VideoAdError) {
        NasLogger.w(LOG_TAG, "adError. $error")

        releaseOmid()
        destroyPlayback()

        onAdError(
            GfpError(
                GfpErrorType.NATIVE_RENDERING_ERROR,
                error.errorCode.name,
                error.message ?: "Failed to render Out stream video ad.",
                EventTrackingStatType.ERROR,
            )
        )
    }

    /**
     * Every event reaches callbacks.onAdEvent before any type-specific handling.
     */
    private fun onAdEvent(
        manager: VideoAdsManager,
        playback: OutStreamVideoAdPlayback,
        renderingOptions: MediaRenderingOptions,
        context: Context,
        event: VideoAdEvent
    ) {
        val ad = event.ad
        val type = event.type

        callbacks?.onAdEvent(type)

        when (type) {
            // The loaded ad replaces linearAd, so aspect ratio and duration follow it. OMID setup
            // is skipped when the playback was destroyed before the session callback ran.
            VideoAdEventType.LOADED -> {
                ad?.also { adInfo ->
                    linearAd = adInfo
                    videoPlayback?.setAspectRatio(SelectedAd.getLinearAspectRatio(adInfo))
                }
                adsManager?.start()
                renderedView?.also { container ->
                    val currentAd = adsManager?.currentAd

                    OmidUtils.startTracking(container, currentAd, adsManager) session@{ session ->
                        if (videoPlayback == null) {
                            NasLogger.w(LOG_TAG, "videoPlayback is null, skipping OMID tracker setup")

                            return@session
                        }

                        omidSession = session
                        registerObstructions(renderingOptions.friendlyObstructionViews)
                    }
                }
            }

            VideoAdEventType.STARTED -> {
                callbacks?.onPlay()
                qoeTracker?.startTracking()
                // Duration falls back to 0 when the playback is gone.
                val durationMs = videoPlayback?.adProgress?.durationTimeMillis ?: 0L
                val vastV = if (videoPlayback?.isMuted == true) 0.0f else 1.0f
                // Duration is sent in seconds, so 15900 ms becomes 15.9.
                // Volume is 0 when muted, else 1.
                omidSession?.startVideo(durationMs / 1000f, vastV)
            }

            VideoAdEventType.RESUMED -> {
                callbacks?.onPlay()
                qoeTracker?.startTracking()
                omidSession?.onVideoEvent(VideoTrackingEvent.VD_RESUME, null)
            }

            VideoAdEventType.PAUSED -> {
                callbacks?.onPause()
                qoeTracker?.sendTrackingPauseEvent()
                omidSession?.onVideoEvent(VideoTrackingEvent.VD_PAUSE, null)
            }

            // Saves position, poster, mute and ended state so a re-bind shows the paused frame;
            // playWhenReady false keeps resume() from restarting it.
            VideoAdEventType.PAUSE_CLICKED -> {
                withPlayback { _, videoAdPlayback ->
                    adProgress = videoAdPlayback.adProgress
                    posterDrawable.drawable = getPlaybackDrawable(videoAdPlayback)
                    muted = videoAdPlayback.isMuted
                    playWhenReady = false
                    saveLastFrame = videoAdPlayback.isEnded
                }
            }

            // A user resume sets suspendedFlag, so later threshold updates keep Int.MAX_VALUE and
            // the time limit no longer pauses playback.
            VideoAdEventType.RESUME_CLICKED -> {
                playWhenReady = true
                suspendedFlag.set(true)
                updateAutoPlayThreshold()
            }

            VideoAdEventType.REWIND_CLICKED -> {
                playWhenReady = true
            }

            VideoAdEventType.MUTED -> {
                callbacks?.onMuteChanged(true)
                omidSession?.onVideoEvent(VideoTrackingEvent.VD_VOLUME_CHANGE, 0.0f)
            }

            VideoAdEventType.UNMUTED -> {
                callbacks?.onMuteChanged(false)
                omidSession?.onVideoEvent(VideoTrackingEvent.VD_VOLUME_CHANGE, 1.0f)
            }

            VideoAdEventType.FIRST_QUARTILE -> {
                omidSession?.onVideoEvent(VideoTrackingEvent.VD_1Q, null)
            }

            VideoAdEventType.MID_POINT -> {
                omidSession?.onVideoEvent(VideoTrackingEvent.VD_MID, null)
            }

            VideoAdEventType.THIRD_QUARTILE -> {
                omidSession?.onVideoEvent(VideoTrackingEvent.VD_3Q, null)
            }

            // Clears playWhenReady and progress so a later bind starts from 0 without
            // auto-playing, with the last frame or thumbnail as poster.
            VideoAdEventType.COMPLETED -> {
                playWhenReady = false
                adProgress = VideoProgressUpdate.NOT_READY
                posterDrawable.drawable = getPlaybackDrawable(playback)
                callbacks?.onAdCompleted()
                qoeTracker?.sendTrackingCompleteEvent()
                omidSession?.onVideoEvent(VideoTrackingEvent.VD_COMPLETE, null)
            }

            VideoAdEventType.AD_CLICKED -> {
                onAdClicked()
            }

            // Falls back to the "main_video" label link and opens it only when both the asset and
            // its link exist.
            VideoAdEventType.AD_CLICKED_BUT_NOT_WORK -> {
                val labelAsset = resolvedAd.getLabelAsset("main_video")
                val landingUrl = labelAsset?.link

                if (labelAsset != null && landingUrl != null) {
                    createLinkListener().onClickLink(context, landingUrl)
                }
            }

            // The limit is recomputed on each tick, so a network change takes effect mid-play.
            // With a limit of 10000, the first tick past 10000 pauses once, because compareAndSet
            // lets only one tick win.
            VideoAdEventType.AD_PROGRESS -> {
                updateAutoPlayThreshold()

                val videoProgress = manager.adProgress
                withPlayback { adsManager, videoAdPlayback ->
                    val currentTime = videoProgress.currentTimeMillis

                    // Safe to dereference here because renderedView is assigned with videoPlayback
                    // in bindRendering and cleared with it in release.
                    renderedView!!.updateAutoPlayNotice(
                        percentageThreshold,
                        currentTime,
                        videoAdPlayback.playWhenReady,
                    )

                    // Pause once playback passes the auto-play time limit
                    if (currentTime > percentageThreshold && suspendedFlag.compareAndSet(false, true)) {
                        adsManager.pause()
                    }
                }

                callbacks?.onAdProgress(videoProgress)
                qoeTracker?.onVideoProgressUpdate(videoProgress)
            }

            else -> {
                // no ops
            }
        }
    }

    /**
     * Runs the base click handling, then reports the click to OMID.
     */
    override fun onAdClicked() {
        super.onAdClicked()
        notifyAdClicked()
    }

    /**
     * The base class releases first, then playback, manager and OMID are destroyed. Callbacks and
     * views are dropped and the QoE tracker is destroyed.
     */
    override fun release() {
        super.release()
        destroyPlayback()
        callbacks = null
        renderedView = null
        videoPlayback = null

        qoeTracker?.destroy()
        qoeTracker = null
    }

    override fun getMediaType(): GfpMediaType {
        return GfpMediaType.VIDEO
    }

    override fun getAspectRatio(): Float {
        return SelectedAd.getLinearAspectRatio(linearAd)
    }

    override fun getRenderingInfo(): VideoController {
        return controller
    }

    override fun getBackgroundDrawable(): Drawable? {
        return blurThumbnailImage?.image?.drawable
    }

    override fun getAudioFocusManager(): AudioFocusManager? {
        return videoPlayback?.audioFocusManager
    }

    /**
     * Saves progress, poster, mute and ended state, then pauses. With flag true it first copies
     * the playback's own playWhenReady.
     */
    override fun updatePlayWhenReady(flag: Boolean) {
        withPlayback { adsManager, videoAdPlayback ->
            if (flag) {
                playWhenReady = videoAdPlayback.playWhenReady
            }

            adProgress = videoAdPlayback.adProgress
            posterDrawable.drawable = getPlaybackDrawable(videoAdPlayback)
            muted = videoAdPlayback.isMuted
            saveLastFrame = videoAdPlayback.isEnded
            adsManager.pause()
        }
    }

    /**
     * Resumes only if playback should be playing, so a video paused by click or completion stays
     * paused.
     */
    override fun resume() {
        withPlayback { adsManager, _ ->
            if (playWhenReady) {
                adsManager.resume()
            }
        }
    }

    /**
     * Acts only under LeftApplicationAware. Pause-resume marks pendingPlay and saves state with a
     * pause, while suspend-restore saves the same state and suspends the playback.
     */
    override fun pause2() {
        withAutoPlayBySdk { autoPlayBySdk ->
            when (autoPlayBySdk.leftApplicationBehavior) {
                PlaybackStrategy.USE_PAUSE_RESUME -> {
                    pendingPlay.set(true)
                    updatePlayWhenReady(true)
                }

                PlaybackStrategy.USE_SUSPEND_RESTORE -> {
                    withPlayback { adsManager, videoAdPlayback ->
                        adProgress = videoAdPlayback.adProgress
                        posterDrawable.drawable = getPlaybackDrawable(videoAdPlayback)
                        muted = videoAdPlayback.isMuted
                        saveLastFrame = videoAdPlayback.isEnded

                        videoAdPlayback.suspend(adsManager)
                    }
                }

                else -> {
                    // no ops
                }
            }
        }
    }

    /**
     * forcePlayWhenReady, when given, overrides the saved playWhenReady. Pause-resume resumes only
     * when playing is wanted, while suspend-restore always restores and keeps pendingPlay set when
     * playing is suppressed but was wanted.
     */
    override fun restore(forcePlayWhenReady: Boolean?) {
        withAutoPlayBySdk { autoPlayBySdk ->
            val willAutoPlay = forcePlayWhenReady ?: playWhenReady

            when (autoPlayBySdk.leftApplicationBehavior) {
                PlaybackStrategy.USE_PAUSE_RESUME -> {
                    if (willAutoPlay) {
                        pendingPlay.set(false)
                        resume()
                    }
                }

                PlaybackStrategy.USE_SUSPEND_RESTORE -> {
                    withPlayback { adsManager, videoAdPlayback ->
                        if (!willAutoPlay && playWhenReady) {
                            pendingPlay.set(true)
                        }

                        videoAdPlayback.restore(adsManager, willAutoPlay)
                    }
                }

                else -> {
                    // no ops
                }
            }
        }
    }

    /**
     * Copies both fields to locals and runs block only when both exist, so calls before bind,
     * after release or after an error are no-ops.
     */
    private fun withPlayback(block: (VideoAdsManager, OutStreamVideoAdPlayback) -> Unit) {
        val manager = adsManager
        val playback = videoPlayback

        if (manager != null && playback != null) {
            block(manager, playback)
        }
    }

    /**
     * Runs block only when the current behavior is LeftApplicationAware.
     */
    private fun withAutoPlayBySdk(block: (AutoPlayBySdk) -> Unit) {
        val autoPlayBySdk = autoPlayBehavior as? AutoPlayBySdk
        if (autoPlayBySdk != null) {
            block(autoPlayBySdk)
        }
    }

    override fun notifyAdClicked() {
        NasLogger.d(LOG_TAG, "invokeOmidClick")
        omidSession?.onVideoEvent(VideoTrackingEvent.CLICK, null)
    }

    /**
     * Each view is indexed by set iteration order, and tracking starts only after all obstructions
     * are added; without a session nothing happens.
     */
    private fun registerObstructions(friendlyObstructionViews: Set<View>? = null) {
        val session = omidSession ?: return

        if (friendlyObstructionViews != null) {
            for ((index, view) in friendlyObstructionViews.withIndex()) {
                session.addIndexedObstruction(view, index)
            }
        }
        session.startTracking()
    }

    /**
     * With last-frame thumbnails on, the result is the current frame or null, with no fallback to
     * the thumbnail image.
     */
    private fun getPlaybackDrawable(playback: OutStreamVideoAdPlayback): Drawable? {
        if (videoOptions.useLastFrameAsThumbnail) {
            return playback.currentFrame?.let { bitmap ->
                BitmapDrawable(playback.resources, bitmap)
            }
        }
        return thumbnailImage?.image?.drawable
    }

    /**
     * Finishes OMID first, then destroys playback and manager; clearing both fields makes
     * withPlayback a no-op afterwards.
     */
    private fun destroyPlayback() {
        releaseOmid()

        videoPlayback?.destroy()
        videoPlayback = null

        adsManager?.destroy()
        adsManager = null
    }

    private fun releaseOmid() {
        omidSession?.finishTracking()
        omidSession = null
    }

    companion object {

        private val LOG_TAG = NativeVideoController::class.java.simpleName

        /**
         * Used as the overlay color only when enableMediaOverlayDim is set.
         */
        private const val OVERLAY_COLOR = "#14000000"
    }
}
