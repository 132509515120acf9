package com.naver.gfpsdk.internal.mediation.nativead

import android.graphics.Canvas
import android.graphics.RectF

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
