// Stand-in for the base library's CenteredImageSpan (com.naver.ads): written from the callers in this project.
package com.naver.ads.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.style.ReplacementSpan
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt

/**
 * Draws a drawable in place of the spanned text, centred on the text line.
 *
 * [drawableSize] gives the drawable's bounds (its intrinsic size when null), [margineOffset] moves
 * the drawable without changing the space it takes. The fifth and sixth parameters are the space
 * left before and after the drawable (callers name them [horizontalMargin] and [verticalMargin]);
 * [marginEnd] adds to the space after it.
 */
class CenteredImageSpan(
    context: Context,
    @DrawableRes drawableResId: Int,
    drawableSize: Rect? = null,
    private val margineOffset: PointF? = null,
    private val horizontalMargin: Float = 0f,
    private val verticalMargin: Float = 0f,
    private val marginEnd: Float = 0f,
) : ReplacementSpan() {

    private val drawable: Drawable? = ContextCompat.getDrawable(context, drawableResId)?.apply {
        bounds = drawableSize ?: Rect(0, 0, intrinsicWidth.coerceAtLeast(0), intrinsicHeight.coerceAtLeast(0))
    }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val bounds = drawable?.bounds ?: Rect()
        if (fm != null) {
            // Keeps the line at least as tall as the text, and as tall as the drawable.
            val textMetrics = paint.fontMetricsInt
            val textHeight = textMetrics.descent - textMetrics.ascent
            val extra = (bounds.height() - textHeight).coerceAtLeast(0)
            fm.ascent = textMetrics.ascent - extra / 2
            fm.descent = textMetrics.descent + (extra - extra / 2)
            fm.top = fm.ascent
            fm.bottom = fm.descent
        }
        return (horizontalMargin + bounds.width() + verticalMargin + marginEnd).roundToInt()
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint,
    ) {
        val drawable = drawable ?: return
        val textMetrics = paint.fontMetricsInt
        // Centre of the text between its ascent and descent on this baseline.
        val centerY = y + (textMetrics.ascent + textMetrics.descent) / 2f
        canvas.save()
        canvas.translate(
            x + horizontalMargin + (margineOffset?.x ?: 0f),
            centerY - drawable.bounds.height() / 2f + (margineOffset?.y ?: 0f),
        )
        drawable.draw(canvas)
        canvas.restore()
    }
}
