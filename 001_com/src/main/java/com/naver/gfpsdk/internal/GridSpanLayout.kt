/*
 * Base item decoration that applies spacing with includeEdge set to true for subclasses to build
 * on.
 */
package com.naver.gfpsdk.internal

abstract class GridSpanLayout(
    orientation: Orientation,
    horizontalItemSpaceInDp: Float,
    verticalItemSpaceInDp: Float,
    spanCount: Int
) : SpacingItemDecoration(
    orientation = orientation,
    horizontalItemSpaceInDp = horizontalItemSpaceInDp,
    verticalItemSpaceInDp = verticalItemSpaceInDp,
    spanCount = spanCount,
    includeEdge = true
) {
    /**
     * No span group is ever treated as spanning the full row.
     */
    override fun isSpanGroupFullSpan(spanGroupIndex: Int): Boolean {
        return false
    }
}
