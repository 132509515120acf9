// Stand-in for the base library's OutStreamVideoAdPlayback (com.naver.ads.video.player): written from the callers in this project.
package com.naver.ads.video.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.naver.ads.video.AudioFocusManager
import com.naver.ads.video.VideoAdErrorCode
import com.naver.ads.video.VideoAdPlayError
import com.naver.ads.video.VideoAdState
import com.naver.ads.video.VideoAdsManager
import com.naver.ads.video.VideoAdsRequest
import com.naver.ads.video.VideoProgressUpdate
import com.naver.ads.video.vast.ResolvedAdMediaInfo
import com.naver.ads.video.vast.ResolvedAdPodInfo
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The out-stream player view: a [ResizableTextureView] fed by the device's player ([VideoPlayer.create]), a cover
 * drawn until playback starts (and again when it ends or is suspended), an optional dim layer, and the view group
 * that holds the ad's overlay. [getAdDisplayContainer] hands its [VideoAdPlayer] to a [VideoAdsManager].
 */
class OutStreamVideoAdPlayback @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    sealed class CoverOption {
        class Visible(val drawable: Drawable?) : CoverOption()
    }

    private val textureView = ResizableTextureView(context)
    private val coverView = ImageView(context)
    private val dimView = View(context)
    private val adContainer = FrameLayout(context)
    private val videoPlayer: VideoPlayer = VideoPlayer.create(context)
    private val listeners = CopyOnWriteArrayList<VideoAdPlayer.VideoAdPlayerListener>()

    private var adMediaInfo: ResolvedAdMediaInfo? = null
    private var adState = VideoAdState.STATE_NONE
    private var startPositionMs = 0L
    private var saveLastFrameOnSuspend = false

    private val playerListener = object : VideoPlayer.PlayerListener {
        override fun onPlaybackStateChanged(playbackState: PlaybackState) {
            val info = adMediaInfo ?: return
            when (playbackState) {
                PlaybackState.PREPARING -> listeners.forEach { it.onBuffering(info) }
                PlaybackState.PREPARED -> listeners.forEach { it.onPrepared(info) }
                PlaybackState.PLAYING -> {
                    val previous = adState
                    adState = VideoAdState.STATE_PLAYING
                    coverView.visibility = GONE
                    if (previous == VideoAdState.STATE_PAUSED) {
                        listeners.forEach { it.onResume(info) }
                    } else {
                        listeners.forEach { it.onPlay(info) }
                    }
                }
                PlaybackState.PAUSED -> if (adState == VideoAdState.STATE_PLAYING) {
                    adState = VideoAdState.STATE_PAUSED
                    listeners.forEach { it.onPause(info) }
                }
                PlaybackState.ENDED -> {
                    adState = VideoAdState.STATE_ENDED
                    coverView.visibility = VISIBLE
                    listeners.forEach { it.onEnded(info) }
                }
                PlaybackState.IDLE -> Unit
            }
        }

        override fun onMuteChanged(muted: Boolean) {
            val info = adMediaInfo ?: return
            listeners.forEach { it.onMuteChanged(info, muted) }
        }

        override fun onRenderedFirstFrame() {
            coverView.visibility = GONE
        }

        override fun onPlayerError(error: Throwable) {
            val info = adMediaInfo ?: return
            listeners.forEach { it.onError(info, VideoAdPlayError(VideoAdErrorCode.VIDEO_PLAY_ERROR, error)) }
        }
    }

    private val videoAdPlayer = object : VideoAdPlayer {
        override fun getAdProgress(): VideoProgressUpdate {
            val state = videoPlayer.playbackState
            return if (adMediaInfo == null || state == PlaybackState.IDLE || state == PlaybackState.PREPARING) {
                VideoProgressUpdate.NOT_READY
            } else {
                VideoProgressUpdate(videoPlayer.currentPosition, videoPlayer.bufferedPosition, videoPlayer.duration)
            }
        }

        override fun addListener(listener: VideoAdPlayer.VideoAdPlayerListener) {
            listeners.add(listener)
        }

        override fun removeListener(listener: VideoAdPlayer.VideoAdPlayerListener) {
            listeners.remove(listener)
        }

        override fun loadAd(adMediaInfo: ResolvedAdMediaInfo, adPodInfo: ResolvedAdPodInfo) {
            this@OutStreamVideoAdPlayback.adMediaInfo = adMediaInfo
            adState = VideoAdState.STATE_NONE
            prepare()
        }

        override fun playAd(adMediaInfo: ResolvedAdMediaInfo) {
            if (videoPlayer.playbackState == PlaybackState.IDLE) prepare()
            videoPlayer.play()
        }

        override fun pauseAd(adMediaInfo: ResolvedAdMediaInfo) {
            videoPlayer.pause()
        }

        override fun stopAd(adMediaInfo: ResolvedAdMediaInfo) {
            adState = VideoAdState.STATE_NONE
            startPositionMs = 0L
            videoPlayer.stop()
        }

        override fun seekTo(adMediaInfo: ResolvedAdMediaInfo, positionMs: Long) {
            this@OutStreamVideoAdPlayback.seekTo(positionMs)
        }

        override fun release() {
            adState = VideoAdState.STATE_NONE
            videoPlayer.release()
        }

        override fun mute(mute: Boolean) {
            videoPlayer.mute(mute)
        }

        override fun isMuted(): Boolean = videoPlayer.isMuted

        override fun isEnded(): Boolean = this@OutStreamVideoAdPlayback.isEnded

        override fun getVolume(): Int = (videoPlayer.volume * 100).toInt()
    }

    val adProgress: VideoProgressUpdate
        get() = videoAdPlayer.getAdProgress()

    val audioFocusManager: AudioFocusManager?
        get() = videoPlayer.audioFocusManager

    /** The frame on the texture, when there is one. */
    val currentFrame: Bitmap?
        get() = if (textureView.isAvailable) textureView.bitmap else null

    val isEnded: Boolean
        get() = videoPlayer.playbackState == PlaybackState.ENDED

    val isMuted: Boolean
        get() = videoPlayer.isMuted

    val isPlaying: Boolean
        get() = videoPlayer.isPlaying()

    val playWhenReady: Boolean
        get() = videoPlayer.playWhenReady

    init {
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        addView(coverView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(dimView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(adContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        coverView.scaleType = ImageView.ScaleType.FIT_CENTER
        dimView.visibility = GONE
        videoPlayer.setVideoTextureView(textureView)
        videoPlayer.addPlayerListener(playerListener)
    }

    /**
     * Sets the player up for [adsRequest] (mute, auto play), from [adProgress] when continuing an earlier
     * playback. [saveLastFrame] is accepted for the callers: no frame is drawn, so the cover shows until playback
     * starts either way.
     */
    fun initialize(
        adsRequest: VideoAdsRequest,
        adProgress: VideoProgressUpdate?,
        bufferDurationsMs: BufferDurationsMs,
        coverOption: CoverOption,
        overlayColor: Int? = null,
        @Suppress("UNUSED_PARAMETER") saveLastFrame: Boolean = false,
    ) {
        videoPlayer.mute(adsRequest.adWillPlayMuted)
        videoPlayer.playWhenReady = adsRequest.adWillAutoPlay
        videoPlayer.setBufferDurationsMs(bufferDurationsMs)
        startPositionMs = adProgress?.currentTimeMillis?.coerceAtLeast(0L) ?: 0L
        when (coverOption) {
            is CoverOption.Visible -> coverView.setImageDrawable(coverOption.drawable)
        }
        coverView.visibility = VISIBLE
        if (overlayColor != null) {
            dimView.setBackgroundColor(overlayColor)
            dimView.visibility = VISIBLE
        } else {
            dimView.visibility = GONE
        }
    }

    fun getAdDisplayContainer(companionAdSlot: CompanionAdSlot? = null): VideoAdDisplayContainer =
        VideoAdDisplayContainer(adContainer, videoAdPlayer, companionAdSlot)

    fun setAspectRatio(aspectRatio: Float) {
        textureView.aspectRatio = aspectRatio
    }

    fun setSaveLastFrameOnSuspend(saveLastFrameOnSuspend: Boolean) {
        this.saveLastFrameOnSuspend = saveLastFrameOnSuspend
    }

    /** Pauses the ad and lets go of the media (the cover shows the last frame if so asked); [restore] resumes. */
    fun suspend(adsManager: VideoAdsManager) {
        if (saveLastFrameOnSuspend) currentFrame?.let { coverView.setImageBitmap(it) }
        release(adsManager)
    }

    /** Like [suspend], showing the cover as it is. */
    fun stop(adsManager: VideoAdsManager) {
        release(adsManager)
    }

    /** Prepares the media again where it was left and, when [playWhenReady], resumes the ad. */
    fun restore(adsManager: VideoAdsManager, playWhenReady: Boolean) {
        if (adMediaInfo != null && videoPlayer.playbackState == PlaybackState.IDLE) prepare()
        if (playWhenReady) adsManager.resume()
    }

    fun seekTo(positionMs: Long) {
        startPositionMs = positionMs.coerceAtLeast(0L)
        videoPlayer.seekTo(positionMs)
    }

    fun mute(mute: Boolean) {
        videoPlayer.mute(mute)
    }

    fun destroy() {
        videoPlayer.removePlayerListener(playerListener)
        videoPlayer.release()
        listeners.clear()
        adMediaInfo = null
        adState = VideoAdState.STATE_NONE
        adContainer.removeAllViews()
    }

    private fun release(adsManager: VideoAdsManager) {
        coverView.visibility = VISIBLE
        // An ended ad keeps its state (and its last frame) so that it still reads as ended.
        if (isEnded || videoPlayer.playbackState == PlaybackState.IDLE) return
        adsManager.pause()
        startPositionMs = videoPlayer.currentPosition.coerceAtLeast(0L)
        videoPlayer.stop()
    }

    private fun prepare() {
        val info = adMediaInfo ?: return
        videoPlayer.setVideoPath(info.mediaUrl)
        videoPlayer.setMaxBitrateKbps(info.maxBitrateKbps)
        videoPlayer.seekTo(startPositionMs)
    }
}
