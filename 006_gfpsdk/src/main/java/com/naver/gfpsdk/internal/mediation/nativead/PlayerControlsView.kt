/*
 * Draws play/pause, rewind and mute controls and an elapsed-time text over a video ad, and keeps
 * them in step with the player. bindAd wires each button to flip its selected flag and dispatch
 * the matching PlayerEvent. internalUpdate maps each VideoAdState it receives onto a ControlsState
 * and resyncs the selected flags, accessibility descriptions and position text. The state setter
 * applies each ControlsState to the playback button. hideControlsIfTimedOut moves a Show state to
 * Fading once HIDE_DELAY_MS has passed, and this check runs only when internalUpdate does.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.animation.Animator
import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.naver.ads.video.R as VideoR
import com.naver.ads.video.TimeUtils
import com.naver.ads.video.VideoAdState
import com.naver.ads.video.VideoAdsRenderingOptions
import com.naver.ads.video.VideoAdsRequest
import com.naver.ads.video.VideoProgressUpdate
import com.naver.ads.video.player.PlayerEvent
import com.naver.ads.video.player.ResolvedAdViewGroup
import com.naver.ads.video.player.TrackingProvider
import com.naver.ads.video.player.VideoTimeBar
import com.naver.ads.video.vast.ResolvedAd
import com.naver.gfpsdk.mediation.nda.R

internal abstract class PlayerControlsView(
    context: Context,
    @LayoutRes private val layoutId: Int,
) : ResolvedAdViewGroup(context), View.OnClickListener {

    val playbackButton: ImageButton
    val rewindButton: ImageView
    val muteButton: ImageButton
    val timeBar: VideoTimeBar
    val progressText: TextView

    /**
     * Started on entering Fading; while it is null, hideControlsIfTimedOut never moves the
     * controls to Fading.
     */
    var fadeAnimator: Animator? = null

    var state: ControlsState = ControlsState.Hidden
        set(value) {
            // Any running fade is cancelled first, so leaving Fading doesn't leave the animation
            // running, and re-entering Fading starts it afresh.
            cancelFadeAnimation()
            when (value) {
                ControlsState.Fading -> {
                    playbackButton.visibility = View.VISIBLE
                    fadeAnimator?.start()
                }

                is ControlsState.Show -> {
                    playbackButton.visibility = View.VISIBLE
                    playbackButton.alpha = 1f
                }

                ControlsState.Hidden -> {
                    playbackButton.visibility = View.GONE
                    playbackButton.alpha = 0f
                }
            }

            field = value
        }

    sealed interface ControlsState {
        /**
         * An animation is scheduled to hide the controls.
         */
        object Fading : ControlsState

        /**
         * Controls are shown ([View.VISIBLE]). [lastUpdateTimeMillis] indicates when the controls were shown. If
         * controls are paused, [lastUpdateTimeMillis] is [Long.MAX_VALUE].
         */
        data class Show(val lastUpdateTimeMillis: Long) : ControlsState

        /**
         * Controls are [hidden][View.GONE].
         */
        object Hidden : ControlsState
    }

    init {
        // The layout at layoutId must contain all five ids looked up below, with time_bar being a
        // VideoTimeBar.
        LayoutInflater.from(context).inflate(layoutId, this)
        playbackButton =
            findViewById(R.id.playback_control_button)
        rewindButton = findViewById(R.id.rewind_button)
        muteButton = findViewById(R.id.mute_control_button)
        timeBar = findViewById<View>(R.id.time_bar) as VideoTimeBar
        progressText = findViewById(R.id.position)
    }

    override fun initialize(
        trackingProvider: ResolvedAd,
        adsRequest: VideoAdsRequest,
        adsRenderingOptions: VideoAdsRenderingOptions,
    ) {
        // The overlay is bound to the resolved ad that the ads manager plays.
        bindAd(trackingProvider, adsRequest, adsRenderingOptions)
    }

    open fun bindAd(
        trackingProvider: ResolvedAd,
        adsRequest: VideoAdsRequest,
        adsRenderingOptions: VideoAdsRenderingOptions,
    ) {
        // The request's autoplay and mute flags seed the selected states before any player update
        // arrives.
        val autoPlay = adsRequest.adWillAutoPlay
        val muted = adsRequest.adWillPlayMuted

        playbackButton.isSelected = autoPlay
        // Selected means playing, and the flag is read before it flips. A click while playing sets
        // it false and dispatches Pause; a click while paused dispatches Play.
        playbackButton.setOnClickListener {
            val isPlaying = it.isSelected
            it.isSelected = !it.isSelected
            dispatchEvent(if (isPlaying) PlayerEvent.Pause else PlayerEvent.Play)
            updatePlaybackDescription()
        }
        updatePlaybackDescription()
        rewindButton.setOnClickListener {
            dispatchEvent(PlayerEvent.Rewind)
        }
        muteButton.isSelected = muted
        // Same toggle for mute: selected means muted, so a click while muted dispatches Unmute.
        muteButton.setOnClickListener {
            val isMuted = it.isSelected
            it.isSelected = !it.isSelected
            dispatchEvent(if (isMuted) PlayerEvent.Unmute else PlayerEvent.Mute)
            updateMuteDescription()
        }
        updateMuteDescription()

        // Clicks on the overlay itself, outside the buttons, go to this object's onClick.
        setOnClickListener(this)
    }

    /**
     * Controls change only when the state differs from lastState; the mute flag, position and
     * timeout check still run on every update.
     */
    override fun internalUpdate(state: VideoAdState, adProgress: VideoProgressUpdate, muted: Boolean) {
        if (lastState != state) {
            val newState = if (state == VideoAdState.STATE_ENDED) {
                rewindButton.visibility = View.VISIBLE
                cancelFadeAnimation()
                ControlsState.Hidden
            } else {
                rewindButton.visibility = View.GONE
                when (state) {
                    VideoAdState.STATE_PLAYING -> {
                        playbackButton.isSelected = true
                        // Playing stamps the current uptime, which starts the HIDE_DELAY_MS
                        // countdown.
                        ControlsState.Show(SystemClock.uptimeMillis())
                    }

                    VideoAdState.STATE_PAUSED -> {
                        playbackButton.isSelected = false
                        // Paused uses Long.MAX_VALUE, so the elapsed time in
                        // hideControlsIfTimedOut is always negative and a paused overlay never
                        // fades.
                        ControlsState.Show(Long.MAX_VALUE)
                    }

                    else -> {
                        // Every other player state hides the controls.
                        ControlsState.Hidden
                    }
                }
            }
            this.state = newState
            updatePlaybackDescription()
        }
        // Mute follows the player's reported value on each update, overriding any earlier click
        // toggle.
        muteButton.isSelected = muted
        updateMuteDescription()

        progressText.text = TimeUtils.convertMillisToString(adProgress.currentTimeMillis).replace(":", "\uEE01")

        hideControlsIfTimedOut()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Once playback has a state, touches are left to the child controls
        return if (lastState != VideoAdState.STATE_NONE) {
            false
        } else {
            // Before the player reports any state, interception falls to the ResolvedAdViewGroup
            // default.
            super.onInterceptTouchEvent(ev)
        }
    }

    /**
     * Check if controls should be hidden and transition to the fading state.
     */
    private fun hideControlsIfTimedOut() {
        // No fade animator, skip check
        fadeAnimator ?: return

        // Only a Show state carries a timestamp. Fading and Hidden return here, so each Show can
        // enter Fading only once.
        val timestampMillis = (state as? ControlsState.Show)?.lastUpdateTimeMillis ?: return
        // Example: if shown at uptime 10000, an update at 12999 keeps the controls shown, while
        // one at 13000 or later starts the fade, since 13000 - 10000 >= 3000.
        if (SystemClock.uptimeMillis() - timestampMillis >= HIDE_DELAY_MS) {
            state = ControlsState.Fading
        }
    }

    /**
     * Cancels the fade animation that was previously started.
     */
    private fun cancelFadeAnimation() {
        fadeAnimator?.let { animator ->
            if (animator.isStarted) {
                animator.cancel()
            }
        }
    }

    /**
     * Describes the action a click would take: Pause while selected (playing), Play otherwise.
     */
    private fun updatePlaybackDescription() {
        playbackButton.contentDescription =
            if (playbackButton.isSelected) context.resources.getString(VideoR.string.naver__ads__player_pause_description)
            else context.resources.getString(VideoR.string.naver__ads__player_play_description)
    }

    /**
     * Likewise names the next action: Unmute while muted, Mute otherwise.
     */
    private fun updateMuteDescription() {
        muteButton.contentDescription =
            if (muteButton.isSelected) context.resources.getString(VideoR.string.naver__ads__player_unmute_description)
            else context.resources.getString(VideoR.string.naver__ads__player_mute_description)
    }

    companion object {
        /**
         * Milliseconds a playing overlay stays fully shown before it fades.
         */
        const val HIDE_DELAY_MS = 3000L
    }
}
