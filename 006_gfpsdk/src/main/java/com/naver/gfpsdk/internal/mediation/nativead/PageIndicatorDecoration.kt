/*
 * Draws page-indicator dots for a RecyclerView that has more than one item, either below the items
 * or laid over them. getItemOffsets reserves bottom space on each item through
 * calculateIndicatorHeight. onDrawOver records the first visible position when scrolling is idle,
 * then builds a new IndicatorDrawer for the frame. The drawer sizes the dot row, places it from
 * the tallest slot of a SlotAdapter grid or else centres it at the bottom, and draws every dot
 * inactive before drawing one active dot. Colours come from StyleOptions: overlay colours on
 * media, and light or dark colours below media depending on the theme.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.util.Size
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.VisibleForTesting
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.naver.gfpsdk.ResolvedTheme
import com.naver.gfpsdk.internal.MediaPlacement
import com.naver.gfpsdk.isDarkMode
import com.naver.gfpsdk.mediation.nda.R

internal open class PageIndicatorDecoration(
    private val resolvedTheme: ResolvedTheme,
    private val styleOptions: StyleOptions
) : RecyclerView.ItemDecoration(),
    RecyclerAdHandler {

    /**
     * One Paint is shared by every draw, so its colour is set again before each pass.
     */
    @VisibleForTesting
    val paint = Paint().apply {
        strokeCap = Paint.Cap.ROUND
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    /**
     * Stays -1 until a frame is drawn while a GridLayoutManager is idle; while the list scrolls it
     * keeps the last idle value, so the active dot moves only after scrolling settles.
     */
    @VisibleForTesting
    var firstVisiblePosition = -1

    /**
     * Builds the decoration from a placement alone, using the default dimensions and colours of
     * StyleOptions.
     */
    constructor(
        resolvedTheme: ResolvedTheme,
        indicatorVerticalPosition: MediaPlacement
    ) : this(
        resolvedTheme,
        StyleOptions(indicatorVerticalPosition)
    )

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)

        // With no adapter nothing is drawn, and a single item gets no indicator.
        val itemCount = parent.adapter?.itemCount ?: return
        if (1 < itemCount) {
            (parent.layoutManager as? GridLayoutManager)?.let { layoutManager ->
                if (parent.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
                }
            }
            // A new drawer on each frame reads the dimensions and the parent size again.
            IndicatorDrawer(parent, itemCount).draw(c)
        }
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val itemCount = parent.adapter?.itemCount ?: 0
        if (1 < itemCount) {
            // Every item view gets this bottom offset, which is 0 for OnMedia.
            outRect.bottom = calculateIndicatorHeight(parent)
        }
    }

    override fun findSlotIndex(parent: RecyclerView, slots: List<SlotResolvedAd>): Int {
        // Returns the reserved indicator height when there are at least two slots, otherwise 0.
        return if (1 < slots.size) calculateIndicatorHeight(parent) else 0
    }

    private fun resolveColorOptionsFor(context: Context): ColorOptions {
        return when (styleOptions.indicatorVerticalPosition) {
            MediaPlacement.OnMedia -> styleOptions.overlayColors
            MediaPlacement.BelowMedia -> {
                if (resolvedTheme.isDarkMode(context)) styleOptions.darkColors
                else styleOptions.lightColors
            }
        }
    }

    @VisibleForTesting
    inner class IndicatorDrawer(
        parent: RecyclerView,
        private val itemCount: Int
    ) {
        private val context = parent.context

        val dotSize = context.resources.getDimensionPixelSize(
            styleOptions.indicatorSize
        )
        val dotSpacing = context.resources.getDimensionPixelSize(
            styleOptions.spaceBetweenIndicator
        )
        private val topMargin = context.resources.getDimensionPixelSize(
            styleOptions.indicatorTopMargin
        )
        private val bottomMargin = context.resources.getDimensionPixelSize(
            styleOptions.indicatorBottomMargin
        )

        /**
         * Must stay before startPoint, because calculateStartPoint reads indicatorSize and
         * properties are initialised in order.
         */
        val indicatorSize = calculateSize(itemCount)
        val startPoint = calculateStartPoint(parent)

        fun draw(canvas: Canvas) {
            // The start point is the top-left corner of the row, so each centre is shifted by the
            // radius.
            val startXPoint = startPoint.x + (dotSize / 2f)
            val startYPoint = startPoint.y + (dotSize / 2f)
            val colorOptions = resolveColorOptionsFor(context)

            // inactive indicator draw
            paint.color = ContextCompat.getColor(context, colorOptions.inactiveColor)
            var xPoint = startXPoint
            // With dotSize 8 and dotSpacing 6, three dots are centred at start+4, start+18 and
            // start+32.
            repeat(itemCount) {
                canvas.drawCircle(xPoint, startYPoint, dotSize / 2f, paint)
                xPoint += (dotSize + dotSpacing)
            }

            // active indicator draw
            paint.color = ContextCompat.getColor(context, colorOptions.activeColor)
            // Drawn after the inactive pass, so it covers the inactive dot at the same place.
            xPoint = startXPoint + firstVisiblePosition * (dotSize + dotSpacing)
            canvas.drawCircle(xPoint, startYPoint, dotSize / 2f, paint)
        }

        private fun calculateSize(itemCount: Int): Size {
            // Three dots of 8 with spacing 6 give 3*8 + 2*6 = 36. coerceAtLeast stops a count of
            // zero from subtracting one spacing.
            val width = itemCount * dotSize + (itemCount - 1).coerceAtLeast(0) * dotSpacing
            val height = dotSize
            return Size(width, height)
        }

        private fun calculateStartPoint(parent: RecyclerView): PointF {
            return calculateStartPointFromSlots(parent)
                ?: calculateDefaultStartPoint(parent)
        }

        private fun calculateStartPointFromSlots(parent: RecyclerView): PointF? {
            // A null result at any step makes calculateStartPoint fall back to the default point.
            val slotAdapter = parent.adapter as? SlotAdapter ?: return null
            val slotGrid = slotAdapter.slotGrid ?: return null

            // Chooses the index of the tallest item size; an empty list gives null and leads to
            // the fallback.
            val maxHeightPosition = slotGrid.itemSizes
                ?.withIndex()
                ?.maxByOrNull { sizeResult ->
                    sizeResult.value.height
                }?.index ?: return null
            val slot = slotGrid.getTemplateSlot(maxHeightPosition)
            // The parent's content area inside its padding.
            val canvasBounds = Rect().apply {
                top = parent.paddingTop
                left = parent.paddingLeft
                right = parent.width - parent.paddingRight
                bottom = parent.height - parent.paddingBottom
            }
            // Only the top and bottom are set; left and right stay 0.
            val indicatorMargin = Rect().apply {
                top = topMargin
                bottom = bottomMargin
            }
            return slot?.getIndicatorPosition(
                canvasBounds,
                indicatorSize,
                indicatorMargin,
                parent
            )
        }

        private fun calculateDefaultStartPoint(parent: RecyclerView): PointF {
            // Centred horizontally: a parent 400 wide with a row 36 wide gives x = 182.
            val x = (parent.width - indicatorSize.width) / 2f
            // BelowMedia puts the row topMargin below the padded bottom edge. OnMedia lifts it by
            // its height plus bottomMargin: height 300, no padding, dot 8 and margin 10 give y =
            // 282.
            val y = parent.height - parent.paddingBottom + when (
                styleOptions.indicatorVerticalPosition
            ) {
                MediaPlacement.BelowMedia -> topMargin
                MediaPlacement.OnMedia -> -(indicatorSize.height + bottomMargin)
            }
            return PointF(x, y.toFloat())
        }
    }

    /**
     * Dimension and colour resource ids. Every value except the placement has a default.
     */
    data class StyleOptions(
        val indicatorVerticalPosition: MediaPlacement,
        @DimenRes
        val indicatorSize: Int = R.dimen.gfp__ad__indicator_size,
        @DimenRes
        val spaceBetweenIndicator: Int = R.dimen.gfp__ad__space_between_indicator,
        @DimenRes
        val indicatorTopMargin: Int = R.dimen.gfp__ad__indicator_below_media_margin,
        @DimenRes
        val indicatorBottomMargin: Int = R.dimen.gfp__ad__indicator_above_cta_margin,
        val lightColors: ColorOptions = ColorOptions.LIGHT,
        val darkColors: ColorOptions = ColorOptions.DARK,
        val overlayColors: ColorOptions = ColorOptions.AUTO_TRANSITION
    )

    /**
     * Colour resource ids that are resolved through ContextCompat when drawing.
     */
    data class ColorOptions(
        @ColorRes
        val activeColor: Int,
        @ColorRes
        val inactiveColor: Int
    ) {

        companion object {
            val LIGHT = ColorOptions(
                R.color.gfp__ad__recycler_view_active_indicator_color_light,
                R.color.gfp__ad__recycler_view_inactive_indicator_color_light
            )

            val DARK = ColorOptions(
                R.color.gfp__ad__recycler_view_active_indicator_color_dark,
                R.color.gfp__ad__recycler_view_inactive_indicator_color_dark
            )

            val AUTO_TRANSITION = ColorOptions(
                R.color.gfp__ad__recycler_view_auto_transition_active_indicator_color,
                R.color.gfp__ad__recycler_view_auto_transition_inactive_indicator_color
            )
        }
    }

    @VisibleForTesting
    internal fun calculateIndicatorHeight(parent: RecyclerView): Int {
        // BelowMedia reserves the top margin plus one dot height, without the bottom margin;
        // OnMedia reserves nothing because the dots overlay the media.
        return when (styleOptions.indicatorVerticalPosition) {
            MediaPlacement.BelowMedia -> {
                parent.context.resources.getDimensionPixelSize(styleOptions.indicatorTopMargin) +
                    parent.context.resources.getDimensionPixelSize(styleOptions.indicatorSize)
            }

            MediaPlacement.OnMedia -> 0
        }
    }
}
