/*
 * A FrameLayout for a fullscreen interstitial ad that shows one of three things: a seconds
 * countdown, a close icon, or a skip icon with skip text. It can also animate from one to another.
 * Callers pick the first state with updateCloseButtonState, send each tick through
 * updateCountdown, and end with one of the two animations. Both animations share the animatorSet
 * field, and each does nothing while a set exists; only the swap animation clears it, on end or
 * cancel. Click listeners wait in fields until an icon is shown, and textAlpha carries the faded
 * text alpha into every later count rendering.
 */
package com.naver.gfpsdk.internal.mediation.nda.fullscreen

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.VisibleForTesting
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import com.naver.gfpsdk.mediation.nda.R
import java.text.MessageFormat
import kotlin.math.roundToInt

internal class InterstitialCloseButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val countTextButton: TextView

    @VisibleForTesting
    val closeIcon: ImageView

    @VisibleForTesting
    val skipButton: ImageView

    private val skipTextButton: TextView

    /**
     * Holds the single running or finished animation; a non-null value blocks both animation
     * methods.
     */
    private var animatorSet: AnimatorSet? = null

    /**
     * Set only by the swap animation's text fade (1 down to 0); it stays at its last value, so
     * later countdown text is drawn with that alpha.
     */
    private var textAlpha: Float = 1.0f

    private val interpolator = AccelerateInterpolator(1.3f)

    private var closeClickListener: OnClickListener? = null

    private var skipClickListener: OnClickListener? = null

    /**
     * Pattern with one placeholder that updateCountText fills with the seconds.
     */
    private val countTextFormat: String

    private val counterColor: Int = ResourcesCompat.getColor(
        resources,
        R.color.gfp__ad__fullscreen_video_close_counter,
        null
    )

    private val textColor: Int = ResourcesCompat.getColor(
        resources,
        R.color.gfp__ad__fullscreen_video_button_text,
        null
    )

    init {
        // The format must be read before any updateCountText call. The four view fields must be
        // assigned after inflate adds the layout's children.
        countTextFormat = resources.getString(R.string.gfp__ad__interstitial_count_text)
        inflate(context, R.layout.gfp__ad__interstitial_close_button, this)
        countTextButton = findViewById(R.id.gfp__ad__interstitial_count_text_button)
        closeIcon = findViewById(R.id.gfp__ad__interstitial_close_icon)
        skipButton = findViewById(R.id.gfp__ad__interstitial_skip_button)
        skipTextButton = findViewById(R.id.gfp__ad__interstitial_skip_text_button)
    }

    /**
     * Scales only the alpha channel. For example, an opaque color (alpha 255) with alpha 0.5 gives
     * 127.5, which rounds to 128; red, green and blue are kept.
     */
    @ColorInt
    @VisibleForTesting
    fun withAlpha(@ColorInt color: Int, alpha: Float) = Color.argb(
        (Color.alpha(color) * alpha).roundToInt(),
        Color.red(color),
        Color.green(color),
        Color.blue(color)
    )

    /**
     * Shows the close icon, or the countdown text starting at [initRemainSeconds].
     */
    fun updateCloseButtonState(showCloseButton: Boolean, initRemainSeconds: Int) {
        if (showCloseButton) {
            showCloseIcon()
        } else {
            showCountText(initRemainSeconds)
        }
    }

    /**
     * Unlike showCloseIcon alone, this also removes the countdown text from layout.
     */
    fun showCloseIconOnly() {
        countTextButton.visibility = View.GONE
        showCloseIcon()
    }

    fun updateCountdown(remainingSeconds: Int) {
        // Values of 0 or below show as 1; for example, -2 shows "1". Zero appears only during the
        // swap animation's fade.
        updateCountText(remainingSeconds.coerceAtLeast(1))

        countTextButton.setTextColor(withAlpha(textColor, textAlpha))
    }

    fun showCloseButtonAnimated(isSkip: Boolean) {
        // Because this set is never cleared, once it has started, later calls here and to
        // animateCloseButtonSwap do nothing.
        if (animatorSet == null) {
            animatorSet = AnimatorSet().apply {
                val iconAlpha = ValueAnimator.ofFloat(0f, 1f).apply {
                    addUpdateListener {
                        val alpha = it.animatedValue as Float
                        closeIcon.alpha = alpha
                        // The close icon fades in while the skip views fade out by the same
                        // amount. The fade starts 190 ms after start and lasts 300 ms.
                        skipButton.alpha = 1 - alpha
                        skipTextButton.alpha = 1 - alpha
                    }
                    duration = ANIMATION_DURATION
                    startDelay = ANIMATION_DELAY
                    interpolator = this@InterstitialCloseButton.interpolator
                }
                play(iconAlpha)
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator) {
                        closeIcon.visibility = View.VISIBLE
                        // Whichever listener is chosen here, it is attached to the close icon, so
                        // a skip can be triggered through the close icon.
                        if (isSkip) {
                            closeIcon.setOnClickListener(skipClickListener)
                        } else {
                            closeIcon.setOnClickListener(closeClickListener)
                        }
                        countTextButton.visibility = View.GONE
                        // A skip button that is already almost invisible is removed at once;
                        // otherwise it fades and is removed in onAnimationEnd.
                        if (skipButton.alpha < 0.1f) {
                            skipButton.visibility = View.GONE
                            skipTextButton.visibility = View.GONE
                        }
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        skipButton.visibility = View.GONE
                        skipTextButton.visibility = View.GONE
                    }
                })
            }
            animatorSet?.start()
        }
    }

    fun animateCloseButtonSwap(useSkip: Boolean) {
        if (animatorSet == null) {
            // Reveals either the skip icon or the close icon, with the matching stored listener.
            val targetIcon = if (useSkip) skipButton else closeIcon
            val clickListener = if (useSkip) skipClickListener else closeClickListener
            val marginEnd = targetIcon.layoutParams.let {
                if (it is ViewGroup.MarginLayoutParams) {
                    it.rightMargin
                } else {
                    0
                }
            }
            val imageTextPadding =
                context.resources.getDimensionPixelSize(R.dimen.gfp__ad__fullscreen_video_close_button_text_padding_for_image)
            // The end padding grows from marginEnd to imageTextPadding. For example, with padding
            // 40 and margin 12, the step is 28; at fraction 0.5 the padding is 12 + 14 = 26, and
            // at 1 it is 40.
            val imageRightPadding = imageTextPadding - marginEnd

            // Widths are read once here, so both views must already be laid out. For example,
            // widths of 100 and 160 give 130 at fraction 0.5.
            val startWidth = countTextButton.width
            val widthDiff = skipTextButton.width - startWidth

            animatorSet = AnimatorSet().apply {
                val hideRemainAlpha = ValueAnimator.ofFloat(1f, 0f).apply {
                    addUpdateListener {
                        textAlpha = it.animatedValue as Float
                        // Redraws the count as "0" at each step so the digit span fades along with
                        // textAlpha.
                        updateCountText(0)
                        countTextButton.setTextColor(withAlpha(textColor, textAlpha))
                    }
                    duration = ANIMATION_DURATION_SHORT
                    interpolator = this@InterstitialCloseButton.interpolator
                }
                val changeWidth = ValueAnimator.ofFloat(0f, 1f).apply {
                    addUpdateListener {
                        val fraction = it.animatedValue as Float
                        countTextButton.width = startWidth + (widthDiff * fraction).toInt()
                        with(countTextButton) {
                            setPadding(
                                paddingLeft,
                                paddingTop,
                                marginEnd + (imageRightPadding * fraction).toInt(),
                                paddingBottom
                            )
                        }
                    }
                    duration = 500
                    interpolator = this@InterstitialCloseButton.interpolator
                }
                val showNewIcon = ValueAnimator.ofFloat(0f, 1f).apply {
                    addUpdateListener {
                        val alpha = it.animatedValue as Float
                        targetIcon.alpha = alpha
                        skipTextButton.alpha = alpha
                    }
                    duration = ANIMATION_DURATION
                    // The new icon fades in only after the 200 ms text fade ends. With its 300 ms
                    // duration, it finishes with the 500 ms width change.
                    startDelay = ANIMATION_DELAY_SKIP_HIDE
                    interpolator = this@InterstitialCloseButton.interpolator
                }
                playTogether(hideRemainAlpha, changeWidth, showNewIcon)
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator) {
                        targetIcon.visibility = View.VISIBLE
                        targetIcon.setOnClickListener(clickListener)

                        if (useSkip) {
                            closeIcon.visibility = View.GONE
                        } else {
                            skipButton.visibility = View.GONE
                        }
                    }

                    // Cancelling jumps the padding to its final value but leaves the width
                    // wherever it stopped; clearing the set lets a new animation run.
                    override fun onAnimationCancel(animation: Animator) {
                        countTextButton.setPadding(
                            countTextButton.paddingLeft,
                            countTextButton.paddingTop,
                            imageTextPadding,
                            countTextButton.paddingBottom
                        )
                        animatorSet = null
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        animatorSet = null
                    }
                })
            }
            animatorSet?.start()
        }
    }

    fun setCloseClickListener(clickListener: OnClickListener) {
        closeClickListener = clickListener
        // The listener is attached now only if the icon is fully shown; otherwise it is stored for
        // showCloseIcon or an animation to attach.
        if (closeIcon.isVisible && closeIcon.alpha == 1f) {
            closeIcon.setOnClickListener(clickListener)
        }
    }

    fun setSkipClickListener(clickListener: OnClickListener) {
        skipClickListener = clickListener
        // Same rule as the close listener: attached now only when the skip icon is fully opaque
        // and visible.
        if (skipButton.isVisible && skipButton.alpha == 1f) {
            skipButton.setOnClickListener(clickListener)
        }
    }

    /**
     * Checks in priority order: skip first (empty text), then the close icon's content
     * description, and otherwise the count text, even when it is hidden.
     */
    fun getDisplayedText() = when {
        skipButton.isVisible -> ""
        closeIcon.isVisible -> closeIcon.contentDescription
        else -> countTextButton.text
    }.toString()

    // Only the seconds inside the formatted text get the counter color.
    fun updateCountText(secNumber: Int) {
        // The number is passed as a string, so MessageFormat applies no digit grouping.
        val secNumberString = secNumber.toString()
        val displayedText = MessageFormat.format(
            countTextFormat, secNumberString
        )
        // Takes the first occurrence of the digits in the formatted text. If they are not found,
        // the text view keeps its old text.
        val index = displayedText.indexOf(secNumberString)
        if (index > -1) {
            val spannable = SpannableString(displayedText).apply {
                setSpan(
                    ForegroundColorSpan(withAlpha(counterColor, textAlpha)),
                    index,
                    index + secNumberString.length,
                    0
                )
            }
            countTextButton.setText(SpannableStringBuilder().append(spannable), TextView.BufferType.SPANNABLE)
        }
    }

    /**
     * Leaves the countdown text's visibility as it is.
     */
    fun showCloseIcon() {
        closeIcon.visibility = View.VISIBLE
        closeIcon.alpha = 1f
        closeIcon.setOnClickListener(closeClickListener)
        skipButton.visibility = View.GONE
    }

    fun showCountText(remainSeconds: Int) {
        countTextButton.visibility = View.VISIBLE
        updateCountText(remainSeconds)
        countTextButton.setTextColor(withAlpha(textColor, textAlpha))
        // Resets the end padding to the plain text value, replacing whatever the swap animation
        // set.
        countTextButton.setPadding(
            countTextButton.paddingLeft,
            countTextButton.paddingTop,
            context.resources.getDimensionPixelSize(R.dimen.gfp__ad__fullscreen_video_close_button_text_padding),
            countTextButton.paddingBottom
        )
    }

    /**
     * Durations and delays are in milliseconds.
     */
    private companion object {
        const val ANIMATION_DURATION = 300L
        const val ANIMATION_DURATION_SHORT = 200L
        const val ANIMATION_DELAY = 190L
        const val ANIMATION_DELAY_SKIP_HIDE = 200L
    }
}
