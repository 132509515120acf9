/*
 * Base overlay for a full-screen video ad. Subclasses build the views in setupViews and fill them
 * in bindAd. This class wires the mute toggle, the CTA click, the ad choices and the time bar skip
 * mark during initialize. Each internalUpdate pushes mute state and progress to the controls. Once
 * the remaining time drops to the fade duration, it starts a one-shot fade that hides the
 * controls, and the companion parts too if a companion is showing. setupViews runs from the init
 * block, before any subclass property initializers, so it must assign every lateinit view that
 * bindCtaClick and later calls touch.
 */
package com.naver.gfpsdk.internal.mediation.nda.fullscreen

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.view.MotionEvent
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.annotation.VisibleForTesting
import androidx.core.view.isGone
import com.naver.ads.util.ClickHandler
import com.naver.ads.util.DeviceUtils
import com.naver.ads.util.MeasureUtils
import com.naver.ads.video.VideoAdState
import com.naver.ads.video.VideoAdsRenderingOptions
import com.naver.ads.video.VideoAdsRequest
import com.naver.ads.video.VideoProgressUpdate
import com.naver.ads.video.player.PlayerEvent
import com.naver.ads.video.player.ResolvedAdViewGroup
import com.naver.ads.video.vast.ResolvedAd
import com.naver.ads.video.vast.ResolvedAdChoices
import com.naver.ads.video.vast.ResolvedCompanion
import com.naver.ads.video.vast.ResolvedLinear
import com.naver.gfpsdk.GfpAdChoicesView
import com.naver.gfpsdk.internal.ClickTrackingUtils
import com.naver.gfpsdk.mediation.nda.R

internal abstract class AbstractFullScreenVideoView(context: Context) : ResolvedAdViewGroup(context) {
    lateinit var adChoice: GfpAdChoicesView
    lateinit var muteControlButton: ImageButton
    lateinit var ctaButton: FrameLayout
    lateinit var timeBar: FullScreenVideoTimeBar
    var adIconView: ImageView? = null
    var animatorSet: AnimatorSet? = null
    /**
     * One interpolator instance is shared by the controls' fade-out and the ad icon's fade-in.
     */
    val interpolator = AccelerateInterpolator(1.3f)
    /**
     * Serves both as the fade-out length and as the lead time before the end at which
     * internalUpdate starts the fade.
     */
    val fadeDurationMillis = 500L
    /**
     * Set from the creatives in initialize; isCompanionShown also needs the shared
     * companionAdSelected flag to be true.
     */
    @VisibleForTesting
    var hasCompanionCreative = false
    /**
     * Applied in onMeasure only when the screen is at least ctaSmallestScreenWidth wide.
     */
    val ctaMaxWidth = context.resources.getDimensionPixelSize(R.dimen.gfp__ad__fullscreen_video_cta_button_max_width)
    val ctaSmallestScreenWidth =
        context.resources.getDimensionPixelSize(R.dimen.gfp__ad__fullscreen_video_cta_button_smallest_screen_width)
    /**
     * Read in initialize right after bindAd, so a value set during bindAd decides the time bar
     * mark; 0 means no mark.
     */
    var skipOffsetMillis = 0L
    var companionAdWillDisplayWithoutSkip = false

    /**
     * Holds true until initialize replaces it with the request's setting.
     */
    init {
        companionAdWillDisplayWithoutSkip = true
        setupViews()
        bindCtaClick()
        isFocusable = true
    }

    @VisibleForTesting
    abstract fun setupViews()

    open fun bindCtaClick() {
        ctaButton.setOnClickListener { dispatchEvent(PlayerEvent.Click) }
    }

    abstract fun bindAd(trackingProvider: ResolvedAd, adsRequest: VideoAdsRequest)

    abstract fun updateProgress(currentTimeMillis: Long, durationTimeMillis: Long)

    override fun initialize(
        trackingProvider: ResolvedAd,
        adsRequest: VideoAdsRequest,
        adsRenderingOptions: VideoAdsRenderingOptions
    ) {
        // The mute button is bound before bindAd, and hasCompanionCreative is set before it, so
        // subclasses can read both while binding.
        bindMuteButton(adsRequest)
        hasCompanionCreative = containsCompanion(trackingProvider)
        bindAd(trackingProvider = trackingProvider, adsRequest = adsRequest)
        // A missing linear duration becomes 0, which lets any positive offset through: skip 5000
        // with linear 15000 is marked, skip 20000 is not, and skip 5000 with no linear is marked.
        val linearDuration = getLinearDuration(trackingProvider) ?: 0L
        // Mark the skip offset on the time bar only when it falls inside the linear ad.
        if (skipOffsetMillis > 0 && (linearDuration == 0L || skipOffsetMillis < linearDuration)) {
            timeBar.setThumbPositionMs(skipOffsetMillis)
        }

        bindAdChoices(trackingProvider.adChoices, adsRenderingOptions.clickHandler)
        companionAdWillDisplayWithoutSkip = adsRequest.companionAdWillDisplayWithOutSkip
    }

    override fun internalUpdate(state: VideoAdState, adProgress: VideoProgressUpdate, muted: Boolean) {
        // Until a positive duration is known, nothing is updated and no fade can start.
        if (adProgress.durationTimeMillis <= 0L) {
            return
        }
        muteControlButton.isSelected = muted
        updateMuteDescription()
        updateProgress(adProgress.currentTimeMillis, adProgress.durationTimeMillis)

        // Start fading out the controls shortly before the ad ends.
        if (animatorSet == null && adProgress.currentTimeMillis + fadeDurationMillis >= adProgress.durationTimeMillis) {
            runDisappearComponentsAnimation()
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Once playback has left STATE_NONE, touches pass through to the children; before that the
        // default FrameLayout interception applies.
        return if (lastState != VideoAdState.STATE_NONE) {
            false
        } else {
            super.onInterceptTouchEvent(ev)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val screenWidthInPixels = DeviceUtils.getScreenWidthInPixels(context)
        // If the screen width is unavailable, the CTA keeps whatever width super.onMeasure gave
        // it. Otherwise it is remeasured to the fixed max width and keeps its height.
        if (screenWidthInPixels != null && screenWidthInPixels.toInt() >= ctaSmallestScreenWidth) {
            MeasureUtils.measureExactly(ctaButton, ctaMaxWidth, ctaButton.measuredHeight)
        }
    }

    open fun runDisappearComponentsAnimation(eventToDispatch: PlayerEvent? = null) {
        // Ignores calls while a set is already running; a finished set does not block a new one.
        if (animatorSet?.isStarted == true) return

        val disappearAnimator = ValueAnimator.ofFloat(1f, 0f).apply {
            addUpdateListener {
                val alpha = animatedValue as Float
                muteControlButton.alpha = alpha
                timeBar.alpha = alpha
                // The CTA fades only when a companion is shown, matching the end listener, which
                // hides it only in that case.
                if (isCompanionShown()) {
                    ctaButton.alpha = alpha
                }
                adChoice.alpha = alpha
            }
            duration = fadeDurationMillis
            interpolator = this@AbstractFullScreenVideoView.interpolator
            addListener(DisappearAnimatorListener(eventToDispatch, this@AbstractFullScreenVideoView))
        }
        val playWithOut = mutableListOf<ValueAnimator>()
        playWithOut.add(disappearAnimator)

        // Without a shown companion, the ad icon rises to half opacity over 300 ms, alongside the
        // 500 ms fade-out.
        if (!isCompanionShown() && adIconView != null) {
            val appearIconAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                addUpdateListener {
                    adIconView?.alpha = (animatedValue as Float) / 2
                }
                duration = 300L
                interpolator = this@AbstractFullScreenVideoView.interpolator
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) = Unit

                    override fun onAnimationEnd(animation: Animator) {
                        adIconView?.alpha = 0.5f
                    }

                    override fun onAnimationCancel(animation: Animator) = Unit

                    override fun onAnimationRepeat(animation: Animator) = Unit
                })
            }
            playWithOut.add(appearIconAnimator)
        }
        AnimatorSet().apply {
            playTogether(playWithOut.toList())
            // Stored before start so that internalUpdate's null check sees it immediately.
            animatorSet = this
            start()
        }
    }

    abstract fun hideCompanionComponents()

    @VisibleForTesting
    fun bindAdChoices(adChoices: ResolvedAdChoices?, clickHandler: ClickHandler) {
        // A blank clickThrough counts as no ad choices, and the view is hidden.
        val choices = adChoices?.takeIf { it.clickThrough.isNotBlank() }
        if (choices != null) {
            adChoice.setOnClickListener {
                // Click trackings are sent only when the handler reports that it handled the
                // click.
                if (clickHandler.handleClick(context, choices.clickThrough)) {
                    choices.clickTrackings.forEach { clickTrackingUrl ->
                        ClickTrackingUtils.track(clickTrackingUrl)
                    }
                }
            }
            adChoice.visibility = VISIBLE
        } else {
            adChoice.visibility = GONE
        }
    }

    @VisibleForTesting
    fun containsCompanion(resolvedAd: ResolvedAd): Boolean {
        return resolvedAd.creatives.filterIsInstance<ResolvedCompanion>().any()
    }

    /**
     * Takes the duration of the first linear creative, or null when there is none.
     */
    fun getLinearDuration(resolvedAd: ResolvedAd): Long? {
        return resolvedAd.creatives.filterIsInstance<ResolvedLinear>()
            .map { it.duration }
            .firstOrNull()
    }

    /**
     * Both conditions are required: the ad must carry a companion, and the process-wide
     * companionAdSelected flag must be set.
     */
    fun isCompanionShown() = hasCompanionCreative && FullScreenAdState.companionAdSelected.get()

    fun bindMuteButton(adsRequest: VideoAdsRequest) {
        muteControlButton.apply {
            isSelected = adsRequest.adWillPlayMuted
            setOnClickListener { view ->
                val wasMuted = view.isSelected
                view.isSelected = !view.isSelected
                dispatchEvent(
                    if (!wasMuted) {
                        PlayerEvent.Mute
                    } else {
                        PlayerEvent.Unmute
                    }
                )
                updateMuteDescription()
            }
            updateMuteDescription()
        }
    }

    @VisibleForTesting
    fun updateMuteDescription() {
        // The description names the action a tap performs, so a muted (selected) button gets the
        // unmute text.
        muteControlButton.contentDescription = if (muteControlButton.isSelected) {
            context.resources.getString(com.naver.ads.video.R.string.naver__ads__player_unmute_description)
        } else {
            context.resources.getString(com.naver.ads.video.R.string.naver__ads__player_mute_description)
        }
    }

    class DisappearAnimatorListener(
        private val event: PlayerEvent?,
        private val videoView: AbstractFullScreenVideoView
    ) : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) = Unit

        /**
         * The pending event is dispatched first, then the faded controls are removed from layout.
         */
        override fun onAnimationEnd(animation: Animator) {
            event?.let {
                videoView.dispatchEvent(event)
            }
            videoView.muteControlButton.isGone = true
            videoView.timeBar.isGone = true
            videoView.adChoice.isGone = true
            // The companion state is checked again when the fade ends, so it can differ from the
            // check made when the fade began.
            if (videoView.isCompanionShown()) {
                videoView.hideCompanionComponents()
                videoView.ctaButton.isGone = true
            }
        }

        override fun onAnimationCancel(animation: Animator) = Unit

        override fun onAnimationRepeat(animation: Animator) = Unit
    }
}
