/*
 * Adapts an AdVideoPlayer to the VideoPlayer contract. Commands such as play, pause, seek, set
 * path and stop are forwarded to adVideoPlayer, while the playback state is kept locally in
 * currentPlaybackState. Every state change goes through setPlaybackState, which notifies
 * registered listeners only when the state actually differs. playInternal, pauseInternal and
 * releaseInternal set PLAYING, PAUSED and IDLE, and outside code reports PREPARING, PREPARED and
 * ENDED through the notify methods. Position, buffer and duration are read from adVideoPlayer only
 * in states that allow it, and are -1 otherwise.
 */
package com.naver.gfpsdk.internal.adplayer

import android.content.Context
import android.net.Uri
import android.view.TextureView
import androidx.annotation.VisibleForTesting
import com.naver.ads.NasLogger
import com.naver.ads.video.AudioFocusManager
import com.naver.ads.video.player.BufferDurationsMs
import com.naver.ads.video.player.PlaybackState
import com.naver.ads.video.player.VideoPlayer
import com.naver.gfpsdk.mediation.AdVideoPlayer

internal class InStreamVideoPlayer(
    private val adVideoPlayer: AdVideoPlayer,
    context: Context,
) : VideoPlayer(context) {

    @VisibleForTesting
    internal val playerListeners = mutableListOf<PlayerListener>()

    private var currentPlaybackState = PlaybackState.IDLE

    @VisibleForTesting
    fun currentState() = this.currentPlaybackState

    @VisibleForTesting
    fun setPlaybackState(state: PlaybackState) {
        // Repeated transitions are dropped, so calling playInternal twice sends a single PLAYING
        // event.
        if (currentPlaybackState != state) {
            currentPlaybackState = state
            // Listeners run synchronously in the order they were added, after the field is
            // updated, so a listener reading playbackState sees the new value.
            playerListeners.forEach { it.onPlaybackStateChanged(state) }
        }
    }

    override val audioFocusManager: AudioFocusManager?
        get() = null

    override var playWhenReady: Boolean = true

    override fun addPlayerListener(listener: PlayerListener) {
        playerListeners.add(listener)
    }

    override val bufferedPosition: Long
        get() = when {
            // In any other state, such as PREPARED or ENDED, -1 is returned without calling
            // adVideoPlayer.
            currentPlaybackState == PlaybackState.PAUSED || currentPlaybackState == PlaybackState.PLAYING -> adVideoPlayer.getBufferedTime().toLong()
            else -> -1L
        }

    override val currentPosition: Long
        get() = when {
            currentPlaybackState == PlaybackState.PAUSED || currentPlaybackState == PlaybackState.PLAYING -> adVideoPlayer.getCurrentPosition()
            else -> -1L
        }

    override val duration: Long
        get() = when {
            // Duration is also read in PREPARED, so it is available before playback starts, while
            // the current and buffered positions stay -1 until PLAYING or PAUSED.
            currentPlaybackState == PlaybackState.PAUSED || currentPlaybackState == PlaybackState.PLAYING || currentPlaybackState == PlaybackState.PREPARED -> adVideoPlayer.getDuration()
            else -> -1L
        }

    override val playbackState: PlaybackState
        get() = currentPlaybackState

    override val volume: Float
        get() = adVideoPlayer.getVolume()

    override fun isLoading(): Boolean {
        return currentPlaybackState == PlaybackState.PREPARING
    }

    override val isMuted: Boolean = false

    override fun isPlaying(): Boolean {
        return currentPlaybackState == PlaybackState.PLAYING
    }

    override fun isOnRenderedFirstFrameSupported(): Boolean {
        return false
    }

    override fun muteInternal(mute: Boolean) {
    }

    override fun pauseInternal() {
        // The state is set before adVideoPlayer.pause() runs, so listeners hear PAUSED before the
        // underlying player acts.
        setPlaybackState(PlaybackState.PAUSED)
        adVideoPlayer.pause()

    }

    override fun playInternal() {
        setPlaybackState(PlaybackState.PLAYING)
        adVideoPlayer.play()
    }

    override fun releaseInternal() {
        // Only the local state is reset and listeners are notified; adVideoPlayer itself receives
        // no call here.
        setPlaybackState(PlaybackState.IDLE)
    }

    override fun removePlayerListener(listener: PlayerListener) {
        playerListeners.remove(listener)
    }

    override fun seekTo(positionMillis: Long) {
        // Seeking leaves currentPlaybackState unchanged.
        adVideoPlayer.seekTo(positionMillis)
    }

    override fun setBufferDurationsMs(bufferDurationsMs: BufferDurationsMs) {
    }

    override fun setMaxBitrateKbps(maxBitrateKbps: Int) {
    }

    override fun setVideoPath(uri: Uri) {
        // The Uri is reduced to its string and sent through the String overload.
        setVideoPath(uri.toString())
    }

    override fun setVideoPath(uri: String) {
        adVideoPlayer.setVideoPath(uri)
    }

    override fun setVideoTextureView(textureView: TextureView) {
    }

    override fun stopInternal() {
        // The state is left unchanged, so the getters keep reading from adVideoPlayer if the state
        // was PLAYING or PAUSED.
        adVideoPlayer.stopPlayback()
    }

    /**
     * Example: notifyPreparing, notifyPrepared, then playInternal yields the listener events
     * PREPARING, PREPARED, PLAYING in that order.
     */
    fun notifyPreparing() {
        setPlaybackState(PlaybackState.PREPARING)
    }

    fun notifyPrepared() {
        setPlaybackState(PlaybackState.PREPARED)
    }

    fun notifyEnded() {
        setPlaybackState(PlaybackState.ENDED)
    }

    @Deprecated("Typically mute is used to control the volume")
    override fun setVolume(volume: Float) {
        // The requested volume is ignored and only a warning is logged; the volume getter still
        // reads from adVideoPlayer.
        NasLogger.w(
            "InStreamVideoAdPlayer",
            "setVolume is not supported in InStreamVideoAdPlayer"
        )
    }

    companion object {
        private const val NO_POSITION = -1L
    }
}
