/*
 * A prompt with a title and positive and negative buttons, inflated from a layout and sized in
 * onMeasure. The default measure pass runs first. Then the inner container's width is capped and
 * its height comes from the measured title, the buttons each get half the inner width, and the
 * container is measured exactly with those sizes. setOnClickListener wires the positive button and
 * setNegativeClickListener the negative one. startFadeInAnimation fades the whole view from
 * transparent to opaque.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.naver.ads.animation.CubicBezierInterpolator
import com.naver.ads.util.MeasureUtils
import com.naver.gfpsdk.internal.DensityConverter
import com.naver.gfpsdk.mediation.nda.R

class RewardVideoPreventLeaveView @JvmOverloads internal constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), DensityConverter {

    /**
     * All sizes are given in dp and turned into pixels once, when the view is constructed.
     */
    private val maxWidth = dpToPixels(this, 374f)
    private val minHeight = dpToPixels(this, 136f)
    private val verticalMargin = dpToPixels(this, 30f)
    private val horizontalPadding = dpToPixels(this, 20f)
    private val margin = dpToPixels(this, 20f)
    private val buttonWidthMargin = dpToPixels(this, 5f)
    private val buttonHeight = dpToPixels(this, 34f)

    private val container: LinearLayout
    private val positiveButton: TextView
    private val negativeButton: TextView
    private val titleView: TextView

    init {
        inflate(context, R.layout.gfp__ad__reward_video_prevent_leave, this)
        container = findViewById(R.id.gfp__ad__reward_video_prevent_leave_container)
        positiveButton = findViewById(R.id.gfp__ad__reward_video_prevent_leave_positive_btn)
        negativeButton = findViewById(R.id.gfp__ad__reward_video_prevent_leave_negative_btn)
        titleView = findViewById(R.id.gfp__ad__reward_video_prevent_leave_title)

        // Sets a weight-500 title typeface, since that create overload exists only from API 28;
        // older versions keep the layout's typeface.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            titleView.typeface = Typeface.create(null as Typeface?, 500, false)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // The width comes from the spec minus 20 dp on each side and is capped at 374 dp. At
        // density 1 with 300 px available: 300 − 40 = 260 px, under the cap.
        val responsiveWidth = resolveSize(suggestedMinimumWidth, widthMeasureSpec) - horizontalPadding * 2
        val containerWidth = if (responsiveWidth > maxWidth) maxWidth else responsiveWidth
        // Once the title has a measured height, the container height is 30 dp × 2 + title + 20 dp
        // + 34 dp, but at least 136 dp. At density 1, a 40 px title gives 154 and a 20 px title
        // gives 134, raised to 136. Before that, the height resolved from the spec is used.
        val containerHeight = resolveSize(suggestedMinimumHeight, heightMeasureSpec).let { height ->
            if (titleView.measuredHeight > 0) {
                maxOf(verticalMargin * 2 + titleView.measuredHeight + margin + buttonHeight, minHeight)
            } else {
                height
            }
        }

        // Each button gets half the inner width minus 5 dp: a 260 px container leaves 220 px, so
        // each button is 105 px.
        val buttonsContainerWidth = containerWidth - horizontalPadding * 2
        positiveButton.layoutParams.apply {
            width = (buttonsContainerWidth / 2.0f - buttonWidthMargin).toInt()
            height = buttonHeight
        }
        negativeButton.layoutParams.apply {
            width = (buttonsContainerWidth / 2.0f - buttonWidthMargin).toInt()
            height = buttonHeight
        }
        // The container is measured again with exact sizes after super.onMeasure, so these values
        // and the new button params replace those from the first pass.
        MeasureUtils.measureExactly(container, containerWidth, containerHeight)
    }

    /**
     * A click listener set on this view goes to the positive button, not to the view itself.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        positiveButton.setOnClickListener(listener)
    }

    fun setNegativeClickListener(listener: OnClickListener?) {
        negativeButton.setOnClickListener(listener)
    }

    fun startFadeInAnimation() {
        // Alpha is driven from 0 to 1 over 300 ms. If the animation is cancelled, alpha is forced
        // to 1 so the view is not left partly transparent.
        ValueAnimator.ofFloat(0f, 1f).apply {
            addUpdateListener { updateAlpha(this@RewardVideoPreventLeaveView, this, it) }
            duration = 300L
            interpolator = CubicBezierInterpolator.EASE_IN
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {}
                override fun onAnimationCancel(animator: Animator) {
                    alpha = 1f
                }
                override fun onAnimationEnd(animator: Animator) {}
                override fun onAnimationRepeat(animator: Animator) {}
            })
        }.start()
    }

    companion object {
        private fun updateAlpha(
            view: RewardVideoPreventLeaveView,
            animator: ValueAnimator,
            valueAnimator: ValueAnimator
        ) {
            // The alpha follows the animator's fraction, which over this 0 to 1 range also equals
            // its animated value.
            view.alpha = animator.animatedFraction
        }
    }
}
