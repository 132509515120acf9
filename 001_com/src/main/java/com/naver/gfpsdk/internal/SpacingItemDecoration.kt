/*
 * Gives each RecyclerView item pixel offsets, converting the dp spacings with the parent's display
 * metrics. An item's position sets its span index (position modulo span count) and its group
 * (position divided by span count). Space across the lines is split between neighbours, and space
 * along the list goes between groups. Subclasses may override isInvalidated, removePadding and
 * isSpanGroupFullSpan to drop spacing inside a group or to pull edge items over the parent's
 * padding.
 */
package com.naver.gfpsdk.internal

import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spaces the items of a RecyclerView laid out in [spanCount] lines: rows of a vertical list or
 * columns of a horizontal one. With [includeEdge] the outer edges get the spacing too.
 */
open class SpacingItemDecoration(
    private val orientation: Orientation,
    private val horizontalItemSpaceInDp: Float,
    private val verticalItemSpaceInDp: Float,
    private val spanCount: Int,
    private val applyRichMediaPaddingToParent: Boolean = true,
    private val includeEdge: Boolean = false,
) : RecyclerView.ItemDecoration() {

    /**
     * When true, the edge items reach over the parent paddings named by [removePadding].
     */
    open val isInvalidated: Boolean
        get() = false

    open val removePadding: RemovePadding
        get() = RemovePadding.none

    /**
     * A full-span group gets no spacing between its items.
     */
    open fun isSpanGroupFullSpan(spanGroupIndex: Int): Boolean = spanCount <= 1

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val metrics = parent.resources.displayMetrics
        val horizontalSpace = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, horizontalItemSpaceInDp, metrics).toInt()
        val verticalSpace = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, verticalItemSpaceInDp, metrics).toInt()
        // A span count of zero or less counts as 1, which also keeps the divisions below off zero.
        val spans = spanCount.coerceAtLeast(1)
        val spanIndex = position % spans
        val groupIndex = position / spans
        val itemCount = state.itemCount
        val isFirstGroup = groupIndex == 0
        // The last group is the one holding the last item. For example, 7 items in 3 spans fill
        // groups 0 to 2, and only item 6 is in group 2.
        val isLastGroup = groupIndex == (itemCount - 1) / spans

        // Across the lines: the space is shared out so every item keeps the same size.
        val crossSpace = if (orientation == Orientation.HORIZONTAL) verticalSpace else horizontalSpace
        val mainSpace = if (orientation == Orientation.HORIZONTAL) horizontalSpace else verticalSpace
        var crossStart = 0
        var crossEnd = 0
        if (!isSpanGroupFullSpan(groupIndex)) {
            if (includeEdge) {
                // With crossSpace 30 and 3 spans, spans 0, 1 and 2 get start/end of 30/10, 20/20
                // and 10/30. Each item gives up 40, and each gap between neighbours is 30.
                crossStart = crossSpace - spanIndex * crossSpace / spans
                crossEnd = (spanIndex + 1) * crossSpace / spans
            } else {
                // With crossSpace 30 and 3 spans, spans 0, 1 and 2 get start/end of 0/20, 10/10
                // and 20/0. Each item gives up 20, each inner gap is 30, and the outer edges get
                // none.
                crossStart = spanIndex * crossSpace / spans
                crossEnd = crossSpace - (spanIndex + 1) * crossSpace / spans
            }
        }
        // Every group but the first gets the main space before it; with includeEdge the first
        // group does too, and the last group also gets it after.
        val mainStart = if (!isFirstGroup || includeEdge) mainSpace else 0
        val mainEnd = if (isLastGroup && includeEdge) mainSpace else 0

        // The main axis is x for a horizontal list and y for a vertical one, so the values are
        // placed into left/top/right/bottom to match.
        if (orientation == Orientation.HORIZONTAL) {
            outRect.set(mainStart, crossStart, mainEnd, crossEnd)
        } else {
            outRect.set(crossStart, mainStart, crossEnd, mainEnd)
        }

        // Subtracting the parent's padding makes an offset negative, so an edge item reaches into
        // that padding. An item is at an edge by its group along the main axis and by its span
        // index across it.
        if (isInvalidated && applyRichMediaPaddingToParent) {
            val padding = removePadding
            val atLeft = if (orientation == Orientation.HORIZONTAL) isFirstGroup else spanIndex == 0
            val atTop = if (orientation == Orientation.HORIZONTAL) spanIndex == 0 else isFirstGroup
            val atRight = if (orientation == Orientation.HORIZONTAL) isLastGroup else spanIndex == spans - 1
            val atBottom = if (orientation == Orientation.HORIZONTAL) spanIndex == spans - 1 else isLastGroup
            if (padding.left && atLeft) outRect.left -= parent.paddingLeft
            if (padding.top && atTop) outRect.top -= parent.paddingTop
            if (padding.right && atRight) outRect.right -= parent.paddingRight
            if (padding.bottom && atBottom) outRect.bottom -= parent.paddingBottom
        }
    }
}
