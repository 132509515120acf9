// Stand-in for the base library's VideoPlayer contract (com.naver.ads.video.player): written from the callers in this project.
package com.naver.ads.video.player

import android.content.Context
import android.net.Uri
import android.view.TextureView
import com.naver.ads.video.AudioFocusManager

enum class PlaybackState {
    IDLE,
    PREPARING,
    PREPARED,
    PLAYING,
    PAUSED,
    ENDED,
}

/** Buffering bounds handed to the player; kept for the player, which buffers nothing itself. */
data class BufferDurationsMs(val backBufferDurationMs: Int = 0)

/**
 * A video player. [play], [pause], [stop], [release] and [mute] are the public entry points; subclasses do the
 * work in the matching `*Internal` methods and tell their [PlayerListener]s about the changes.
 * [create] gives the device's player, here a stand-in that decodes nothing (see StandInVideoPlayer).
 */
abstract class VideoPlayer(protected val context: Context) {

    interface PlayerListener {
        fun onPlaybackStateChanged(playbackState: PlaybackState)

        fun onMuteChanged(muted: Boolean)

        fun onRenderedFirstFrame()

        fun onPlayerError(error: Throwable)
    }

    abstract val audioFocusManager: AudioFocusManager?

    /** Whether playback proceeds once the media is prepared. */
    abstract var playWhenReady: Boolean

    abstract val bufferedPosition: Long

    abstract val currentPosition: Long

    abstract val duration: Long

    abstract val playbackState: PlaybackState

    abstract val volume: Float

    abstract val isMuted: Boolean

    abstract fun isLoading(): Boolean

    abstract fun isPlaying(): Boolean

    abstract fun isOnRenderedFirstFrameSupported(): Boolean

    abstract fun addPlayerListener(listener: PlayerListener)

    abstract fun removePlayerListener(listener: PlayerListener)

    abstract fun seekTo(positionMillis: Long)

    abstract fun setBufferDurationsMs(bufferDurationsMs: BufferDurationsMs)

    abstract fun setMaxBitrateKbps(maxBitrateKbps: Int)

    abstract fun setVideoPath(uri: Uri)

    abstract fun setVideoPath(uri: String)

    abstract fun setVideoTextureView(textureView: TextureView)

    abstract fun setVolume(volume: Float)

    protected abstract fun muteInternal(mute: Boolean)

    protected abstract fun pauseInternal()

    protected abstract fun playInternal()

    protected abstract fun releaseInternal()

    protected abstract fun stopInternal()

    fun play() {
        playInternal()
    }

    fun pause() {
        pauseInternal()
    }

    fun stop() {
        stopInternal()
    }

    fun release() {
        audioFocusManager?.disable()
        releaseInternal()
    }

    fun mute(mute: Boolean) {
        muteInternal(mute)
    }

    companion object {
        /** Whether players may cache media (set from the provider options; the stand-in caches nothing). */
        @JvmStatic
        var isCacheEnabled: Boolean = false

        @JvmStatic
        fun create(context: Context): VideoPlayer = StandInVideoPlayer(context)
    }
}

/** The media cache of the device's player; the stand-in player has none, so there is no instance. */
class VideoCacheManager private constructor() {
    private var cacheSizeMb = 0

    fun setCacheSizeMb(cacheSizeMb: Int) {
        this.cacheSizeMb = cacheSizeMb
    }

    companion object {
        @JvmStatic
        fun getInstance(): VideoCacheManager? = null
    }
}
