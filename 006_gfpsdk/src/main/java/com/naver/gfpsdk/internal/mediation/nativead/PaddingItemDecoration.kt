package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.naver.gfpsdk.mediation.nda.R

// Draws the shape as a circle at the given position.
internal class CircleDrawAction(private val shape: PaddingItemDecoration.ShapeSpec, private val left: Float, private val top: Float, private val decoration: PaddingItemDecoration) :
    (Canvas) -> Unit {
    override fun invoke(canvas: Canvas) {
        // Diameter is shape.size, so size 12 puts the center at (left + 6, top + 6).
        val radius = shape.size / 2f
        canvas.drawCircle(left + radius, top + radius, radius, PaddingItemDecoration.paintOf(decoration))
    }
}

// Draws a rounded bar when wide enough, otherwise falls back to the shape's own drawing.
internal class RoundRectDrawAction(private val width: Float, private val shape: PaddingItemDecoration.ShapeSpec, private val left: Float, private val top: Float, private val decoration: PaddingItemDecoration, private val alpha: Int, private val radius: Float?) :
    (Canvas) -> Unit {
    override fun invoke(canvas: Canvas) {
        // Strictly greater: a width equal to minWidth uses the fallback. Corner radii of size / 2
        // give the bar round ends.
        if (width > shape.minWidth) {
            canvas.drawRoundRect(
                RectF(left, top, left + width, top + shape.size),
                shape.size / 2f,
                shape.size / 2f,
                PaddingItemDecoration.paintOf(decoration),
            )
        } else {
            shape.drawFallback(canvas, left, top, alpha, radius)
        }
    }
}

/**
 * The item decoration of horizontally scrolled slot lists (RecyclerSlotsType). It adds no offsets
 * of its own (SlotGridItemDecoration spaces the slots); it holds the paint that its draw actions
 * above fill their shapes with, and the shape spec they take.
 */
internal class PaddingItemDecoration(context: Context) : RecyclerView.ItemDecoration(), RecyclerAdHandler {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = ContextCompat.getColor(context, R.color.gfp__ad__recycler_view_active_indicator_color_light)
    }

    /**
     * A shape [size] px high. A bar no wider than [minWidth] is drawn by drawFallback instead: a
     * [size] px square with corners of the given radius (a circle without one), at the given
     * alpha.
     */
    inner class ShapeSpec(val size: Float, val minWidth: Float) {
        fun drawFallback(canvas: Canvas, left: Float, top: Float, alpha: Int, radius: Float?) {
            val corner = radius ?: (size / 2f)
            val fallbackPaint = Paint(paint).also { it.alpha = alpha }
            canvas.drawRoundRect(RectF(left, top, left + size, top + size), corner, corner, fallbackPaint)
        }
    }

    companion object {
        @JvmStatic
        fun paintOf(decoration: PaddingItemDecoration): Paint = decoration.paint
    }
}
