package com.naver.gfpsdk.internal.mediation.nativead

import android.util.SizeF
import com.naver.gfpsdk.internal.Orientation
import com.naver.gfpsdk.internal.RenderingContext

/**
 * A span layout that calculates the aspect ratio of items based on their span properties.
 * Each item's ratio is determined relative to the size of its span group.
 *
 * @property renderingOptions The rendering context containing layout parameters
 * @property items List of item dimensions to be laid out
 * @see SpanLayout for base implementation
 */
internal class SpanRatioLayout(
    renderingOptions: RenderingContext,
    items: List<SizeF>
): SpanLayout<SizeF>(renderingOptions, items), GridSpanMetrics {


    // Base unit size for calculating span sizes
    private var unitSize: Float = 0f

    // Pre-computed offsets for spacing calculations
    private val offsets = MutableList(spanGroupCount + 1) { 0f }

    /**
     * The property initializer for offsets runs before this block, so its declaration must stay
     * above init.
     */
    init {
        computeUnitSize()
        computeOffsets()
    }

    /**
     * Calculates the ratio of an item based on its group size and span size.
     *
     * For horizontal lookup:
     * - Numerator is the group offset
     * - Denominator is the item's span size
     *
     * For vertical lookup:
     * - Numerator is the item's span size
     * - Denominator is the group offset
     *
     * @param position The position of the item in the layout
     * @return The calculated ratio for the item
     */
    fun getItemRatio(position: Int): Float {
        val itemSpanSize = getSpanSize(position)
        val spanGroupIndex = getSpanGroupIndex(position)
        val spanSize = getSpanLength(itemSpanSize)
        val groupOffset = getGroupOffset(spanGroupIndex)
        // Example (HORIZONTAL): unitSize is 100 and the item spans 2, so spanSize is 200. If the
        // widest width in its group is 400, the ratio is 400 / 200 = 2.
        return when (orientation) {
            Orientation.HORIZONTAL -> {
                groupOffset / spanSize
            }
            Orientation.VERTICAL -> {
                spanSize / groupOffset
            }
        }
    }

    /**
     * Calculates the total span count by multiplying the unit size with the span count.
     * This represents the total width/height of the layout.
     * @return The total span count
     */
    override fun getMinHeight(): Float {
        // This returns a size in layout units (dp), not a count: all spans across the scroll.
        return unitSize * spanCount
    }

    /**
     * Calculates the size of a span by multiplying it by the base unit size.
     * @param spanSize The number of spans to calculate the size for
     * @return The calculated span size
     */
    override fun getSpanLength(spanSize: Int): Float {
        return unitSize * spanSize
    }

    /**
     * Calculates the normalized offset of a span within the total span count.
     * The offset is normalized between 0 and 1.
     * @param spanSize The span size to calculate the offset for
     * @return The normalized span offset value between 0 and 1
     */
    override fun getSpanOffset(spanSize: Int): Float {
        // With no items or all-zero extents, unitSize is 0 and this gives NaN.
        return getSpanLength(spanSize) / getMinHeight()
    }

    /**
     * Calculates the total spacing in the layout based on the pre-computed offsets.
     * @return The total spacing
     */
    override fun getSpacing(): Float {
        // offsets[0] is never written and stays 0, so this equals the sum of all group maxima.
        return offsets[spanGroupCount] - offsets[0]
    }

    /**
     * Calculates the offset for a specific span group based on the pre-computed offsets.
     * @param spanGroupIndex The index of the span group
     * @return The offset value for the specified group
     */
    override fun getGroupOffset(spanGroupIndex: Int): Float {
        return offsets[spanGroupIndex + 1] - offsets[spanGroupIndex]
    }

    /**
     * Calculates the size of a specific span group based on its offset and total spacing.
     * @param spanGroupIndex The index of the span group
     * @return The normalized size value for the specified group
     */
    override fun getGroupSize(spanGroupIndex: Int): Float {
        val spacing = getSpacing()
        val groupOffset = getGroupOffset(spanGroupIndex)
        // Across all groups these fractions add up to 1.
        return groupOffset / spacing
    }

    /**
     * Computes the base unit size by finding the largest item and dividing
     * its size by its span size.
     *
     * Algorithm:
     * 1. Iterate through all items to find the largest one
     * 2. For horizontal lookup: use height as the measure
     * 3. For vertical lookup: use width as the measure
     * 4. Divide the largest item's total size by its span size
     */
    private fun computeUnitSize() {
        var ratio = 0f
        var maxIndex = 0

        items.forEachIndexed { index, size ->
            val currentRatio = when (orientation) {
                // Unit size uses the cross axis (height for HORIZONTAL). Group offsets use the
                // other axis.
                Orientation.HORIZONTAL -> size.height
                Orientation.VERTICAL -> size.width
            }
            // The strict comparison means that on ties the earliest item is kept.
            if (ratio < currentRatio) {
                maxIndex = index
                ratio = currentRatio
            }
        }
        // Example: the tallest height is 300 and that item spans 3, so unitSize is 100.
        unitSize = ratio / getSpanSize(position = maxIndex)
    }

    /**
     * Computes the offsets for each span group by finding the maximum size within each group.
     *
     * Algorithm:
     * 1. Create a list to store maximum sizes for each span group
     * 2. For each item, update the maximum size in its corresponding span group
     *    - Use width for horizontal lookup
     *    - Use height for vertical lookup
     * 3. Calculate cumulative offsets by adding each group's maximum size
     */
    private fun computeOffsets() {
        // Maxima start at 0, so zero or negative extents never raise a group's size.
        val groupSizes = MutableList(spanGroupCount) { 0f }

        // Update the maximum size for each span group
        items.forEachIndexed { index, size ->
            val groupIndex = getSpanGroupIndex(index)
            // getSpanGroupIndex must return a value below spanGroupCount, or this index lookup
            // throws.
            val groupSize = groupSizes[groupIndex]

            when (orientation) {
                Orientation.HORIZONTAL -> {
                    if (size.width > groupSize) {
                        groupSizes[groupIndex] = size.width
                    }
                }
                Orientation.VERTICAL -> {
                    if (size.height > groupSize) {
                        groupSizes[groupIndex] = size.height
                    }
                }
            }
        }

        // Calculate cumulative offsets from group sizes
        var count = 0f
        // Offsets are running totals. Group maxima of 400 and 300 give offsets [0, 400, 700].
        groupSizes.forEachIndexed { index, groupSize ->
            count += groupSize
            offsets[index + 1] = count
        }
    }
}
