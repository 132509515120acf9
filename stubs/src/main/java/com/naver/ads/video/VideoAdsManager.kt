// Stand-in for the base library's VideoAdsManager (com.naver.ads.video): written from the callers in this project.
package com.naver.ads.video

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.naver.ads.NasLogger
import com.naver.ads.video.player.CompanionEvent
import com.naver.ads.video.player.IconEvent
import com.naver.ads.video.player.PlayerEvent
import com.naver.ads.video.player.ResolvedAdViewGroup
import com.naver.ads.video.player.ResolvedCompanionAdViewGroup
import com.naver.ads.video.player.StandInVideoPlayer
import com.naver.ads.video.player.UiElementEvent
import com.naver.ads.video.player.UiElementViewGroup
import com.naver.ads.video.player.VideoAdDisplayContainer
import com.naver.ads.video.player.VideoAdPlayer
import com.naver.ads.video.vast.ResolvedAdMediaInfo
import com.naver.ads.video.vast.ResolvedAdPodInfo
import com.naver.ads.video.vast.ResolvedCompanion
import com.naver.ads.video.vast.ResolvedLinear
import com.naver.ads.video.vast.ResolvedVast
import com.naver.ads.video.vast.SelectedAd
import com.naver.ads.video.vast.raw.Tracking
import com.naver.ads.video.vast.raw.TrackingEvent
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays the first linear ad of a [ResolvedVast] on the [VideoAdDisplayContainer]'s player: puts the overlay and
 * companion views in place ([initialize]), drives the player ([start], [pause], [resume], [skip]), turns the
 * player's and the views' reports into [VideoAdEvent]s, and fires the VAST tracking URLs. Call on the main thread.
 */
class VideoAdsManager private constructor(
    private val context: Context,
    private val adsRequest: VideoAdsRequest,
    private val resolvedVast: ResolvedVast,
    private val displayContainer: VideoAdDisplayContainer,
) {
    private val handler = Handler(Looper.getMainLooper())
    private val errorListeners = CopyOnWriteArrayList<VideoAdErrorListener>()
    private val eventListeners = CopyOnWriteArrayList<VideoAdEvent.VideoAdEventListener>()
    private val adPlayer: VideoAdPlayer
        get() = displayContainer.adPlayer

    private var renderingOptions: VideoAdsRenderingOptions? = null
    private var linear: ResolvedLinear? = null
    private var mediaInfo: ResolvedAdMediaInfo? = null
    private var state = VideoAdState.STATE_NONE
    private var started = false
    private var startRequested = false
    private var destroyed = false
    private val firedOnce = mutableSetOf<Any>()

    var currentAd: SelectedAd? = null
        private set

    var currentAdControllerView: ResolvedAdViewGroup? = null
        private set

    var currentCompanionAdControllerView: ResolvedCompanionAdViewGroup? = null
        private set

    val adProgress: VideoProgressUpdate
        get() = if (mediaInfo != null) adPlayer.getAdProgress() else VideoProgressUpdate.NOT_READY

    private val progressTick = object : Runnable {
        override fun run() {
            if (state != VideoAdState.STATE_PLAYING || destroyed) return
            val progress = adProgress
            onProgress(progress)
            updateViews(progress)
            emit(VideoAdEventType.AD_PROGRESS)
            handler.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    private val loadTimeout = Runnable {
        fail(VideoAdPlayError(VideoAdErrorCode.MEDIA_LOAD_TIMEOUT, "The media was not loaded in time."))
    }

    private val uiEventListener = UiElementViewGroup.EventListener { event -> onUiElementEvent(event) }

    private val playerListener = object : VideoAdPlayer.VideoAdPlayerListener {
        override fun onBuffering(adMediaInfo: ResolvedAdMediaInfo) = Unit

        override fun onPrepared(adMediaInfo: ResolvedAdMediaInfo) {
            handler.removeCallbacks(loadTimeout)
        }

        override fun onPlay(adMediaInfo: ResolvedAdMediaInfo) = onPlaying()

        override fun onResume(adMediaInfo: ResolvedAdMediaInfo) = onPlaying()

        override fun onPause(adMediaInfo: ResolvedAdMediaInfo) {
            state = VideoAdState.STATE_PAUSED
            handler.removeCallbacks(progressTick)
            track(TrackingEvent.PAUSE)
            emit(VideoAdEventType.PAUSED)
            updateViews(adProgress)
        }

        override fun onEnded(adMediaInfo: ResolvedAdMediaInfo) {
            handler.removeCallbacks(progressTick)
            val progress = adProgress
            val duration = progress.durationTimeMillis.takeIf { it > 0 } ?: linear?.duration ?: 0L
            onProgress(VideoProgressUpdate(duration, duration, duration))
            state = VideoAdState.STATE_ENDED
            trackOnce(TrackingEvent.COMPLETE)
            emit(VideoAdEventType.COMPLETED)
            updateViews(progress)
            showEndCard()
        }

        override fun onMuteChanged(adMediaInfo: ResolvedAdMediaInfo, muted: Boolean) {
            track(if (muted) TrackingEvent.MUTE else TrackingEvent.UNMUTE)
            emit(if (muted) VideoAdEventType.MUTED else VideoAdEventType.UNMUTED)
            updateViews(adProgress)
        }

        override fun onError(adMediaInfo: ResolvedAdMediaInfo, error: VideoAdPlayError) {
            fail(error)
        }
    }

    fun addAdErrorListener(listener: VideoAdErrorListener) {
        errorListeners.add(listener)
    }

    fun addAdEventListener(listener: VideoAdEvent.VideoAdEventListener) {
        eventListeners.add(listener)
    }

    /** Selects the linear ad and its media, sets up the overlay and companion views, loads the media: LOADED. */
    fun initialize(renderingOptions: VideoAdsRenderingOptions) {
        if (destroyed || this.renderingOptions != null) return
        this.renderingOptions = renderingOptions
        val ad = resolvedVast.resolvedAds.filterIsInstance<SelectedAd>().firstOrNull { it.isLinear }
        val linear = ad?.creatives?.filterIsInstance<ResolvedLinear>()?.firstOrNull()
        val mediaFile = linear?.selectMediaFile()
        if (ad == null || linear == null || mediaFile == null) {
            handler.post { fail(VideoAdLoadError(VideoAdErrorCode.NO_SUPPORTED_MEDIA, "No linear ad with a media file.")) }
            return
        }
        currentAd = ad
        this.linear = linear
        val info = ResolvedAdMediaInfo(mediaFile.url, mediaFile.width, mediaFile.height, mediaFile.bitrate)
        mediaInfo = info
        StandInVideoPlayer.setMediaDuration(info.mediaUrl, linear.duration)

        renderingOptions.controlViewGroup?.create(context)?.let { view ->
            currentAdControllerView = view
            view.setEventListener(uiEventListener)
            displayContainer.adContainer.addView(view, matchParent())
            view.initialize(ad, adsRequest, renderingOptions)
        }
        val slot = displayContainer.companionAdSlot
        val companions = ad.creatives.filterIsInstance<ResolvedCompanion>()
        if (slot != null && companions.isNotEmpty()) {
            renderingOptions.companionAdViewFactory
                ?.getResolvedCompanionAdViewGroup(context, slot, null, companions)
                ?.let { view ->
                    currentCompanionAdControllerView = view
                    if (view.parent == null) slot.container.addView(view, matchParent())
                    view.setEventListener(uiEventListener)
                }
        }

        adPlayer.addListener(playerListener)
        adPlayer.loadAd(info, ResolvedAdPodInfo(1, 1))
        if (renderingOptions.loadVideoTimeout > 0) handler.postDelayed(loadTimeout, renderingOptions.loadVideoTimeout)
        emit(VideoAdEventType.LOADED)
    }

    /** Plays the ad when the request asks for auto play; otherwise shows it paused, waiting for [resume]. */
    fun start() {
        val info = mediaInfo ?: return
        if (destroyed || startRequested) return
        startRequested = true
        if (adsRequest.adWillAutoPlay) {
            adPlayer.playAd(info)
        } else if (state == VideoAdState.STATE_NONE) {
            state = VideoAdState.STATE_PAUSED
            updateViews(adProgress)
        }
    }

    fun pause() {
        val info = mediaInfo ?: return
        if (destroyed || state == VideoAdState.STATE_ENDED) return
        adPlayer.pauseAd(info)
    }

    /** Plays on from a pause, or again from the start once ended. */
    fun resume() {
        val info = mediaInfo ?: return
        if (destroyed || state == VideoAdState.STATE_PLAYING) return
        startRequested = true
        adPlayer.playAd(info)
    }

    /** Ends the ad now (SKIPPED) and shows its end card, if any. */
    fun skip() {
        val info = mediaInfo ?: return
        if (destroyed || state == VideoAdState.STATE_ENDED) return
        handler.removeCallbacks(progressTick)
        val progress = adProgress
        state = VideoAdState.STATE_ENDED
        trackOnce(TrackingEvent.SKIP)
        emit(VideoAdEventType.SKIPPED)
        adPlayer.stopAd(info)
        updateViews(progress)
        showEndCard()
    }

    fun destroy() {
        if (destroyed) return
        destroyed = true
        handler.removeCallbacksAndMessages(null)
        adPlayer.removeListener(playerListener)
        currentAdControllerView?.let { view ->
            view.setEventListener(null)
            (view.parent as? ViewGroup)?.removeView(view)
        }
        currentCompanionAdControllerView?.let { view ->
            view.setEventListener(null)
            view.release()
        }
        eventListeners.clear()
        errorListeners.clear()
    }

    /** Fires the `verificationNotExecuted` tracking of [vendor]'s verifications with [errorCode] as [REASON]. */
    fun trackVerificationNotExecuted(vendor: String, errorCode: Int) {
        val ad = currentAd ?: return
        val urls = (ad.adVerifications + ad.extensions.flatMap { it.toVerifications() })
            .filter { it.vendor == vendor }
            .flatMap { verification -> verification.trackingEvents.urlsOf(TrackingEvent.VERIFICATION_NOT_EXECUTED) }
        VastTracker.send(urls, reason = errorCode)
    }

    private fun onPlaying() {
        handler.removeCallbacks(loadTimeout)
        state = VideoAdState.STATE_PLAYING
        if (!started) {
            started = true
            currentAd?.let { VastTracker.send(it.impressionUrlTemplates) }
            trackOnce(TrackingEvent.CREATIVE_VIEW)
            trackOnce(TrackingEvent.START)
            emit(VideoAdEventType.STARTED)
        } else {
            track(TrackingEvent.RESUME)
            emit(VideoAdEventType.RESUMED)
        }
        updateViews(adProgress)
        handler.removeCallbacks(progressTick)
        handler.postDelayed(progressTick, PROGRESS_INTERVAL_MS)
    }

    /** Quartile events (once each) and `progress` trackings reached by [progress]. */
    private fun onProgress(progress: VideoProgressUpdate) {
        val linear = linear ?: return
        val duration = progress.durationTimeMillis.takeIf { it > 0 } ?: linear.duration
        val current = progress.currentTimeMillis
        if (duration <= 0 || current < 0) return
        QUARTILES.forEach { (fraction, event, type) ->
            if (current >= duration * fraction && firedOnce.add(type)) {
                trackOnce(event)
                emit(type)
            }
        }
        linear.trackingEvents
            .filter { it.event == TrackingEvent.PROGRESS && (it.offsetMillis ?: Long.MAX_VALUE) <= current }
            .filter { firedOnce.add(it) }
            .forEach { VastTracker.send(listOf(it.url)) }
    }

    private fun onUiElementEvent(event: UiElementEvent) {
        val info = mediaInfo ?: return
        if (destroyed) return
        when (event) {
            PlayerEvent.Click -> click()
            PlayerEvent.Close -> {
                trackOnce(TrackingEvent.CLOSE_LINEAR)
                emit(VideoAdEventType.AD_CLOSE_REQUESTED)
            }
            PlayerEvent.Mute -> adPlayer.mute(true)
            PlayerEvent.Unmute -> adPlayer.mute(false)
            PlayerEvent.Pause -> {
                emit(VideoAdEventType.PAUSE_CLICKED)
                pause()
            }
            PlayerEvent.Play -> {
                emit(VideoAdEventType.RESUME_CLICKED)
                resume()
            }
            PlayerEvent.Rewind -> {
                track(TrackingEvent.REWIND)
                emit(VideoAdEventType.REWIND_CLICKED)
                adPlayer.seekTo(info, 0L)
                adPlayer.playAd(info)
            }
            PlayerEvent.Skip -> skip()
            is IconEvent.CreativeView -> VastTracker.send(event.iconDisplayInfo.icon.viewTrackingUrlTemplates)
            is IconEvent.Click -> VastTracker.send(event.iconDisplayInfo.icon.clickTrackingUrlTemplates)
            is CompanionEvent.Selected -> renderingOptions?.let { options ->
                currentCompanionAdControllerView?.initialize(event.resolvedCompanion, adsRequest, options)
            }
            is CompanionEvent.CreativeView ->
                VastTracker.send(event.resolvedCompanion.trackingEvents.urlsOf(TrackingEvent.CREATIVE_VIEW))
            is CompanionEvent.Clicked -> {
                VastTracker.send(event.resolvedCompanion.clickTrackingUrlTemplates)
                displayContainer.companionAdSlot?.notifyClicked()
            }
            is CompanionEvent.Error -> {
                NasLogger.w(TAG, "Companion error: %s", event.errorCode)
                currentAd?.let { VastTracker.send(it.errorUrlTemplates, errorCode = event.errorCode.code) }
            }
            else -> Unit
        }
    }

    /** Opens the click-through with the options' click handler: AD_CLICKED, or AD_CLICKED_BUT_NOT_WORK. */
    private fun click() {
        val linear = linear ?: return
        val url = linear.clickThroughUrlTemplate
        val handled = !url.isNullOrBlank() && renderingOptions?.clickHandler?.handleClick(context, url) == true
        if (handled) {
            VastTracker.send(linear.clickTrackingUrlTemplates)
            emit(VideoAdEventType.AD_CLICKED)
        } else {
            emit(VideoAdEventType.AD_CLICKED_BUT_NOT_WORK)
        }
    }

    private fun updateViews(progress: VideoProgressUpdate) {
        val muted = adPlayer.isMuted()
        currentAdControllerView?.update(state, progress, muted)
        currentCompanionAdControllerView?.let { companion ->
            companion.update(state, progress, muted)
            if (started && companion.childView != null && !companion.endCard && companion.visibility != View.VISIBLE) {
                companion.visibility = View.VISIBLE
            }
        }
    }

    private fun showEndCard() {
        val companion = currentCompanionAdControllerView ?: return
        if (companion.hasEndCard()) {
            companion.visibility = View.VISIBLE
            companion.bringToFront()
            displayContainer.companionAdSlot?.isFilled = true
        }
    }

    private fun fail(error: VideoAdError) {
        if (destroyed) return
        handler.removeCallbacks(progressTick)
        handler.removeCallbacks(loadTimeout)
        NasLogger.w(TAG, "Video ad error: %s", error)
        currentAd?.let { VastTracker.send(it.errorUrlTemplates, errorCode = error.errorCode.code) }
        errorListeners.forEach { it.onAdError(error) }
    }

    private fun emit(type: VideoAdEventType) {
        val event = VideoAdEvent(type, currentAd)
        eventListeners.forEach { it.onVideoAdEvent(event) }
    }

    private fun track(event: TrackingEvent) {
        VastTracker.send(linear?.trackingEvents?.urlsOf(event).orEmpty())
    }

    private fun trackOnce(event: TrackingEvent) {
        if (firedOnce.add(event)) track(event)
    }

    private fun List<Tracking>.urlsOf(event: TrackingEvent): List<String> = filter { it.event == event }.map { it.url }

    private fun matchParent() = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    companion object {
        private const val TAG = "VideoAdsManager"
        private const val PROGRESS_INTERVAL_MS = 200L
        private val QUARTILES = listOf(
            Triple(0.25, TrackingEvent.FIRST_QUARTILE, VideoAdEventType.FIRST_QUARTILE),
            Triple(0.5, TrackingEvent.MIDPOINT, VideoAdEventType.MID_POINT),
            Triple(0.75, TrackingEvent.THIRD_QUARTILE, VideoAdEventType.THIRD_QUARTILE),
        )

        @JvmStatic
        fun create(
            context: Context,
            adsRequest: VideoAdsRequest,
            resolvedVast: ResolvedVast,
            adDisplayContainer: VideoAdDisplayContainer,
        ): VideoAdsManager = VideoAdsManager(context, adsRequest, resolvedVast, adDisplayContainer)
    }
}
