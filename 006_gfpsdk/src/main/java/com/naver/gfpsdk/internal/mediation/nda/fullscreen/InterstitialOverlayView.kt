/*
 * Overlays an interstitial video with mute, time bar, call-to-action, privacy icon and a
 * close/skip control, and decides when closing becomes possible. bindAd derives skipOffsetMillis
 * from the request extras and the ad duration, and may swap the close button for a
 * CircularCountdownView through addCloseButton. updateProgress then counts toward that offset on
 * each tick until the closeShown latch flips and the close control is revealed. Close clicks
 * dispatch PlayerEvent.Close, while skip clicks start the disappear animation with
 * PlayerEvent.Skip.
 */
package com.naver.gfpsdk.internal.mediation.nda.fullscreen

import android.animation.AnimatorSet
import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.naver.ads.video.VideoAdsRequest
import com.naver.ads.video.player.PlayerEvent
import com.naver.ads.video.vast.ResolvedAd
import com.naver.gfpsdk.internal.mediation.nativead.CircularCountdownView
import com.naver.gfpsdk.mediation.nda.R
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

@SuppressLint("ViewConstructor")
internal class InterstitialOverlayView @JvmOverloads constructor(
    context: Context,
    private val adOption: FullScreenAd.FullScreenAdOption? = null,
) : AbstractFullScreenVideoView(context) {

    /**
     * Assigned in setupViews; bindCtaClick, bindAd and updateProgress all dereference it, so
     * lateinit access throws if they run before it is set.
     */
    private lateinit var closeButton: InterstitialCloseButton

    /**
     * Non-null only after addCloseButton; its presence selects the ring branch in bindAd,
     * updateProgress and the accessibility text.
     */
    private var countdownView: CircularCountdownView? = null

    /**
     * One-way latch: once the close control is revealed, updateProgress returns at once and the
     * spoken skip text is dropped.
     */
    private var closeShown = false

    override fun setupViews() {
        LayoutInflater.from(context).inflate(R.layout.gfp__ad__interstitial_overlay, this)

        muteControlButton = findViewById(R.id.gfp__ad__interstitial_mute_control_button)
        closeButton = findViewById(R.id.gfp__ad__interstitial_close_button)
        timeBar = findViewById(R.id.gfp__ad__interstitial_time_bar)
        ctaButton = findViewById(R.id.gfp__ad__interstitial_cta_button)
        adChoice = findViewById(R.id.gfp__ad__interstitial_privacy_icon)
    }

    override fun bindCtaClick() {
        super.bindCtaClick()

        closeButton.setCloseClickListener {
            dispatchEvent(PlayerEvent.Close)
        }

        closeButton.setSkipClickListener {
            runDisappearComponentsAnimation(PlayerEvent.Skip)
        }
    }

    override fun bindAd(trackingProvider: ResolvedAd, adsRequest: VideoAdsRequest) {
        // A null extra bundle or a missing key yields 0, and an unknown duration also becomes 0.
        val skipAfter: Int = (adsRequest.extra?.getInt("skipAfter") ?: 0)
        val skipMin: Int = (adsRequest.extra?.getInt("skipMin") ?: 0)

        val durationMs = getLinearDuration(trackingProvider) ?: 0L
        val isSkipVisible = durationMs >= skipMin * 1000L

        // The ring replaces the close button when the ad is shorter than skipMin seconds, when no
        // option is given, or when the option does not mark the ad as skippable.
        val isSkipAppear = !isSkipVisible ||
            adOption == null || adOption.interstitialInfo?.adSkippAble != true
        if (isSkipAppear) {
            addCloseButton()
        }

        // Example: skipAfter 5, skipMin 10 and a 30000 ms duration give an offset of 5000 ms; with
        // an 8000 ms duration isSkipVisible is false, the ring is added and the offset falls back
        // to 8000 ms.
        val skipOffsetMillis = if (skipAfter > 0 && isSkipVisible) {
            skipAfter * 1000L
        } else {
            durationMs
        }
        this.skipOffsetMillis = skipOffsetMillis
        if (this.skipOffsetMillis > 0) {
            // Capped at the duration and truncated, so a 5000 ms offset on a 3500 ms ad shows 3.
            val totalSeconds = (skipOffsetMillis.coerceAtMost(durationMs) / 1000L).toInt()
            if (countdownView != null) {
                countdownView!!.setCountAndProgress(totalSeconds, 0f)
            } else {
                closeButton.updateCloseButtonState(false, totalSeconds)
            }
        }
    }

    override fun updateProgress(currentTimeMillis: Long, durationTimeMillis: Long) {
        if (closeShown) {
            return
        }
        // An offset that is zero or not shorter than the duration falls back to the duration, so
        // the target never exceeds it.
        val targetMillis = if (skipOffsetMillis > 0 && skipOffsetMillis < durationTimeMillis) {
            skipOffsetMillis
        } else {
            durationTimeMillis
        }
        val remainingMs = max(0L, targetMillis - currentTimeMillis)
        // Rounded to the nearest second: 400 ms left reads 0, while 600 ms reads 1.
        val remainingSec = (remainingMs / 1000f).roundToInt()

        val ring = countdownView
        if (ring != null) {
            val progress = if (targetMillis > 0) {
                min(1.0f, currentTimeMillis.toFloat() / targetMillis)
            } else {
                0f
            }
            ring.animateCountdown(remainingSec, progress)
            // Opens once under half a second remains and at least 90% has elapsed, e.g. target
            // 5000 ms at 4600 ms gives 0 s and 0.92.
            if (remainingSec <= 0 && progress >= 0.9f) {
                closeShown = true
                ring.animateFadeOut()
                closeButton.isVisible = true
                closeButton.showCloseButtonAnimated(isCompanionShown())
            }
        } else {
            // Without the ring, the swap waits until no time remains; until then the button shows
            // the rounded seconds.
            if (remainingMs <= 0) {
                closeShown = true
                closeButton.animateCloseButtonSwap(isCompanionShown())
            } else {
                closeButton.updateCountdown(remainingSec)
            }
        }
    }

    override fun hideCompanionComponents() {
        closeButton.isGone = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo?) {
        super.onInitializeAccessibilityNodeInfo(info)

        // Remaining time is spoken only while the button itself counts down, not while the ring is
        // visible or after close is shown.
        val skipText = if (countdownView?.isVisible == true || closeShown) {
            ""
        } else {
            closeButton.getDisplayedText()
        }

        info?.setContentDescription(
            resources.getString(R.string.gfp__ad__interstitial_ad_desc) + ' ' + skipText
        )
    }

    override fun runDisappearComponentsAnimation(eventToDispatch: PlayerEvent?) {
        // A null event with companionAdWillDisplayWithoutSkip false skips the base animation,
        // resets animatorSet to an empty set and reveals the close button directly.
        if (!companionAdWillDisplayWithoutSkip && eventToDispatch == null) {
            animatorSet = AnimatorSet()
            closeButton.showCloseButtonAnimated(isCompanionShown())
            return
        }
        super.runDisappearComponentsAnimation(eventToDispatch)
    }

    // Hides the close button and shows a circular countdown in its parent instead.
    @SuppressLint("RtlHardcoded")
    private fun addCloseButton() {
        closeButton.isGone = true

        val parent = closeButton.parent as? FrameLayout

        val countdown = CircularCountdownView(context)
        countdownView = countdown

        val margin = countdown.context.resources.getDimensionPixelSize(
            R.dimen.gfp__ad__fullscreen_video_close_icon_margin
        )
        val horizontalMargin = countdown.context.resources.getDimensionPixelSize(
            R.dimen.gfp__ad__fullscreen_video_button_horizontal_margin
        )

        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply {
            // RIGHT rather than END keeps the ring top-right even in right-to-left layouts; the
            // right margin adds the horizontal button margin to the icon margin.
            gravity = Gravity.RIGHT or Gravity.TOP
            val regularMargin: Int = margin
            val rightMargin: Int = regularMargin + horizontalMargin
            val bottomMargin: Int = regularMargin

            topMargin = margin
            this.rightMargin = rightMargin
            this.bottomMargin = bottomMargin
        }

        countdown.layoutParams = params
        countdown.isVisible = true
        countdown.setOnClickListener(null)
        parent?.addView(countdown)
    }
}
