package com.naver.gfpsdk.internal

/**
 * Which paddings of the RecyclerView the items at its edges reach over (see [SpacingItemDecoration]).
 */
class RemovePadding(
    val left: Boolean,
    val top: Boolean,
    val right: Boolean,
    val bottom: Boolean,
) {
    companion object {
        @JvmField
        val all = RemovePadding(left = true, top = true, right = true, bottom = true)

        @JvmField
        val none = RemovePadding(left = false, top = false, right = false, bottom = false)
    }
}
