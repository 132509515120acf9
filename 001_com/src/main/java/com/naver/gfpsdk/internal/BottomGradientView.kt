/*
 * Draws a rounded, filled background with an optional blurred shadow behind it, plus an optional
 * bottom drawable strip, all in an overridden draw after the normal view content. applyStyle turns
 * a StyleRecord into colors, pixel geometry and alpha limits, and applyBottomTheme picks the
 * bottom drawable from the resolved theme. setAlpha and setGradientAlpha change only the fill and
 * drawable alpha, and the shadow alpha follows the fill alpha. One Paint is shared by the shadow
 * and the fill, so each pass sets every paint property it needs.
 */
package com.naver.gfpsdk.internal

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.annotation.VisibleForTesting
import androidx.core.content.ContextCompat
import com.naver.ads.util.ColorUtils
import com.naver.gfpsdk.R
import com.naver.gfpsdk.ResolvedTheme
import com.naver.gfpsdk.isDarkMode
import kotlin.math.roundToInt

/**
 * Gradient and shadow overlay view with an optional theme-based bottom drawable.
 */
internal class BottomGradientView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), ViewExtensions {

    /**
     * Reused across both passes, so the fill pass must clear the blur filter the shadow pass sets.
     */
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var gradientColor: Int? = null
    private var shadowColor: Int? = null
    private var shadowLeft: Float = 0F
    private var shadowTop: Float = 0F
    private var baseMargin: Float = 0F
    private var cornerRadius: Float = 0F
    private var maxAlpha: Float = 0F
    private var shadowMaxAlpha = 0
    private var bottomAlpha = 0

    /**
     * Bitmask of the MARGIN_* constants that selects which layout margins may limit the shadow
     * blur.
     */
    private var marginFlags = 0

    // extended
    private var extendedBottomHeight: Int = 0
    private var bottomDrawable: Drawable? = null
    private var gradientAlpha: Float = 1F
    private val clipPath = Path()
    private val clipRect = RectF()

    private var resolvedTheme: ResolvedTheme? = null


    @VisibleForTesting
    internal fun getPaint() = paint

    @VisibleForTesting
    internal fun getGradientColor() = gradientColor

    @VisibleForTesting
    internal fun setGradientColor(value: Int?) {
        gradientColor = value
    }

    @VisibleForTesting
    internal fun getShadowColor() = shadowColor

    @VisibleForTesting
    internal fun setShadowColor(value: Int?) {
        shadowColor = value
    }

    @VisibleForTesting
    internal fun getBottomAlpha() = bottomAlpha

    @VisibleForTesting
    internal fun setBottomAlpha(value: Int) {
        bottomAlpha = value
    }

    @VisibleForTesting
    internal fun getExtendedBottomHeight() = extendedBottomHeight

    @VisibleForTesting
    internal fun setExtendedBottomHeight(value: Int) {
        extendedBottomHeight = value
    }

    @VisibleForTesting
    internal fun getBottomDrawable() = bottomDrawable

    @VisibleForTesting
    internal fun setBottomDrawable(drawable: Drawable?) {
        bottomDrawable = drawable
    }

    @VisibleForTesting
    internal fun getGradientAlpha() = gradientAlpha

    @VisibleForTesting
    internal fun getResolvedTheme() = resolvedTheme

    @VisibleForTesting
    internal fun setResolvedTheme(theme: ResolvedTheme?) {
        resolvedTheme = theme
    }

    internal fun applyStyle(styleRecord: StyleRecord?) {

        // Colors are cleared first, so a null record, or a parse failure that runCatching
        // swallows, leaves a color null and its pass is skipped.
        gradientColor = null
        shadowColor = null
        runCatching {
            styleRecord?.let {
                // A non-blank string color wins over the integer field.
                gradientColor = if (styleRecord.bgColor.isNullOrBlank()) {
                    styleRecord.bgColorInt
                } else {
                    ColorUtils.parseRGBAColor(styleRecord.bgColor!!)
                }
                shadowColor = if (styleRecord.shadowColor.isNullOrBlank()) {
                    styleRecord.shadowColorInt
                } else {
                    ColorUtils.parseRGBAColor(styleRecord.shadowColor!!)
                }
            }
        }

        shadowLeft = dpToPxFloat(resolveFloat(styleRecord?.shadowX))
        shadowTop = dpToPxFloat(resolveFloat(styleRecord?.shadowY))
        baseMargin = dpToPxFloat(resolveFloat(styleRecord?.shadowBlur))
        cornerRadius = dpToPxFloat(resolveFloat(styleRecord?.radius))
        // Kept as a float so draw can scale the shadow by bottomAlpha / maxAlpha; with style alpha
        // 1 and setAlpha(0.5), the shadow gets about 0.5 of shadowMaxAlpha.
        maxAlpha = resolveFloat(styleRecord?.alpha) * 255F
        bottomAlpha = (resolveFloat(styleRecord?.alpha) * 255F).roundToInt()
        shadowMaxAlpha = (resolveFloat(styleRecord?.shadowAlpha) * 255F).roundToInt()
    }

    @VisibleForTesting
    internal fun resolveFloat(value: Number?, defValue: Float = 0F) = value?.toFloat() ?: defValue

    /** Applies the extended bottom height and, when the theme changes, the theme-based bottom drawable. */
    internal fun applyBottomTheme(
        extendedBottomBackgroundHeight: Int,
        theme: ResolvedTheme? = null
    ) {
        extendedBottomHeight = extendedBottomBackgroundHeight
        // A null or unchanged theme keeps the current drawable, so the drawable is only reloaded
        // when the theme changes.
        if (theme != resolvedTheme && theme != null) {
            resolvedTheme = theme
            // Outside dark mode the drawable is null, and drawBottomDrawable then draws nothing.
            bottomDrawable = if (theme.isDarkMode(context)) {
                ContextCompat.getDrawable(context, R.drawable.gfp__ad__native_simple_background_bottom_gradient)
            } else null
        }
    }

    /**
     * Stores the fill alpha only, mapping 0..1 to 0..255 (0.5 gives 128), without passing it on to
     * View's own alpha.
     */
    override fun setAlpha(alpha: Float) {
        bottomAlpha = (alpha * 255).roundToInt()
    }

    internal fun setGradientAlphaClamped(value: Float) {
        gradientAlpha = value.coerceIn(0F, 1F)
    }

    @VisibleForTesting
    internal fun getMinMargin(): Float {
        // baseMargin is always in the list, so the result is never null; e.g. baseMargin 12 with
        // TOP and LEFT set and margins 8 and 20 gives 8.
        val marginList = mutableListOf(baseMargin)
        if ((marginFlags and MARGIN_TOP) == MARGIN_TOP) {
            // Layout params without margins add 0, which draw then raises to 0.01.
            marginList.add((layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin?.toFloat() ?: 0F)
        }
        if ((marginFlags and MARGIN_BOTTOM) == MARGIN_BOTTOM) {
            marginList.add((layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin?.toFloat() ?: 0F)
        }
        if ((marginFlags and MARGIN_LEFT) == MARGIN_LEFT) {
            marginList.add((layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin?.toFloat() ?: 0F)
        }
        if ((marginFlags and MARGIN_RIGHT) == MARGIN_RIGHT) {
            marginList.add((layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin?.toFloat() ?: 0F)
        }
        return marginList.minOrNull() ?: baseMargin
    }

    fun setMarginFlags(flags: Int) {
        marginFlags = flags
    }

    fun setCornerRadius(value: Float) {
        cornerRadius = value
    }

    fun setGradientAlpha(value: Float) {
        gradientAlpha = value
    }

    @SuppressLint("DrawAllocation")
    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        shadowColor?.let {
            val cornerRadius = cornerRadius
            // With maxAlpha 0 and bottomAlpha above 0, the division gives infinity and is capped
            // to 1; with both at 0 it gives NaN, and the next line falls back to the View's own
            // alpha.
            val alpha = (bottomAlpha / maxAlpha).coerceAtMost(1F) * shadowMaxAlpha
            val targetShadowAlpha = alpha.takeIf { !it.isNaN() }?.roundToInt()
                ?: (this.alpha * shadowMaxAlpha).roundToInt()
            // The offset moves only the top-left corner, so the shadow rect shrinks rather than
            // shifts; width 100 with shadowLeft 4 spans 4..100.
            val shadowRectF = RectF(shadowLeft, shadowTop, width.toFloat(), height.toFloat())
            paint.color = it
            // BlurMaskFilter needs a radius above zero, hence the 0.01 floor; OUTER draws only the
            // blur outside the shape.
            paint.maskFilter = BlurMaskFilter(getMinMargin().coerceAtLeast(0.01F), BlurMaskFilter.Blur.OUTER)
            paint.alpha = targetShadowAlpha
            paint.style = Paint.Style.FILL
            canvas.drawRoundRect(shadowRectF, cornerRadius, cornerRadius, paint)
        }
        gradientColor?.let {
            val targetRectF = RectF(0F, 0F, width.toFloat(), height.toFloat())
            paint.color = it
            paint.maskFilter = null // no blur for the gradient fill
            paint.alpha = bottomAlpha
            paint.style = Paint.Style.FILL
            canvas.drawRoundRect(targetRectF, cornerRadius, cornerRadius, paint)
        }
        drawBottomDrawable(canvas)
    }

    internal fun drawBottomDrawable(canvas: Canvas) {
        // Skips when there is no strip height, no drawable or no laid-out height.
        if (extendedBottomHeight <= 0 || bottomDrawable == null || height <= 0) return
        // Also skips when the corners take up half the height or more.
        if (height / 2f <= cornerRadius) return
        bottomDrawable?.apply {
            // Places the drawable as a bottom strip; height 300 and extendedBottomHeight 80 give
            // bounds 220..300, and a strip taller than the view starts at 0.
            val bottomTop = (height - extendedBottomHeight).coerceAtLeast(0)
            setBounds(0, bottomTop, width, height)
            // gradientAlpha 0.5 gives 128; values above 1 from the unclamped setter are capped at
            // 255.
            this.alpha = (255 * gradientAlpha).roundToInt().coerceAtMost(255)
            if (cornerRadius > 0F) {
                val save = canvas.save()
                try {
                    clipPath.reset()
                    clipRect.set(0F, 0F, canvas.width.toFloat(), canvas.height.toFloat())
                    // The clip radius is capped at half the smaller canvas side, keeping the
                    // rounded rect well formed.
                    val maxRadius = (canvas.width / 2f).coerceAtMost(canvas.height / 2f)
                    val radius = cornerRadius.coerceAtMost(maxRadius)
                    clipPath.addRoundRect(clipRect, radius, radius, Path.Direction.CW)
                    canvas.clipPath(clipPath)
                    draw(canvas)
                } finally {
                    // Runs even if drawing throws, so the clip never leaks into later drawing on
                    // this canvas.
                    canvas.restoreToCount(save)
                }
            } else {
                draw(canvas)
            }
        }
    }

    companion object {
        /**
         * Bit values meant to be OR-ed together for setMarginFlags.
         */
        const val MARGIN_NONE = 0x00
        const val MARGIN_LEFT = 0x01
        const val MARGIN_RIGHT = 0x02
        const val MARGIN_TOP = 0x04
        const val MARGIN_BOTTOM = 0x08
    }
}
