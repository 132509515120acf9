/*
 * Hosts in-stream video ad playback inside a FrameLayout that holds an overlay and a texture
 * surface, and exposes a VideoAdPlayer facade for a VideoAdDisplayContainer to drive. With live
 * options it creates a VideoPlayer that renders into the surface; otherwise it wraps the mediation
 * AdVideoPlayer in an InStreamVideoPlayer. Player state changes become VideoAdState transitions
 * that are fanned out to the registered listeners, and adMediaInfo, adState and lastAdProgress
 * form the shared state. Player events are ignored until loadAd sets adMediaInfo, and
 * setLoadedMedia loads media only after that; destroy unhooks and releases everything.
 */
package com.naver.gfpsdk.adplayer

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.annotation.VisibleForTesting

import com.naver.ads.video.VideoAdErrorCode
import com.naver.ads.video.VideoAdPlayError
import com.naver.ads.video.VideoAdState
import com.naver.ads.video.VideoAdsRequest
import com.naver.ads.video.VideoProgressUpdate
import com.naver.ads.video.player.CompanionAdSlot
import com.naver.ads.video.player.PlaybackState
import com.naver.ads.video.player.ResizableTextureView
import com.naver.ads.video.player.VideoAdDisplayContainer
import com.naver.ads.video.player.VideoAdPlayer
import com.naver.ads.video.player.VideoPlayer
import com.naver.ads.video.vast.ResolvedAdMediaInfo
import com.naver.ads.video.vast.ResolvedAdPodInfo
import com.naver.gfpsdk.internal.adplayer.InStreamVideoPlayer
import com.naver.gfpsdk.internal.VideoAdMutableParam
import com.naver.gfpsdk.mediation.AdVideoPlayer

import kotlin.jvm.JvmOverloads

/**
 * The first constructor parameter is a VideoAdMutableParam, so this view cannot be created by XML
 * layout inflation, only from code.
 */
@SuppressLint("ViewConstructor")
class InStreamVideoAdPlayback @JvmOverloads constructor(
    videoAdMutableParam: VideoAdMutableParam,
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * initialize reads AD_VOLUME_KEY as a float; if it is absent or negative, the player's volume
     * is left as it is.
     */
    companion object {
        /**
         * Extra key of the opt-in ad volume in the ads request
         */
        const val AD_VOLUME_KEY = "ad_volume"
    }

    // Views
    private val overlayView: ViewGroup
    /**
     * Shows video only in live mode; otherwise it is hidden. loadAd sets its aspect ratio from the
     * media size.
     */
    private val surfaceView: ResizableTextureView

    // Plays the ad media
    @VisibleForTesting
    internal val videoPlayer: VideoPlayer

    // Controls state of Ads
    @VisibleForTesting
    internal val videoAdPlayer: VideoAdPlayer

    // Video Ad Playback state variables
    @VisibleForTesting
    internal var adMediaInfo: ResolvedAdMediaInfo? = null

    /**
     * Copied into the player's playWhenReady by initialize.
     */
    private var willAutoPlay = false

    /**
     * A cached snapshot that every adProgress read rewrites. It is reset on end, stop, release,
     * error and destroy. initialize reads it to pick the starting state, and setLoadedMedia seeks
     * back to its position.
     */
    @VisibleForTesting
    internal var lastAdProgress = VideoProgressUpdate.NOT_READY

    /**
     * Seeded from the request in initialize, then follows every mute change the player reports.
     */
    @VisibleForTesting
    internal var lastMuted = false

    @VisibleForTesting
    internal var adState = VideoAdState.STATE_NONE

    private val adVideoPlayer: AdVideoPlayer

    /**
     * An ArrayList, so adding the same listener twice makes it receive every callback twice.
     */
    @VisibleForTesting
    internal val videoAdPlayerListeners: MutableList<VideoAdPlayer.VideoAdPlayerListener> = ArrayList()

    @VisibleForTesting
    internal val playerCallback: AdVideoPlayer.PlayerCallback

    @VisibleForTesting
    internal val videoPlayerListener: VideoPlayer.PlayerListener

    /**
     * Reading this has a side effect: it stores the result in lastAdProgress. For example, at
     * position 3000, buffered 5000 and duration 15000, it caches and returns
     * VideoProgressUpdate(3000, 5000, 15000). In STATE_NONE it returns NOT_READY.
     */
    val adProgress: VideoProgressUpdate
        get() {
            lastAdProgress = if (adState != VideoAdState.STATE_NONE) {
                VideoProgressUpdate(
                    videoPlayer.currentPosition,
                    videoPlayer.bufferedPosition,
                    videoPlayer.duration
                )
            } else {
                VideoProgressUpdate.NOT_READY
            }
            return lastAdProgress
        }

    internal val isEnded: Boolean
        get() = adState == VideoAdState.STATE_ENDED

    init {

        adVideoPlayer = videoAdMutableParam.adVideoPlayer

        videoPlayerListener = object : VideoPlayer.PlayerListener {
            // Does nothing while adMediaInfo is null, so events that arrive before loadAd never
            // reach listeners.
            override fun onPlaybackStateChanged(playbackState: PlaybackState) {
                adMediaInfo?.let {
                    when (playbackState) {
                        PlaybackState.PREPARING -> {
                            // Resetting to NONE here makes the next PLAYING report onPlay rather
                            // than onResume.
                            adState = VideoAdState.STATE_NONE
                            videoAdPlayerListeners.forEach { listener -> listener.onBuffering(it) }
                        }
                        PlaybackState.PREPARED -> {
                            videoAdPlayerListeners.forEach { listener -> listener.onPrepared(it) }
                        }
                        PlaybackState.PLAYING -> {
                            // Only a PAUSED-to-PLAYING change counts as a resume; a PLAYING that
                            // follows NONE or ENDED reports onPlay.
                            val prevState = adState
                            adState = VideoAdState.STATE_PLAYING
                            if (prevState == VideoAdState.STATE_PAUSED) {
                                videoAdPlayerListeners.forEach { listener -> listener.onResume(it) }
                            } else {
                                videoAdPlayerListeners.forEach { listener -> listener.onPlay(it) }
                            }
                        }
                        PlaybackState.PAUSED -> {
                            // A pause is reported only from PLAYING, so a PAUSED during buffering
                            // or after the end is dropped.
                            if (adState == VideoAdState.STATE_PLAYING) {
                                adState = VideoAdState.STATE_PAUSED
                                videoAdPlayerListeners.forEach { listener -> listener.onPause(it) }
                            }
                        }
                        PlaybackState.ENDED -> {
                            adState = VideoAdState.STATE_ENDED
                            videoAdPlayerListeners.forEach { listener -> listener.onEnded(it) }
                            // Cleared after listeners are notified, so initialize and
                            // setLoadedMedia do not reuse the ended position.
                            lastAdProgress = VideoProgressUpdate.NOT_READY
                        }
                        else -> {
                        }
                    }
                }
            }

            // The mute state is cached even without media, so it is never lost; listeners hear of
            // it only once media is loaded.
            override fun onMuteChanged(muted: Boolean) {
                lastMuted = muted
                adMediaInfo?.let {
                    videoAdPlayerListeners.forEach { listener -> listener.onMuteChanged(it, muted) }
                }
            }

            override fun onRenderedFirstFrame() {
            }

            // Wraps the Throwable as VIDEO_PLAY_ERROR. Unlike playerCallback.onError, this leaves
            // adState and lastAdProgress unchanged.
            override fun onPlayerError(error: Throwable) {
                adMediaInfo?.let {
                    videoAdPlayerListeners.forEach { listener ->
                        listener.onError(
                            it, VideoAdPlayError(
                                VideoAdErrorCode.VIDEO_PLAY_ERROR, error
                            )
                        )
                    }
                }
            }

        }

        // Inflates into this view itself. The overlay stays hidden until showOverlayView is
        // called.
        LayoutInflater.from(context).inflate(R.layout.gfp__ad__instream_playback, this)
        overlayView = findViewById(R.id.ad_overlay_view)
        surfaceView = findViewById(R.id.ad_surface_view)
        this.hideOverlayView()

        videoPlayer = if (videoAdMutableParam.videoAdOptions.isLive) {
            VideoPlayer.create(context).apply {
                setVideoTextureView(surfaceView)
            }
        } else {
            InStreamVideoPlayer(adVideoPlayer, context).apply {
                // InStreamVideoPlayer is never given the texture view, so the surface is hidden.
                surfaceView.visibility = GONE
            }
        }

        videoAdPlayer = object : VideoAdPlayer {
            override fun getAdProgress(): VideoProgressUpdate {
                return this@InStreamVideoAdPlayback.adProgress
            }

            override fun addListener(listener: VideoAdPlayer.VideoAdPlayerListener) {
                videoAdPlayerListeners.add(listener)
            }

            override fun removeListener(listener: VideoAdPlayer.VideoAdPlayerListener) {
                videoAdPlayerListeners.remove(listener)
            }

            override fun loadAd(adMediaInfo: ResolvedAdMediaInfo, adPodInfo: ResolvedAdPodInfo) {
                // The adPodInfo argument is not used; only the media info is kept.
                this@InStreamVideoAdPlayback.adMediaInfo = adMediaInfo
                (videoPlayer as? InStreamVideoPlayer)?.notifyPrepared()
                // For example, 1920x1080 media gives about 1.778. Because the numerator is a
                // Float, a height of 0 gives Infinity (or NaN for 0/0) rather than an exception.
                surfaceView.aspectRatio =
                    adMediaInfo.mediaWidth.toFloat() / adMediaInfo.mediaHeight
            }

            // These facade methods ignore their adMediaInfo argument and act on whichever media
            // the player currently holds.
            override fun pauseAd(adMediaInfo: ResolvedAdMediaInfo) {
                videoPlayer.pause()
            }

            override fun playAd(adMediaInfo: ResolvedAdMediaInfo) {
                videoPlayer.play()
            }

            override fun stopAd(adMediaInfo: ResolvedAdMediaInfo) {
                // State is cleared before the player stops, so adProgress reports NOT_READY from
                // then on.
                adState = VideoAdState.STATE_NONE
                lastAdProgress = VideoProgressUpdate.NOT_READY
                videoPlayer.stop()
            }

            override fun seekTo(adMediaInfo: ResolvedAdMediaInfo, positionMs: Long) {
                videoPlayer.seekTo(positionMs)
            }

            override fun release() {
                adState = VideoAdState.STATE_NONE
                lastAdProgress = VideoProgressUpdate.NOT_READY
                videoPlayer.release()
            }

            override fun mute(mute: Boolean) {
                videoPlayer.mute(mute)
            }

            override fun isMuted(): Boolean {
                return videoPlayer.isMuted
            }

            override fun isEnded(): Boolean {
                return this@InStreamVideoAdPlayback.isEnded
            }

            // Turns the 0..1 float volume into a percentage by truncation: 0.555 gives 55.
            override fun getVolume(): Int {
                return (videoPlayer.volume * 100).toInt()
            }
        }

        // Registered on the mediation AdVideoPlayer. Only completion and errors are acted on; the
        // other callbacks do nothing.
        playerCallback = object : AdVideoPlayer.PlayerCallback {
            override fun onPlay() {
                // Do nothing
            }

            override fun onPause() {
                // Do nothing
            }

            override fun onResume() {
                // Do nothing
            }

            override fun onCompleted() {
                (videoPlayer as? InStreamVideoPlayer)?.let {
                    // Completion is forwarded as an end only when the wrapped player is not still
                    // loading.
                    if (!it.isLoading()) {
                        it.notifyEnded()
                    }
                }
            }

            override fun onError() {
                adMediaInfo?.let {
                    // Marks the ad ended and clears its progress before reporting a fixed-message
                    // VIDEO_PLAY_ERROR, but only when media is loaded.
                    adState = VideoAdState.STATE_ENDED
                    lastAdProgress = VideoProgressUpdate.NOT_READY
                    videoAdPlayerListeners.forEach { listener ->
                        listener.onError(
                            it, VideoAdPlayError(
                                VideoAdErrorCode.VIDEO_PLAY_ERROR,
                                "Internal Player Error on InStreamVideoAdPlayback"
                            )
                        )
                    }
                }
            }
        }

        // Removing before adding keeps the callback from being registered twice.
        adVideoPlayer.removePlayerCallback(playerCallback)
        adVideoPlayer.addPlayerCallback(playerCallback)
    }

    /**
     * Applies per-request playback settings. Call it before playback, because it sets
     * playWhenReady and the starting mute state.
     */
    fun initialize(adsRequest: VideoAdsRequest) {
        willAutoPlay = adsRequest.adWillAutoPlay
        lastMuted = adsRequest.adWillPlayMuted
        // A positive cached position means the ad was interrupted mid-way. For example, 4000 ms
        // gives PAUSED, so the next PLAYING reports onResume instead of onPlay.
        adState = if (lastAdProgress.currentTimeMillis > 0) {
            VideoAdState.STATE_PAUSED
        } else {
            VideoAdState.STATE_NONE
        }
        videoPlayer.mute(lastMuted)
        videoPlayer.playWhenReady = willAutoPlay
        (videoPlayer as? InStreamVideoPlayer)?.notifyPreparing()

        // The Bundle default of -1 makes a missing key fail takeIf. A stored 0.5 becomes
        // setVolume(0.5), and 0 (silent) is accepted.
        adsRequest.extra
            ?.getFloat(AD_VOLUME_KEY, -1.0f)
            ?.takeIf { 0.0f <= it }
            ?.let {
                // Set Opt-in Volume
                videoPlayer.setVolume(it)
            }
    }

    /**
     * Unhooks the mediation callback first, then resets all playback state, detaches the player
     * listener and releases the player through the facade.
     */
    fun destroy() {
        adVideoPlayer.removePlayerCallback(playerCallback)
        willAutoPlay = false
        lastMuted = false
        lastAdProgress = VideoProgressUpdate.NOT_READY
        adMediaInfo = null
        adState = VideoAdState.STATE_NONE
        videoPlayer.removePlayerListener(videoPlayerListener)
        videoAdPlayer.release()
    }

    fun showOverlayView() {
        overlayView.visibility = VISIBLE
    }

    fun hideOverlayView() {
        overlayView.visibility = GONE
    }

    /**
     * Remove-then-add keeps the listener attached exactly once across repeated calls. Media loads
     * only after loadAd has set adMediaInfo, and the seek resumes from the last cached position.
     */
    fun setLoadedMedia() {
        videoPlayer.removePlayerListener(videoPlayerListener)
        videoPlayer.addPlayerListener(videoPlayerListener)
        adMediaInfo?.let {
            videoPlayer.setVideoPath(it.mediaUrl)
            videoPlayer.setMaxBitrateKbps(it.maxBitrateKbps)
            videoPlayer.seekTo(lastAdProgress.currentTimeMillis)
        }
    }

    /**
     * The overlay view and this view's facade go into the container, so the container's play,
     * pause and seek calls reach videoPlayer.
     */
    fun getAdDisplayContainer(companionAdSlot: CompanionAdSlot? = null): VideoAdDisplayContainer {
        return VideoAdDisplayContainer(overlayView, videoAdPlayer, companionAdSlot)
    }

    /**
     * Same as registering through the facade; duplicates are not filtered.
     */
    fun addVideoAdPlayerListener(listener: VideoAdPlayer.VideoAdPlayerListener) {
        videoAdPlayer.addListener(listener)
    }

}
