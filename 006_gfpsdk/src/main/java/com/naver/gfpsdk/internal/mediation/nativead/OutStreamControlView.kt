/*
 * Provides playback controls for out-stream video, where the play button fades out. The init block
 * builds a 500 ms ease-in alpha animation from 1 to 0 on the playback button and hands it to the
 * parent through fadeAnimator. Taps show the controls again by setting the parent's state. The
 * constructor is private, so instances come only from ControlViewFactory, which uses the
 * out-stream control layout.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.os.SystemClock
import android.view.View
import androidx.annotation.LayoutRes
import com.naver.ads.animation.CubicBezierInterpolator
import com.naver.ads.video.VideoAdState
import com.naver.ads.video.player.ResolvedAdViewGroup
import com.naver.gfpsdk.mediation.nda.R

@SuppressLint("ViewConstructor")
internal class OutStreamControlView private constructor(
    context: Context,
    @LayoutRes
    layout: Int
) : PlayerControlsView(context, layout) {
    init {
        val fadeAnimator = ObjectAnimator.ofFloat(playbackButton, View.ALPHA, 1.0f, 0.0f).apply {
            duration = 500
            interpolator = CubicBezierInterpolator.EASE_IN
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) { }

                override fun onAnimationEnd(animator: Animator) {
                    // The button is set to GONE after the fade, not just left transparent, so it
                    // takes no layout space and no touches.
                    playbackButton.visibility = View.GONE
                }

                override fun onAnimationCancel(animator: Animator) {}

                override fun onAnimationStart(animator: Animator) {}
            })
        }
        this.fadeAnimator = fadeAnimator
    }

    /**
     * Taps after playback has ended are ignored. While playing, the controls are shown from the
     * current uptime and fade HIDE_DELAY_MS later. In any other state Long.MAX_VALUE is used, so
     * they never fade.
     */
    override fun onClick(v: View?) {
        if (lastState != VideoAdState.STATE_ENDED) {
            val shownAt = when (lastState) {
                VideoAdState.STATE_PLAYING -> SystemClock.uptimeMillis()
                else -> Long.MAX_VALUE
            }
            state = ControlsState.Show(shownAt)
        }
    }

    /**
     * Supplies the layout resource the private constructor needs.
     */
    class ControlViewFactory : ResolvedAdViewGroup.Factory {
        @LayoutRes
        val layoutRes: Int = R.layout.gfp__ad__out_stream_video_control_view

        override fun create(context: Context): ResolvedAdViewGroup {
            return OutStreamControlView(context, layoutRes)
        }
    }
}
