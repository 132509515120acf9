// Plain stand-in for the device's video player behind VideoPlayer.create (com.naver.ads.video.player): decodes nothing.
package com.naver.ads.video.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.TextureView
import com.naver.ads.video.AudioFocusManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Moves through the playback states and advances the position with the clock on a main-thread Handler, as a
 * player would, without reading or drawing the media. A media's length is what the ad declared for it
 * ([setMediaDuration]); a media of unknown length plays until it is paused or stopped.
 */
internal class StandInVideoPlayer(context: Context) : VideoPlayer(context) {

    private val handler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<PlayerListener>()
    private var state = PlaybackState.IDLE
    private var positionMs = 0L
    private var durationMs = UNKNOWN
    private var lastTickUptimeMs = 0L
    private var firstFrameRendered = false
    private var muted = false
    private var currentVolume = 1f

    private val prepared = Runnable {
        if (state == PlaybackState.PREPARING) {
            setState(PlaybackState.PREPARED)
            if (playWhenReady) startPlaying()
        }
    }

    private val tick = object : Runnable {
        override fun run() {
            advance()
            if (state == PlaybackState.PLAYING) handler.postDelayed(this, TICK_MS)
        }
    }

    override val audioFocusManager: AudioFocusManager = AudioFocusManager(context)

    override var playWhenReady: Boolean = false

    override val currentPosition: Long
        get() = if (state == PlaybackState.PLAYING) {
            clamp(positionMs + SystemClock.uptimeMillis() - lastTickUptimeMs)
        } else {
            positionMs
        }

    /**
     * Counts the whole declared length as buffered, since nothing is loaded; a real player reports
     * only what it has fetched.
     */
    override val bufferedPosition: Long
        get() = if (durationMs >= 0) durationMs else currentPosition

    override val duration: Long
        get() = durationMs

    override val playbackState: PlaybackState
        get() = state

    override val volume: Float
        get() = currentVolume

    override val isMuted: Boolean
        get() = muted

    override fun isLoading(): Boolean = state == PlaybackState.PREPARING

    override fun isPlaying(): Boolean = state == PlaybackState.PLAYING

    override fun isOnRenderedFirstFrameSupported(): Boolean = true

    override fun addPlayerListener(listener: PlayerListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    override fun removePlayerListener(listener: PlayerListener) {
        listeners.remove(listener)
    }

    override fun setVideoPath(uri: Uri) {
        setVideoPath(uri.toString())
    }

    override fun setVideoPath(uri: String) {
        handler.removeCallbacks(tick)
        handler.removeCallbacks(prepared)
        positionMs = 0L
        // The length is the one declared through setMediaDuration and is never read from the file;
        // without it the length stays -1 and playback never reaches ENDED.
        durationMs = MEDIA_DURATIONS[uri] ?: UNKNOWN
        firstFrameRendered = false
        setState(PlaybackState.PREPARING)
        // Preparation ends on the next main-loop turn without opening the URL, so onPlayerError is
        // never called here.
        handler.post(prepared)
    }

    override fun seekTo(positionMillis: Long) {
        positionMs = clamp(positionMillis.coerceAtLeast(0L))
        lastTickUptimeMs = SystemClock.uptimeMillis()
    }

    override fun setBufferDurationsMs(bufferDurationsMs: BufferDurationsMs) {
    }

    override fun setMaxBitrateKbps(maxBitrateKbps: Int) {
    }

    /**
     * Ignores the view and draws nothing, while a real player renders its frames into it.
     */
    override fun setVideoTextureView(textureView: TextureView) {
    }

    override fun setVolume(volume: Float) {
        currentVolume = volume.coerceIn(0f, 1f)
    }

    override fun muteInternal(mute: Boolean) {
        if (muted != mute) {
            muted = mute
            listeners.forEach { it.onMuteChanged(mute) }
        }
    }

    override fun playInternal() {
        playWhenReady = true
        if (state == PlaybackState.PREPARED || state == PlaybackState.PAUSED || state == PlaybackState.ENDED) {
            startPlaying()
        }
    }

    override fun pauseInternal() {
        playWhenReady = false
        if (state == PlaybackState.PLAYING) {
            advance()
            handler.removeCallbacks(tick)
            if (state == PlaybackState.PLAYING) setState(PlaybackState.PAUSED)
        }
    }

    /** Drops the media from the pipeline; the position is kept for a later prepare and seek. */
    override fun stopInternal() {
        if (state == PlaybackState.PLAYING) advance()
        handler.removeCallbacks(tick)
        handler.removeCallbacks(prepared)
        setState(PlaybackState.IDLE)
    }

    override fun releaseInternal() {
        stopInternal()
        positionMs = 0L
        durationMs = UNKNOWN
        listeners.clear()
    }

    private fun startPlaying() {
        if (state == PlaybackState.ENDED || (durationMs >= 0 && positionMs >= durationMs)) positionMs = 0L
        lastTickUptimeMs = SystemClock.uptimeMillis()
        setState(PlaybackState.PLAYING)
        // The first frame is reported when playback first starts, though no frame is drawn.
        if (!firstFrameRendered) {
            firstFrameRendered = true
            listeners.forEach { it.onRenderedFirstFrame() }
        }
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, TICK_MS)
    }

    private fun advance() {
        if (state != PlaybackState.PLAYING) return
        val now = SystemClock.uptimeMillis()
        positionMs = clamp(positionMs + now - lastTickUptimeMs)
        lastTickUptimeMs = now
        if (durationMs >= 0 && positionMs >= durationMs) {
            handler.removeCallbacks(tick)
            setState(PlaybackState.ENDED)
        }
    }

    private fun clamp(position: Long): Long = if (durationMs >= 0) position.coerceAtMost(durationMs) else position

    private fun setState(newState: PlaybackState) {
        if (state != newState) {
            state = newState
            listeners.forEach { it.onPlaybackStateChanged(newState) }
        }
    }

    companion object {
        private const val UNKNOWN = -1L
        private const val TICK_MS = 100L
        private val MEDIA_DURATIONS = ConcurrentHashMap<String, Long>()

        /** Declares the length of the media at [url] (the ad's declared duration stands for the file's own). */
        fun setMediaDuration(url: String, durationMs: Long) {
            if (durationMs > 0) MEDIA_DURATIONS[url] = durationMs
        }
    }
}
