package com.naver.gfpsdk.internal.mediation.nativead

import android.util.SparseIntArray
import com.naver.ads.util.Validate
import com.naver.gfpsdk.internal.RenderingContext

/**
 * Maps a list of items (array, list, etc) to spans and calculates some essentials
 * based on rendering option.
 *
 * @param T type of backing items
 * @property renderingOptions Rendering option of span layout
 * @property items Backing items to calculate as span
 */
internal abstract class SpanLayout<T : Any>(
    val renderingOptions: RenderingContext,
    val items: List<T>
) {

    /**
     * All three maps are filled once in init and never changed afterwards; the first two are keyed
     * by item position.
     */
    private val spanIndices = SparseIntArray()
    private val spanGroupIndices = SparseIntArray()
    private val spanGroupSpanCounts = SparseIntArray()

    val itemCount = items.size
    val orientation = renderingOptions.orientation()
    val spanCount = renderingOptions.spanCount()
    val spanGroupCount: Int

    init {
        // An empty list is rejected here, which lets spanGroupCount read the last position below.
        Validate.checkCollectionNotEmpty(items, "items")

        for (i in items.indices) {
            val spanIndex = computeSpanIndex(i)
            val spanGroupIndex = computeSpanGroupIndex(i)
            spanIndices.put(i, spanIndex)
            spanGroupIndices.put(i, spanGroupIndex)
            // Counts items per group; a group not seen yet starts from 0.
            val count = spanGroupSpanCounts[spanGroupIndex, 0]
            spanGroupSpanCounts.put(spanGroupIndex, count + 1)
        }
        // The group count is the last item's group index plus one.
        spanGroupCount = spanGroupIndices[items.size - 1] + 1
    }

    fun getSpanSize(position: Int): Int = renderingOptions.spanSize(position)

    /**
     * Returns -1 for a position outside the items.
     */
    fun getSpanIndex(position: Int): Int = spanIndices[position, -1]

    fun getSpanGroupIndex(position: Int): Int = spanGroupIndices[position, -1]

    fun getSpanCountOfGroup(spanGroupIndex: Int): Int = spanGroupSpanCounts[spanGroupIndex]

    fun findFirstPositionOfSpan(spanIndex: Int): Int {
        for (i in 0 until spanIndices.size()) {
            if (spanIndices[i] == spanIndex) {
                return i
            }
        }
        return -1
    }

    fun getFirstPositionOfGroup(spanGroupIndex: Int): Int {
        for (i in 0..spanGroupIndices.size()) {
            if (spanGroupIndices[i] == spanGroupIndex) {
                return i
            }
        }
        return -1
    }

    fun findLastPositionOfGroup(spanGroupIndex: Int): Int {
        for (i in spanGroupIndices.size() - 1 downTo 0) {
            if (spanGroupIndices[i] == spanGroupIndex) {
                return i
            }
        }
        return -1
    }

    /**
     * Column where the item starts. A full-width item starts at 0. Otherwise earlier sizes are
     * summed, resetting to 0 on an exact fill and restarting from the overflowing item's size.
     * With spanCount 3 and sizes [1, 2, 2, 1], position 3 sums 1, then 3 (reset to 0), then 2, and
     * starts at column 2. An item that does not fit after that starts at 0.
     */
    fun computeSpanIndex(position: Int): Int {
        val size = renderingOptions.spanSize(position)
        if (size == renderingOptions.spanCount()) return 0

        var totalCount = 0
        for (index in 0 until position) {
            val spanSize = renderingOptions.spanSize(index)
            totalCount += spanSize

            if (totalCount == renderingOptions.spanCount()) {
                totalCount = 0
            } else if (totalCount > renderingOptions.spanCount()) {
                totalCount = spanSize
            }
        }

        return if (totalCount + size <= renderingOptions.spanCount()) totalCount else 0
    }

    /**
     * Earlier sizes are placed row by row, starting a new group on an exact fill or when an item
     * does not fit in the remaining columns. With spanCount 3 and sizes [1, 2, 2, 1], position 1
     * fills group 0, and position 2 starts group 1.
     */
    fun computeSpanGroupIndex(position: Int): Int {
        var span = 0
        var spanGroupCount = 0
        for (index in 0 until position) {
            val spanSize = renderingOptions.spanSize(index)
            span += spanSize
            if (span == renderingOptions.spanCount()) {
                span = 0
                spanGroupCount++
            } else if (span > renderingOptions.spanCount()) {
                span = spanSize
                spanGroupCount++
            }
        }
        if (span + renderingOptions.spanSize(position) > renderingOptions.spanCount()) {
            spanGroupCount++
        }
        return spanGroupCount
    }
}
