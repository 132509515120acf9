/*
 * Horizontal grid span decoration whose single fullWidth flag drives both isInvalidated and which
 * padding is removed.
 */
package com.naver.gfpsdk.internal

sealed class FullWidthItemDecoration(
    horizontalItemSpaceInDp: Float,
    verticalItemSpaceInDp: Float,
    spanCount: Int,
    private val fullWidth: Boolean
) : GridSpanLayout(
    Orientation.HORIZONTAL,
    horizontalItemSpaceInDp,
    verticalItemSpaceInDp,
    spanCount
) {

    /**
     * Chosen once at construction from fullWidth.
     */
    private val sizeSpec = if (fullWidth) {
        RemovePadding.all
    } else {
        RemovePadding.none
    }

    final override val isInvalidated: Boolean
        get() = fullWidth

    override val removePadding: RemovePadding
        get() = sizeSpec
}
