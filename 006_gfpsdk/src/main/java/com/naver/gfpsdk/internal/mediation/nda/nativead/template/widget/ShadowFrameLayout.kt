/*
 * Draws a blurred, filled rounded-rectangle shadow behind a NasFrameLayout's content on every
 * draw, using shadowColor, shadowAlpha and the dp-based radius and offsets. Setters convert dp
 * values to pixels when assigned, while scale multiplies the offsets and the blur only at draw
 * time.
 */
package com.naver.gfpsdk.internal.mediation.nda.nativead.template.widget

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import androidx.annotation.ColorInt
import com.naver.ads.ui.NasFrameLayout
import com.naver.gfpsdk.internal.DensityConverter
import kotlin.math.roundToInt

/**
 * 밝기와 컬러를 조절할 수 있는 그림자를 가진 NasFrameLayout
 */
internal class ShadowFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : NasFrameLayout(context, attrs, defStyleAttr), DensityConverter {
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    var scale = 1f
    @ColorInt
    var shadowColor: Int = Color.BLACK
    var shadowAlpha = 0.3f

    /**
     * Initial values are converted directly because property initializers bypass the custom
     * setters; later assignments take dp and store pixels.
     */
    var shadowBlurRadius: Float = dpToPixelsAsFloat(8.0f)
        set(value) { field = dpToPixelsAsFloat(value) }

    var shadowOffsetX: Float = dpToPixelsAsFloat(0.0f)
        set(value) { field = dpToPixelsAsFloat(value) }

    var shadowOffsetY: Float = dpToPixelsAsFloat(4.0f)
        set(value) { field = dpToPixelsAsFloat(value) }

    /**
     * When null, the radius is computed as half the current height, which gives fully rounded
     * ends.
     */
    var cornerRadius: Float? = null
        set(value) { field = value?.let { dpToPixelsAsFloat(it) } }

    override fun draw(canvas: Canvas) {
        // The shadow is painted first, so the background and children drawn by super.draw cover
        // it.
        drawShadow(canvas)
        super.draw(canvas)
    }

    private fun drawShadow(canvas: Canvas?) {
        // Apply scale to shadow dimensions
        val scaledShadowOffsetX = shadowOffsetX * scale
        val scaledShadowOffsetY = shadowOffsetY * scale

        // The rect is the view's own size shifted by the scaled offset; at scale 1 the default
        // offset moves it 4dp down.
        val rect = RectF(
            scaledShadowOffsetX,
            scaledShadowOffsetY,
            width + scaledShadowOffsetX,
            height + scaledShadowOffsetY
        )
        // Calculate corner radius (half of height if not specified)
        val radius = cornerRadius ?: (height / 2f)

        shadowPaint.apply {
            color = shadowColor
            maskFilter = BlurMaskFilter(shadowBlurRadius * scale, BlurMaskFilter.Blur.NORMAL)
            // Set after color, this alpha replaces the color's own alpha; the default 0.3 gives
            // round(76.5) = 77.
            alpha = (shadowAlpha * 255).roundToInt()
            style = Paint.Style.FILL
        }

        canvas?.drawRoundRect(rect, radius, radius, shadowPaint)
    }
}
