/*
 * Draws a countdown badge: a filled rounded rectangle with an outline, a progress stroke along
 * that outline, and a bold count text child centered over it. The progress stroke runs clockwise
 * from the top center. setCount writes the text and resizes the view's layout params, widening the
 * view once the count reaches 100. setProgress clamps a fraction to 0..1 and invalidates so onDraw
 * repaints, while animateCountdown sets the count at once and animates progress from its current
 * value to the target through setProgress. animateFadeOut fades alpha to zero and then hides the
 * view, and onDraw paints the shapes itself before calling dispatchDraw, so the text child is
 * drawn after them.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.naver.ads.ui.NasTextView
import com.naver.gfpsdk.internal.DensityConverter
import com.naver.gfpsdk.mediation.nda.R

class CircularCountdownView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr),
    DensityConverter {

    /**
     * Height for every count and width for counts below 100, in pixels.
     */
    val defaultSize = context.resources.getDimensionPixelSize(
        /* id = */ R.dimen.gfp__ad__fullscreen_video_close_icon_size
    )

    /**
     * Width used for counts of 100 and more, in pixels.
     */
    val wideSize = context.resources.getDimensionPixelSize(
        /* id = */ R.dimen.gfp__ad__circular_countdown_oval_width
    )

    /**
     * Corner radius of the rounded rectangle; onDraw clamps it to half the inner width and height
     * before tracing the progress path.
     */
    val ovalRadius = context.resources.getDimension(
        /* id = */ R.dimen.gfp__ad__circular_countdown_oval_radius
    )

    /**
     * Shared by the outline and progress paints, and used by onDraw to inset the shape by half of
     * it on each side.
     */
    val strokeWidth = context.resources.getDimension(
        /* id = */ R.dimen.gfp__ad__circular_countdown_stroke_width
    )

    val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = getColorCompat(R.color.gfp__ad__circular_countdown_background_default)
        style = Paint.Style.FILL
    }

    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = getColorCompat(R.color.gfp__ad__circular_countdown_stroke_background)
        style = Paint.Style.STROKE
        strokeWidth = this@CircularCountdownView.strokeWidth
        strokeCap = Paint.Cap.ROUND
    }

    val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = getColorCompat(R.color.gfp__ad__circular_countdown_progress)
        style = Paint.Style.STROKE
        strokeWidth = this@CircularCountdownView.strokeWidth
        strokeCap = Paint.Cap.ROUND
    }

    /**
     * Fills the view and starts at "0"; setCount replaces the text.
     */
    val countdownTextView: NasTextView = NasTextView(context).apply {
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        gravity = Gravity.CENTER
        textSize = 14f
        setTypeface(null, Typeface.BOLD)
        setTextColor(
            ContextCompat.getColor(
                context,
                R.color.gfp__ad__circular_countdown_text
            )
        )
        text = "0"
    }

    /**
     * Fraction of the outline covered by the progress stroke, kept in 0..1 by setProgress; at 0
     * onDraw draws no progress.
     */
    private var progress = 0f

    /**
     * These rects, paths and the measure are reset and refilled on each onDraw call rather than
     * created there.
     */
    private val contentRect = RectF()
    private val topArcRect = RectF()
    private val bottomArcRect = RectF()
    private val leftArcRect = RectF()
    private val rightArcRect = RectF()
    private val progressPath = Path()
    private val pathMeasure = PathMeasure()
    private val segmentPath = Path()
    init {
        // A ViewGroup skips onDraw unless this flag is cleared, so without it only the text would
        // appear.
        setWillNotDraw(false)
        addView(countdownTextView)
        // 자신과 하위 뷰를 접근성 계층에서 숨긴다.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    }

    override fun onDraw(canvas: Canvas) {
        // A stroke is centered on its path, so insetting by half its width keeps it inside the
        // view; with strokeWidth 4 and no padding on a 40 px wide view, left is 2 and right is 38.
        val left = paddingLeft + strokeWidth / 2f
        val top = paddingTop + strokeWidth / 2f
        val right = width - strokeWidth / 2f - paddingRight
        val bottom = height - strokeWidth / 2f - paddingBottom

        contentRect.set(left, top, right, bottom)
        canvas.drawRoundRect(contentRect, ovalRadius, ovalRadius, backgroundPaint)
        canvas.drawRoundRect(contentRect, ovalRadius, ovalRadius, strokePaint)

        // With no progress, only the background, outline and text are drawn.
        if (progress <= 0f) {
            return super.dispatchDraw(canvas)
        }

        // The progress paint copies the outline's width, cap and join so the overlay lines up with
        // the outline drawn beneath it.
        progressPaint.style = Paint.Style.STROKE
        progressPaint.strokeWidth = strokePaint.strokeWidth
        progressPaint.strokeCap = strokePaint.strokeCap
        progressPaint.strokeJoin = strokePaint.strokeJoin

        // The radius may not exceed half of either side; with ovalRadius 20 and a 30 by 30 content
        // rect it becomes 15, which keeps the corner arcs from overlapping.
        val effectiveRadius = ovalRadius
            .coerceAtMost((right - left) / 2f)
            .coerceAtMost((bottom - top) / 2f)
        val centerX = (left + right) / 2f

        // Traced clockwise from the top center: right along the top edge, then through the
        // top-right, bottom-right, bottom-left and top-left corners with the edges between them,
        // and back to the start, so progress grows clockwise from twelve o'clock.
        progressPath.reset()
        progressPath.moveTo(centerX, top)
        progressPath.lineTo(right - effectiveRadius, top)
        topArcRect.set(right - 2f * effectiveRadius, top, right, top + 2f * effectiveRadius)
        progressPath.arcTo(topArcRect, -90f, 90f)

        progressPath.lineTo(right, bottom - effectiveRadius)
        bottomArcRect.set(
            right - 2f * effectiveRadius,
            bottom - 2f * effectiveRadius,
            right,
            bottom
        )
        progressPath.arcTo(bottomArcRect, 0f, 90f)

        progressPath.lineTo(left + effectiveRadius, bottom)
        leftArcRect.set(
            left,
            bottom - 2f * effectiveRadius,
            left + 2f * effectiveRadius,
            bottom
        )
        progressPath.arcTo(leftArcRect, 90f, 90f)

        progressPath.lineTo(left, top + effectiveRadius)
        rightArcRect.set(left, top, left + 2f * effectiveRadius, top + 2f * effectiveRadius)
        progressPath.arcTo(rightArcRect, 180f, 90f)

        progressPath.lineTo(centerX, top)
        progressPath.close()

        // With forceClosed true, the measured length includes the closing segment.
        pathMeasure.setPath(progressPath, true)
        val length = pathMeasure.length
        // Progress becomes a distance along the outline; with a length of 200 and progress 0.25,
        // the stroke covers the first 50 px from the top center.
        val progressLength = (length * progress).coerceIn(0f, length)
        // Within half a pixel of the full length, the whole closed path is drawn instead of a
        // segment.
        if (progressLength >= length - 0.5f) {
            canvas.drawPath(progressPath, progressPaint)
        } else {
            segmentPath.reset()
            // Copies the part from the start to progressLength into segmentPath, beginning with a
            // moveTo.
            pathMeasure.getSegment(0f, progressLength, segmentPath, true)
            canvas.drawPath(segmentPath, progressPaint)
        }

        super.dispatchDraw(canvas)
    }

    /**
     * Changing the count can change the view's width through updateLayoutSize.
     */
    fun setCount(count: Int) {
        countdownTextView.text = count.toString()
        updateLayoutSize(count)
    }

    /**
     * Values outside 0..1 are clamped, so 1.3 draws a full outline and -0.2 draws none.
     */
    fun setProgress(value: Float) {
        progress = value.coerceIn(0f, 1f)
        invalidate()
    }

    fun setCountAndProgress(count: Int, progress: Float) {
        setCount(count)
        setProgress(progress)
    }

    /**
     * The count changes at once; only progress animates, starting from the value last set and
     * running 90 ms by default, with each frame going through setProgress.
     */
    fun animateCountdown(
        count: Int,
        progress: Float,
        duration: Long = 90L
    ) {
        setCount(count)

        val startProgress = this.progress
        // Clamped here so the animated range stays within 0..1.
        val targetProgress = progress.coerceIn(0f, 1f)

        val animator = ValueAnimator.ofFloat(startProgress, targetProgress).apply {
            this.duration = duration
            addUpdateListener { animation ->
                setProgress(animation.animatedValue as Float)
            }
            addListener(object : android.animation.Animator.AnimatorListener {
                override fun onAnimationStart(animation: android.animation.Animator) {}
                override fun onAnimationEnd(animation: android.animation.Animator) {}
                override fun onAnimationRepeat(animation: android.animation.Animator) {}
                override fun onAnimationCancel(animation: android.animation.Animator) {
                    // 취소 시 목표 진행률을 즉시 그린다.
                    setProgress(progress)
                }
            })
        }
        animator.start()
    }

    /**
     * Always starts from alpha 1, whatever the current alpha, and leaves the view GONE whether the
     * animation ends or is cancelled.
     */
    fun animateFadeOut(duration: Long = 200L) {
        val animator = ValueAnimator.ofFloat(1f, 0f).apply {
            this.duration = duration
            addUpdateListener { animation ->
                alpha = animation.animatedValue as Float
            }
            addListener(object : android.animation.Animator.AnimatorListener {
                override fun onAnimationStart(animation: android.animation.Animator) {}
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    visibility = GONE
                }
                override fun onAnimationRepeat(animation: android.animation.Animator) {}
                override fun onAnimationCancel(animation: android.animation.Animator) {
                    alpha = 0f
                    visibility = GONE
                }
            })
        }
        animator.start()
    }

    // count 값에 따라 레이아웃 너비를 조절한다.
    private fun updateLayoutSize(count: Int) {
        // A count of 99 keeps defaultSize for width, while 100 and above switch to wideSize;
        // height is always defaultSize.
        val targetWidth = if (count < 100) defaultSize else wideSize
        val targetHeight = defaultSize
        val currentParams = layoutParams

        // 기존 파라미터가 없거나 타겟 사이즈와 다를 때만 업데이트한다.
        if (currentParams == null || currentParams.width != targetWidth || currentParams.height != targetHeight) {
            // Existing params are edited in place, keeping their other fields; only a view with
            // none gets new FrameLayout params.
            val params = currentParams ?: LayoutParams(targetWidth, targetHeight)
            params.width = targetWidth
            params.height = targetHeight
            layoutParams = params
            requestLayout()
        }
    }
}
