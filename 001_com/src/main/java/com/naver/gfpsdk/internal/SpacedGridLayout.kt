/*
 * A grid spacing decoration that passes every argument unchanged to SpacingItemDecoration, with
 * rich media parent padding on by default.
 */
package com.naver.gfpsdk.internal

internal open class SpacedGridLayout(
    orientation: Orientation,
    horizontalItemSpaceInDp: Float,
    verticalItemSpaceInDp: Float,
    spanCount: Int,
    applyRichMediaPaddingToParent: Boolean = true
) : SpacingItemDecoration(
    orientation,
    horizontalItemSpaceInDp,
    verticalItemSpaceInDp,
    spanCount,
    applyRichMediaPaddingToParent
)
