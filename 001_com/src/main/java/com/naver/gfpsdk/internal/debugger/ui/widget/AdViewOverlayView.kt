package com.naver.gfpsdk.internal.debugger.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

/**
 * View bounds overlay canvas.
 *
 * Draws rectangle overlays with label tags at the top-left of each
 * SDK View. Each slot gets a distinct color from a fixed palette (cycling if
 * more than 10 slots exist).
 */
internal class AdViewOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    // ─────────────────────────────────────────────
    // Data
    // ─────────────────────────────────────────────

    data class ViewBoundsInfo(
        val name: String,
        val bounds: Rect,
        val visibility: String,
        val color: Int
    )

    private var boundsList: List<ViewBoundsInfo> = emptyList()
    private var overlayVisible: Boolean = false

    /** Cached scale factors (display / original) */
    private var scaleX: Float = 1f
    /**
     * Both scales stay at 1 until updateBounds receives positive original sizes.
     */
    private var scaleY: Float = 1f

    private val fillPaint = Paint().apply {
        style = Paint.Style.FILL
    }
    private val strokePaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }
    private val textPaint = Paint().apply {
        color = Color.WHITE
        textSize = 24f
        isAntiAlias = true
        setShadowLayer(2f, 1f, 1f, Color.BLACK)
    }

    // ─────────────────────────────────────────────
    // Public API
    // ─────────────────────────────────────────────

    /**
     * Update bounds data with original dimensions for proper coordinate scaling.
     *
     * @param bounds List of view bounds info
     * @param origWidth Original width at snapshot time (px)
     * @param origHeight Original height at snapshot time (px)
     * @param canvasW Current display width (px)
     * @param canvasH Current display height (px)
     */
    fun updateBounds(
        bounds: List<ViewBoundsInfo>,
        origWidth: Int,
        origHeight: Int,
        canvasW: Int,
        canvasH: Int
    ) {
        boundsList = bounds
        // A zero or negative original size keeps the previous scale and avoids dividing by zero.
        // Example: a 1080x1920 snapshot shown at 540x960 gives 0.5 on both axes, so a left edge of
        // 200 is drawn at 100.
        if (origWidth > 0 && origHeight > 0) {
            scaleX = canvasW.toFloat() / origWidth
            scaleY = canvasH.toFloat() / origHeight
        }
        invalidate()
    }

    /** Show overlays for all views, or only for VISIBLE views when false */
    fun setOverlayVisible(visible: Boolean) {
        overlayVisible = visible
        invalidate()
    }

    // ─────────────────────────────────────────────
    // Drawing
    // ─────────────────────────────────────────────

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        for (item in boundsList) {
            // Overlay hidden → only show VISIBLE views
            if (!overlayVisible && item.visibility != "VISIBLE") continue

            val r = item.bounds
            val left   = r.left   * scaleX
            val top    = r.top    * scaleY
            val right  = r.right  * scaleX
            val bottom = r.bottom * scaleY

            // Semi-transparent fill
            val fillColorInt = item.color
            // Keeps the item's RGB but forces alpha to FILL_ALPHA (50 of 255, about 20% opaque),
            // so overlapping rectangles and the content beneath stay readable.
            val fillColor = Color.argb(
                FILL_ALPHA,
                Color.red(fillColorInt),
                Color.green(fillColorInt),
                Color.blue(fillColorInt)
            )
            fillPaint.color = fillColor
            canvas.drawRect(left, top, right, bottom, fillPaint)

            // Solid border
            strokePaint.color = item.color
            canvas.drawRect(left, top, right, bottom, strokePaint)

            // Label at top-left (first line)
            val labelX = left + TEXT_PADDING
            // drawText takes a baseline, so one text size is added to keep the glyphs below the
            // top edge. Example: top 100 gives a baseline of 100 + 24 + 4 = 128.
            val labelY = top + textPaint.textSize + TEXT_PADDING

            // Draw label only if it fits within the view bounds
            if (labelY < bottom) {
                canvas.drawText(item.name, labelX, labelY, textPaint)
            }
        }
    }

    // ─────────────────────────────────────────────
    // Companion
    // ─────────────────────────────────────────────

    companion object {

        /** 10-color palette for overlay slots (distinguishable under alpha=50) */
        private val PALETTE = intArrayOf(
            Color.parseColor("#FF6B6B"), // red
            Color.parseColor("#4ECDC4"), // teal
            Color.parseColor("#45B7D1"), // blue
            Color.parseColor("#96CEB4"), // sage
            Color.parseColor("#FFEAA7"), // yellow
            Color.parseColor("#DDA0DD"), // plum
            Color.parseColor("#FF8C42"), // orange
            Color.parseColor("#98D8C8"), // mint
            Color.parseColor("#F7DC6F"), // gold
            Color.parseColor("#BB8FCE"), // violet
        )

        /**
         * Cycles every 10 indices, so index 12 gets the same color as index 2. A negative index
         * gives a negative remainder and throws.
         */
        fun colorAt(index: Int): Int = PALETTE[index % PALETTE.size]

        /** Fill transparency (0-255) */
        const val FILL_ALPHA = 50
        /** Text padding from view edge */
        const val TEXT_PADDING = 4f
    }
}
