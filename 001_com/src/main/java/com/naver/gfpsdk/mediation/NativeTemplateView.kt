package com.naver.gfpsdk.mediation

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.naver.gfpsdk.internal.ViewExtensions
import kotlin.math.abs

abstract class NativeTemplateView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr),
    ViewExtensions {

    abstract val baseWidthInDp: Float

    abstract val baseHeightInDp: Float

    open val baseWidthInPixels: Int
        get() = dpToPxInt(baseWidthInDp)

    open val baseHeightInPixels: Int
        get() = dpToPxInt(baseHeightInDp)

    abstract val aspectRatio: Float

    val measuredWidthInDp: Float
        get() = pixelsToDpFloat(measuredWidth.toFloat())

    val measuredHeightInDp: Float
        get() = pixelsToDpFloat(measuredHeight.toFloat())

    /**
     * A mode that determines how to fit the native template view to the size of the parent container based on its aspect ratio.
     */
    enum class ResizeMode {

        /**
         * Keeps the native template view within the size of the parent container.<br>
         * Either the width or the height will be adjusted accordingly.
         */
        FIT,

        /**
         * Keeps the width within the size of the parent container's width.<br>
         * The height will be adjusted accordingly.
         */
        FIXED_WIDTH,

        /**
         * Keeps the height within the size of the parent container's height.<br>
         * The width will be adjusted accordingly.
         */
        FIXED_HEIGHT
    }

    /**
     * By default the width follows the parent and the height is derived from aspectRatio.
     */
    var resizeMode = ResizeMode.FIXED_WIDTH

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // A zero or negative ratio leaves the normal FrameLayout measurement unchanged.
        if (aspectRatio <= 0f) return

        var calculatedMeasuredWidth = measuredWidth
        var calculatedMeasuredHeight = measuredHeight
        // With zero height this is infinite, so the error is -1 and a resize follows; zero by zero
        // gives NaN, which fails the tolerance check and skips it.
        val calculatedAspectRatio = calculatedMeasuredWidth.toFloat() / calculatedMeasuredHeight.toFloat()

        // Positive means the measured box is too tall for the ratio, negative too wide. Example:
        // ratio 2, 300x200 measures 1.5, error +0.33, so FIT cuts the height to 150.
        val normalizedError = (aspectRatio / calculatedAspectRatio) - 1

        if (abs(normalizedError) > ASPECT_RATIO_TOLERANCE) {
            when (resizeMode) {
                ResizeMode.FIT -> {
                    // toInt truncates, so the result can be up to one pixel short.
                    if (normalizedError > 0) calculatedMeasuredHeight = (calculatedMeasuredWidth / aspectRatio).toInt()
                    else calculatedMeasuredWidth = (calculatedMeasuredHeight * aspectRatio).toInt()
                }
                ResizeMode.FIXED_WIDTH -> calculatedMeasuredHeight = (calculatedMeasuredWidth / aspectRatio).toInt()
                ResizeMode.FIXED_HEIGHT -> calculatedMeasuredWidth = (calculatedMeasuredHeight * aspectRatio).toInt()
            }

            // Re-measured with EXACTLY specs; in the FIXED modes the derived side may exceed what
            // the parent offered.
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(calculatedMeasuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(calculatedMeasuredHeight, MeasureSpec.EXACTLY)
            )
        }

        // Uses the final size, whether it was corrected or not.
        measureAllChildrenWithRatio(measuredWidth, measuredHeight)
    }

    abstract fun measureAllChildrenWithRatio(parentWidth: Int, parentHeight: Int)

    companion object {
        // Mismatches of 1% or less are tolerated to avoid re-measuring for rounding noise.
        const val ASPECT_RATIO_TOLERANCE = 0.01f
    }
}
