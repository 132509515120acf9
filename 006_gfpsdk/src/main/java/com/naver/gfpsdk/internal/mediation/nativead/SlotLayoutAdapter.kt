/*
 * Computes pixel sizes for every slot ad in a grid of span groups, for vertical or horizontal
 * scrolling, and stores them in itemSizes so each item receives its size.
 * calculateItemSizesForParent removes the parent's padding and hands off to calculateItemSizes,
 * which picks a width-driven, height-driven or height-capped strategy from isRichMediaSlot, the
 * orientation and whether maxHeight is -1. Every strategy reads per-position template metrics
 * through getTemplateSlot. That method keeps bound templates in templateCache and drops them
 * whenever the parent's measured size changes. hasBaseHeightChanged can also clear the cache and
 * force a second sizing pass. calculateRequiredHeight estimates the whole container height
 * separately, and calculateSpanBorders splits pixel space into whole-pixel cells for most of the
 * width and height maths.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.graphics.Rect
import android.util.SizeF
import android.util.SparseArray
import android.view.ViewGroup
import androidx.annotation.VisibleForTesting
import com.naver.ads.util.DeviceUtils
import com.naver.gfpsdk.internal.CollectionSlotsType
import com.naver.gfpsdk.internal.Orientation
import com.naver.gfpsdk.internal.SlotsType
import com.naver.gfpsdk.internal.mediation.nda.nativead.template.slot.SlotNativeTemplateView
import java.lang.ref.WeakReference

/**
 * Adapter class for calculating slot layout in the GFP Native Ad system.
 *
 * ## Responsibilities:
 * - Slot size calculation (width, height)
 * - Alignment of slots in grid layout
 * - Automatic size adjustment based on aspect ratio
 * - Layout optimization in horizontal/vertical scrolling environments
 *
 * ## Key features:
 * - Rich Media Slot adaptive layout
 * - Multi-span slot support
 * - Dynamic size adjustment based on available space
 * - Template caching
 *
 * @param viewGroup Parent ViewGroup to bind slots to
 * @param slotsType Slot type configuration that determines layout behavior
 * @param items List of slot resolved ads
 */
internal class SlotLayoutAdapter(
    viewGroup: ViewGroup,
    val slotsType: SlotsType,
    items: List<SlotResolvedAd>,
) : SpanLayout<SlotResolvedAd>(slotsType.slotsRenderTo, items) {

    /**
     * A weak reference keeps the adapter from holding the parent alive. Once it is cleared,
     * getTemplateSlot returns null so sizes fall back to aspect ratios, hasBaseHeightChanged
     * returns false, and createSlotSizes yields zero sizes.
     */
    private val viewGroupRef = WeakReference(viewGroup)
    /**
     * Every dp-to-pixel conversion in the class goes through this context rather than the parent
     * view.
     */
    private val applicationContext = viewGroup.context.applicationContext

    /**
     * Actual slot size list after layout.
     * Setting it also applies each size to the matching item.
     */
    @VisibleForTesting
    var itemSizes: List<SizeF>? = null
        set(value) {
            // The list is kept even when its length differs from items; it is then stored but not
            // pushed to the items, so calculateItemHeight can still read it by position.
            field = value

            // Assigning null clears the stored list but leaves each item's previous slotSize in
            // place.
            value?.let {
                if (items.size == it.size) {
                    for (idx in items.indices) {
                        items[idx].slotSize = it[idx]
                    }
                }
            }
        }

    /**
     * Cached SlotNativeTemplateView for dynamic slot size calculations
     */
    private val templateCache = SparseArray<SlotNativeTemplateView.AspectRatioCase>(items.size)

    /**
     * Resolved once from the parent's context at construction, so later changes to the parent are
     * not reflected; it is used both as the gap between columns and, in horizontal layouts,
     * between groups along the width.
     */
    val horizontalSpacing = slotsType.horizontalSpacing(viewGroup.context)

    /**
     * Also fixed at construction; it is subtracted between span groups in height budgets and
     * between cells when splitting height in horizontal layouts.
     */
    val verticalSpacing = slotsType.verticalSpacing(viewGroup.context)

    /**
     * Rich media handling in calculateItemSizes and calculateRequiredHeight depends on this check
     * of the base layout's rendering options, not on slotsType directly.
     */
    val isRichMediaSlot = renderingOptions is CollectionSlotsType

    /**
     * Holds the "width-height" of the parent's last measured size as seen by getTemplateSlot. It
     * starts as null, so the first lookup always resets templateCache; a missing parent yields
     * "null-null".
     */
    @VisibleForTesting
    var measureKey: String? = null

    /**
     * Calculate slot boundary list based on total space.
     *
     * @param totalSpace Total available space (pixels)
     * @return Slot boundary list with [spanCount + 1] elements
     */
    @VisibleForTesting
    fun calculateSpanBorders(totalSpace: Int): List<Int> {
        // Ensure totalSpace is even
        val adjustedTotalSpace = if (totalSpace % 2 == 0) totalSpace else totalSpace - 1

        // Initialize borders list
        val borders = MutableList(spanCount + 1) { 0 }

        // Calculate basic span size
        val baseSpanSize = (adjustedTotalSpace.toFloat() / spanCount).toInt()
        // Pixels that do not divide evenly are spread as extra single pixels over some cells, so
        // borders stay whole numbers without losing width.
        val remainder = adjustedTotalSpace % spanCount

        // currentPosition is the running right edge; currentError accumulates the undistributed
        // remainder and decides which cells get the extra pixel.
        var currentPosition = 0
        var currentError = 0

        // Calculate position for each slot boundary
        repeat(spanCount) {
            val position = it + 1
            // Example with total 10 and spanCount 3: base 3, remainder 1; the error runs 1, 2, 3
            // and only the third step passes the test, giving borders [0, 3, 6, 10] with the extra
            // pixel in the last cell.
            val errorWithRemainder = currentError + remainder

            // A cell is widened once the accumulated error passes spanCount minus remainder; the
            // widened step then subtracts spanCount so later cells start over.
            val width = if (errorWithRemainder > 0 && spanCount - errorWithRemainder < remainder) {
                currentError = errorWithRemainder - spanCount
                baseSpanSize + 1
            } else {
                currentError = errorWithRemainder
                baseSpanSize
            }

            currentPosition += width
            borders[position] = currentPosition
        }

        return borders
    }

    /**
     * Returns the left plus right rich media padding in pixels, but only for groups the rendering
     * options mark as full span; every other group gets 0, so callers can subtract it
     * unconditionally. Example: 16dp each side gives the pixel value of 32dp.
     */
    @VisibleForTesting
    fun calculateHorizontalPadding(richMediaPaddingInDp: Rect, spanGroupIndex: Int): Int {
        // Only the group's full-span flag matters here; the individual item's span size does not.
        return if (renderingOptions.isFullSpanGroup(spanGroupIndex)) {
            DeviceUtils.dpToPixels(applicationContext, richMediaPaddingInDp.left + richMediaPaddingInDp.right)
        } else {
            0
        }
    }

    /**
     * Calculate vertical padding considering extra padding if needed.
     *
     * @param richMediaPaddingInDp Rich Media slot padding in dp
     * @param spanGroupIndex Slot group index
     * @return Vertical padding (pixels)
     */
    @VisibleForTesting
    fun calculateVerticalPadding(richMediaPaddingInDp: Rect, spanGroupIndex: Int): Int {
        // Mirrors calculateHorizontalPadding with top plus bottom; horizontal-scrolling layouts
        // use it to shrink the height before splitting it into cells.
        return if (renderingOptions.isFullSpanGroup(spanGroupIndex)) {
            DeviceUtils.dpToPixels(applicationContext, richMediaPaddingInDp.top + richMediaPaddingInDp.bottom)
        } else {
            0
        }
    }

    /**
     * Integer division truncates: 30 px over 4 spans gives 7 px per span, and the leftover pixels
     * are dropped from the per-span formulas.
     */
    private fun calculateVerticalPaddingPerSpan(richMediaPaddingInDp: Rect, spanGroupIndex: Int): Int {
        return calculateVerticalPadding(richMediaPaddingInDp, spanGroupIndex) / spanCount
    }

    /**
     * Per-span share of the group's horizontal padding, truncated the same way, used in the linear
     * solve of calculateItemSizesForHeight.
     */
    private fun calculateHorizontalPaddingPerSpan(richMediaPaddingInDp: Rect, spanGroupIndex: Int): Int {
        return calculateHorizontalPadding(richMediaPaddingInDp, spanGroupIndex) / spanCount
    }

    /**
     * An item spanning all columns takes the whole width, less the padding when hasAdditionalSpace
     * is set (callers pass the group's full-span flag). Otherwise it takes its cell range minus a
     * share of the gaps. Example: width 300, spanCount 3, spacing 12: borders [0, 100, 200, 300],
     * and a one-span item gets 100 - 12*2/3 = 92, so three items plus two gaps fill 300.
     */
    @VisibleForTesting
    internal fun calculateItemWidth(
        position: Int, totalWidth: Int, itemBorders: List<Int>, hasAdditionalSpace: Boolean, additionalHorizontalSpace: Int,
    ): Float {
        val spanIndex = getSpanIndex(position)
        val spanSize = getSpanSize(position)

        return if (spanSize == spanCount) {
            // Allocate entire width for slots that fill the entire span group
            if (hasAdditionalSpace)
                (totalWidth - additionalHorizontalSpace).toFloat()
            else
                totalWidth.toFloat()
        } else {
            (itemBorders[spanIndex + spanSize] - itemBorders[spanIndex].toFloat()) -
                horizontalSpacing * (spanCount - 1).toFloat() / spanCount
        }
    }

    /**
     * Per-position figures at full scale feeding calculateItemSizesWithinHeight: fullExpectedWidth
     * and fullHeight are the width and total height before shrinking. mediaHeightInPixels holds
     * the template's content height at its own base width, and nonMediaHeightInPixels the part
     * that never scales.
     */
    internal data class FullWidthInfo(
        val position: Int,
        val spanGroupIndex: Int,
        val fullExpectedWidth: Float,
        val fullHeight: Float,
        val mediaHeightInPixels: Float,
        val nonMediaHeightInPixels: Float,
        val baseWidthInPixels: Float,
    )

    /**
     * Intermediate per-item result of the vertical branch of calculateItemSizesForWidth, held
     * until each group's tallest height is known.
     */
    private data class SlotSizeInfo(
        val expectedWidth: Float,
        val calculatedHeight: Float,
        val spanGroupIndex: Int,
    )

    /**
     * Builds one FullWidthInfo per position. Widths follow calculateItemWidth, except a full-row
     * item takes the padded width only in a full-span group. Heights scale only the content part
     * by expectedWidth over the template's base width. A position without a template gets zero
     * content and extra height and a base width equal to its expected width, so its fullHeight is
     * 0.
     */
    private fun buildFullWidthInfos(
        totalWidth: Int,
        richMediaPaddingInDp: Rect,
    ): List<FullWidthInfo> {
        return (0 until itemCount).map { position ->
            val spanIndex = getSpanIndex(position)
            val spanSize = getSpanSize(position)
            val spanGroupIndex = getSpanGroupIndex(position)
            // Reading the template through the cache can reset it if the parent's measured size
            // changed since the last lookup.
            val slot = getTemplateSlot(position)

            val calculatedHorizontalPadding = calculateHorizontalPadding(richMediaPaddingInDp, spanGroupIndex)
            // Padding is removed before the borders are computed, so cells in padded full-span
            // groups come out narrower.
            val itemsFirstPass = totalWidth - calculatedHorizontalPadding
            val spanBordersFirstPass = calculateSpanBorders(itemsFirstPass)
            val isFullSpan = renderingOptions.isFullSpanGroup(spanGroupIndex)

            val expectedWidth = if (spanSize == spanCount) {
                if (isFullSpan) {
                    itemsFirstPass.toFloat()
                } else {
                    totalWidth.toFloat()
                }
            } else {
                spanBordersFirstPass[spanIndex + spanSize] - spanBordersFirstPass[spanIndex] -
                    horizontalSpacing * (spanCount - 1).toFloat() / spanCount
            }

            val baseWidthInPixels = slot?.let {
                DeviceUtils.dpToPixelsAsFloat(applicationContext, it.baseWidth)
            } ?: expectedWidth

            val contentHeightInPixels = slot?.let {
                DeviceUtils.dpToPixelsAsFloat(applicationContext, it.contentHeight)
            } ?: 0f

            val nonMediaHeightInPixels = slot?.let { DeviceUtils.dpToPixelsAsFloat(applicationContext, it.extraHeight) } ?: 0f

            // Media height scaled to the expected width, plus the unscaled non-media part
            val fullHeight = contentHeightInPixels * (expectedWidth / baseWidthInPixels) + nonMediaHeightInPixels

            FullWidthInfo(
                position = position,
                spanGroupIndex = spanGroupIndex,
                fullExpectedWidth = expectedWidth,
                fullHeight = fullHeight,
                mediaHeightInPixels = contentHeightInPixels,
                nonMediaHeightInPixels = nonMediaHeightInPixels,
                baseWidthInPixels = baseWidthInPixels,
            )
        }
    }

    /**
     * Shrinks only the media part by mediaScaleFactor and keeps the non-media part whole. It
     * returns two maps keyed by span group: the tallest scaled total height, and the tallest
     * scaled media height. Both start from 0, so a group whose values are all zero or negative
     * gets no entry, and callers fall back to per-item values.
     */
    private fun computeScaledHeights(
        fullWidthInfos: List<FullWidthInfo>,
        mediaScaleFactor: Float,
    ): Pair<Map<Int, Float>, Map<Int, Float>> {
        val scaledHeightByGroup = linkedMapOf<Int, Float>()
        val maxScaledHeightPerSpanGroup = linkedMapOf<Int, Float>()
        fullWidthInfos.forEach { info ->
            val mediaHeightInPixels = (info.fullHeight - info.nonMediaHeightInPixels) * mediaScaleFactor
            val scaledFullHeight = mediaHeightInPixels + info.nonMediaHeightInPixels

            val currentGroupHeight = scaledHeightByGroup.getOrElse(info.spanGroupIndex) { 0f }
            if (scaledFullHeight > currentGroupHeight) {
                scaledHeightByGroup[info.spanGroupIndex] = scaledFullHeight
            }

            val currentMaxScaledHeight = maxScaledHeightPerSpanGroup.getOrElse(info.spanGroupIndex) { 0f }
            if (mediaHeightInPixels > currentMaxScaledHeight) {
                maxScaledHeightPerSpanGroup[info.spanGroupIndex] = mediaHeightInPixels
            }
        }
        return Pair(scaledHeightByGroup, maxScaledHeightPerSpanGroup)
    }

    /**
     * For each group holding an item that spans all columns, sets both map entries to a value
     * taken from the first group, in index order, that holds a narrower item. That value is the
     * narrower group's scaled media height times spanCount plus the gaps between columns. It
     * replaces the existing value even when the existing value is larger. Example: media height
     * 90, spanCount 2, spacing 10 gives 2*90 + 10 = 190.
     */
    private fun applyMinimumSpanHeights(
        fullWidthInfos: List<FullWidthInfo>,
        maxHeightPerSpanGroup: MutableMap<Int, Float>,
        maxScaledMediaHeightPerSpanGroup: MutableMap<Int, Float>,
        richMediaPaddingInDp: Rect,
    ) {
        (0 until spanGroupCount).forEach { spanGroupIndex ->
            val hasFullspanMultiplier = fullWidthInfos.any { it.spanGroupIndex == spanGroupIndex && getSpanSize(it.position) == spanCount }
            // Groups of only narrower items keep the heights from computeScaledHeights.
            if (!hasFullspanMultiplier) return@forEach

            // The same reference group is found for every full-row group, and it can be the group
            // itself if that group also holds a narrower item.
            val adjacentSpanGroupIndex = (0 until spanGroupCount).firstOrNull { adjacentIndex ->
                fullWidthInfos.any { it.spanGroupIndex == adjacentIndex && getSpanSize(it.position) < spanCount }
            } ?: return@forEach

            // No reference media height means no adjustment for this group.
            val adjacentMaxScaledMediaHeight = maxScaledMediaHeightPerSpanGroup[adjacentSpanGroupIndex] ?: return@forEach
            var minHeight = adjacentMaxScaledMediaHeight * spanCount + (spanCount - 1) * horizontalSpacing

            val currentIsFullSpan = renderingOptions.isFullSpanGroup(spanGroupIndex)
            val adjacentIsFullSpan = renderingOptions.isFullSpanGroup(adjacentSpanGroupIndex)
            // When only the reference group is padded, its horizontal padding is added so the
            // full-row height accounts for the narrower cells' padded width.
            if (!currentIsFullSpan && adjacentIsFullSpan) {
                val adjacentHorizontalPadding = calculateHorizontalPadding(richMediaPaddingInDp, adjacentSpanGroupIndex).toFloat()
                minHeight += adjacentHorizontalPadding
            }

            maxScaledMediaHeightPerSpanGroup[spanGroupIndex] = minHeight
            maxHeightPerSpanGroup[spanGroupIndex] = minHeight
        }
    }

    /**
     * Runs only when the group heights add up to more than availableContentHeight. It then solves
     * one shared per-span height so the groups fill exactly that budget. Full-row groups weigh
     * spanCount and others weigh 1, and the fixed parts (gaps, reference padding, tallest
     * non-media height) are subtracted first. Both maps are rewritten for every group index,
     * including groups with no items.
     */
    private fun distributeRemainingHeight(
        fullWidthInfos: List<FullWidthInfo>,
        availableContentHeight: Float,
        maxHeightPerSpanGroup: MutableMap<Int, Float>,
        maxScaledMediaHeightPerSpanGroup: MutableMap<Int, Float>,
        richMediaPaddingInDp: Rect,
    ) {
        val currentTotalHeight = (0 until spanGroupCount).sumOf { maxHeightPerSpanGroup[it]?.toDouble() ?: 0.0 }.toFloat()
        // Groups without an entry count as 0 in this total.
        if (currentTotalHeight <= availableContentHeight) return

        // Without any group of narrower items, the heights are left as they are, even if they
        // overflow.
        val adjacentSpanGroupIndex = (0 until spanGroupCount).firstOrNull { adjacentIndex ->
            fullWidthInfos.any { it.spanGroupIndex == adjacentIndex && getSpanSize(it.position) < spanCount }
        } ?: return

        var totalSpanMultipliers = 0f
        var totalNonMediaHeight = 0f

        (0 until spanGroupCount).forEach { spanGroupIndex ->
            val hasFullspanMultiplier = fullWidthInfos.any { it.spanGroupIndex == spanGroupIndex && getSpanSize(it.position) == spanCount }
            val nonMediaHeightInPixels = fullWidthInfos
                .filter { it.spanGroupIndex == spanGroupIndex }
                .maxOfOrNull { it.nonMediaHeightInPixels } ?: 0f

            if (hasFullspanMultiplier) {
                val currentIsFullSpan = renderingOptions.isFullSpanGroup(spanGroupIndex)
                val adjacentIsFullSpan = renderingOptions.isFullSpanGroup(adjacentSpanGroupIndex)
                val adjacentPadding = if (!currentIsFullSpan && adjacentIsFullSpan) {
                    calculateHorizontalPadding(richMediaPaddingInDp, adjacentSpanGroupIndex).toFloat()
                } else {
                    0f
                }
                totalSpanMultipliers += spanCount.toFloat()
                // A full-row group's fixed part includes the gaps between columns and any
                // reference padding, matching the formula used in applyMinimumSpanHeights.
                totalNonMediaHeight += (spanCount - 1) * horizontalSpacing + adjacentPadding + nonMediaHeightInPixels
            } else {
                totalSpanMultipliers += 1f
                totalNonMediaHeight += nonMediaHeightInPixels
            }
        }

        // Guards the division below, for example when spanGroupCount is 0.
        if (totalSpanMultipliers <= 0f) return

        // Example with spanCount 2, a full-row group with non-media 20, a narrower group with
        // non-media 30, spacing 10 and a budget of 400: weights 3, fixed 60, share 113.33. The
        // heights become 256.67 and 143.33, which add up to 400.
        val additionalHeightPerSpan = (availableContentHeight - totalNonMediaHeight) / totalSpanMultipliers
        // If the fixed parts alone use up the budget, nothing is redistributed and the earlier
        // heights stay.
        if (additionalHeightPerSpan <= 0f) return

        (0 until spanGroupCount).forEach { spanGroupIndex ->
            val hasFullspanMultiplier = fullWidthInfos.any { it.spanGroupIndex == spanGroupIndex && getSpanSize(it.position) == spanCount }
            val nonMediaHeightInPixels = fullWidthInfos
                .filter { it.spanGroupIndex == spanGroupIndex }
                .maxOfOrNull { it.nonMediaHeightInPixels } ?: 0f

            if (hasFullspanMultiplier) {
                val currentIsFullSpan = renderingOptions.isFullSpanGroup(spanGroupIndex)
                val adjacentIsFullSpan = renderingOptions.isFullSpanGroup(adjacentSpanGroupIndex)
                val adjacentPadding = if (!currentIsFullSpan && adjacentIsFullSpan) {
                    calculateHorizontalPadding(richMediaPaddingInDp, adjacentSpanGroupIndex).toFloat()
                } else {
                    0f
                }
                // The full-row group gets spanCount shares plus its gaps and padding as media
                // height, and its total adds the group's tallest non-media height.
                val adjustedHeight = additionalHeightPerSpan * spanCount + (spanCount - 1) * horizontalSpacing + adjacentPadding
                maxScaledMediaHeightPerSpanGroup[spanGroupIndex] = adjustedHeight
                maxHeightPerSpanGroup[spanGroupIndex] = adjustedHeight + nonMediaHeightInPixels
            } else {
                // A narrower group gets a single share as media height, plus its own tallest
                // non-media height.
                val adjustedHeight = additionalHeightPerSpan
                maxScaledMediaHeightPerSpanGroup[spanGroupIndex] = adjustedHeight
                maxHeightPerSpanGroup[spanGroupIndex] = adjustedHeight + nonMediaHeightInPixels
            }
        }
    }

    /**
     * Calculate slot sizes to fit within specified height.
     *
     * This method scales content proportionally based on media scale factor,
     * ensuring the entire content fits within the available height.
     *
     * @param totalWidth Total available width
     * @param availableHeight Available height
     * @param richMediaPaddingInDp Rich Media slot padding in dp
     * @return List of calculated slot sizes
     */
    private fun calculateItemSizesWithinHeight(
        totalWidth: Int,
        availableHeight: Int,
        richMediaPaddingInDp: Rect,
    ): List<SizeF> {
        // The budget left after the gaps between groups.
        val availableContentHeight = (availableHeight - (spanGroupCount - 1) * verticalSpacing).toFloat()
        val fullWidthInfos = buildFullWidthInfos(totalWidth, richMediaPaddingInDp)
        val originalBaseHeightsPerSpanGroup = (0 until spanGroupCount).map { spanGroupIndex ->
            fullWidthInfos
                .filter { it.spanGroupIndex == spanGroupIndex }
                .maxOfOrNull { it.fullHeight }
                ?: 0f
        }
        // Unscaled height of the whole grid, where each group counts its tallest item.
        val originalBaseHeight = originalBaseHeightsPerSpanGroup.sum()

        // Calculate mediaScaleFactor from original heights per span group.
        val mediaScaleFactor = if (originalBaseHeight > availableContentHeight && originalBaseHeight > 0f) {
            val originalNonMediaHeight = (0 until spanGroupCount).sumOf { spanGroupIndex ->
                fullWidthInfos
                    .filter { it.spanGroupIndex == spanGroupIndex }
                    .maxOfOrNull { it.nonMediaHeightInPixels.toDouble() } ?: 0.0
            }.toFloat()
            ((availableContentHeight - originalNonMediaHeight) / (originalBaseHeight - originalNonMediaHeight)).coerceIn(0f, 1f)
        } else {
            1f
        }

        val (scaledHeightByGroup, maxScaledMediaHeightPerSpanGroup) =
            computeScaledHeights(fullWidthInfos, mediaScaleFactor)

        // Mutable copies are needed because the next two helpers rewrite entries in place.
        val maxHeightPerSpanGroup = scaledHeightByGroup.toMutableMap()
        val mutableMaxScaledMediaHeightPerSpanGroup = maxScaledMediaHeightPerSpanGroup.toMutableMap()

        // Order matters: full-row groups first take their height from the reference group, and
        // only afterwards is any overflow shared out again.
        applyMinimumSpanHeights(
            fullWidthInfos,
            maxHeightPerSpanGroup,
            mutableMaxScaledMediaHeightPerSpanGroup,
            richMediaPaddingInDp,
        )

        distributeRemainingHeight(
            fullWidthInfos,
            availableContentHeight,
            maxHeightPerSpanGroup,
            mutableMaxScaledMediaHeightPerSpanGroup,
            richMediaPaddingInDp,
        )

        // Each item's height is its group's total from the maps. Its width comes from the group's
        // scaled media height entry, falling back to the item's full-scale width and height when
        // the group has no entry.
        val resultSizes = fullWidthInfos.map { info ->
            val spanMediaHeightInPixels = maxHeightPerSpanGroup[info.spanGroupIndex] ?: info.fullHeight
            val spanExpectedWidth = mutableMaxScaledMediaHeightPerSpanGroup[info.spanGroupIndex] ?: info.fullExpectedWidth
            SizeF(spanExpectedWidth, spanMediaHeightInPixels)
        }
        // Assigning here also pushes the sizes onto the items when the counts match.
        itemSizes = resultSizes

        return resultSizes
    }

    /**
     * Calculate appropriate slot size list for the given environment.
     *
     * @param totalWidth Total width for layout
     * @param verticalSpace Vertical padding of the parent
     * @param maxHeight Maximum height constraint (or -1 when not specified)
     * @param expectedHeight Preferred height
     * @param richMediaPaddingInDp Rich Media slot padding in dp
     * @return List of calculated slot sizes
     */
    private fun calculateItemSizes(
        totalWidth: Int,
        verticalSpace: Int,
        maxHeight: Int,
        expectedHeight: Int,
        richMediaPaddingInDp: Rect,
    ): List<SizeF> {
        // Decision table: non-rich vertical with a max height caps the height, non-rich horizontal
        // with a max height drives sizes from the height, and either without one is driven by
        // width. Rich media vertical is always driven by width, and rich media horizontal by the
        // height from maxHeight, or expectedHeight when maxHeight is -1. verticalSpace, the
        // parent's top plus bottom padding, is removed from any height used.
        return if (!isRichMediaSlot) {
            if (orientation == Orientation.VERTICAL) {
                if (maxHeight != -1) {
                    calculateItemSizesWithinHeight(
                        totalWidth,
                        maxHeight - verticalSpace,
                        richMediaPaddingInDp,
                    )
                } else {
                    calculateItemSizesForWidth(totalWidth, richMediaPaddingInDp)
                }
            } else {
                if (maxHeight != -1) {
                    calculateItemSizesForHeight(maxHeight - verticalSpace, totalWidth, richMediaPaddingInDp)
                } else {
                    calculateItemSizesForWidth(totalWidth, richMediaPaddingInDp)
                }
            }
        } else {
            if (orientation == Orientation.VERTICAL) {
                calculateItemSizesForWidth(totalWidth, richMediaPaddingInDp)
            } else {
                calculateItemSizesForHeight(
                    if (maxHeight == -1) expectedHeight - verticalSpace else maxHeight - verticalSpace,
                    totalWidth,
                    richMediaPaddingInDp,
                )
            }
        }
    }

    /**
     * Check if base height changes when viewGroup size changes.
     *
     * @return true if base height changed, false otherwise
     */
    fun hasBaseHeightChanged(): Boolean {
        // A collected parent means nothing can be rebound, so the cache is left alone.
        val viewGroup = viewGroupRef.get() ?: return false

        // Compares each cached template's base height with a freshly bound one and stops at the
        // first difference; a position missing from the cache counts as different when binding now
        // returns a template. Fresh templates are not stored, so the next getTemplateSlot call
        // binds again.
        return (0 until itemCount).any { position ->
            getCachedTemplateSlot(position)?.baseHeight != items[position].bindSlot(viewGroup)?.baseHeight
        }.also { isChanged ->
            if (isChanged) {
                // Clearing makes the next sizing pass rebind every template with the new base
                // heights.
                templateCache.clear()
            }
        }
    }

    /**
     * Calculate slot sizes based on available width.
     *
     * This method calculates appropriate sizes for slots based on width constraints,
     * supporting both vertical and horizontal scrolling environments.
     *
     * @param totalWidth Total available width
     * @param richMediaPaddingInDp Rich Media slot padding in dp
     * @return List of calculated slot sizes
     */
    private fun calculateItemSizesForWidth(totalWidth: Int, richMediaPaddingInDp: Rect): List<SizeF> {
        // Vertical scrolling: widths come from the span borders and heights from each template.
        // Horizontal scrolling: one per-span height is solved so the groups, laid side by side,
        // fill totalWidth.
        val resultSizes = if (orientation == Orientation.VERTICAL) {
            val slotInfos = (0 until itemCount).map { position ->
                val spanGroupIndex = getSpanGroupIndex(position)
                val slot = getTemplateSlot(position)
                val isFullSpanGroup = renderingOptions.isFullSpanGroup(spanGroupIndex)
                val horizontalPadding = calculateHorizontalPadding(richMediaPaddingInDp, spanGroupIndex)
                // Borders are built per item from the width less its group's padding, so padded
                // full-span groups get narrower cells.
                val itemBorders = calculateSpanBorders(totalWidth - horizontalPadding)
                val itemWidth = calculateItemWidth(
                    position,
                    totalWidth,
                    itemBorders,
                    isFullSpanGroup,
                    horizontalPadding,
                )

                // With a template, a scaled extra height scales the whole base height by width
                // over base width; otherwise only the content scales and the extra height is added
                // unchanged. Example: base 400 px, content 200, extra 80, width 300 gives 200*0.75
                // + 80 = 230.
                val itemHeight = if (slot != null) {
                    // Calculate height based on slot ratio
                    val itemRatio = itemWidth / DeviceUtils.dpToPixelsAsFloat(applicationContext, slot.baseWidth)
                    if (slot.isExtraHeightScaled) {
                        DeviceUtils.dpToPixelsAsFloat(applicationContext, slot.baseHeight) * itemRatio
                    } else {
                        DeviceUtils.dpToPixelsAsFloat(applicationContext, slot.contentHeight) * itemRatio +
                            DeviceUtils.dpToPixelsAsFloat(applicationContext, slot.extraHeight)
                    }
                } else {
                    // Calculate height based on default aspect ratio
                    itemWidth / getItemAspectRatio(position)
                }

                SlotSizeInfo(
                    expectedWidth = itemWidth,
                    calculatedHeight = itemHeight,
                    spanGroupIndex = spanGroupIndex,
                )
            }

            // Every item in a group takes the group's tallest height, so a row lines up.
            val maxHeightPerSpanGroup = linkedMapOf<Int, Float>()
            slotInfos.forEach { info ->
                if (info.calculatedHeight > maxHeightPerSpanGroup.getOrElse(info.spanGroupIndex) { 0f }) {
                    maxHeightPerSpanGroup[info.spanGroupIndex] = info.calculatedHeight
                }
            }

            slotInfos.map { info ->
                val spanMediaHeightInPixels = maxHeightPerSpanGroup[info.spanGroupIndex] ?: info.calculatedHeight
                SizeF(info.expectedWidth, spanMediaHeightInPixels)
            }
        } else {
            // Use consistent aspect ratio to fit entire width
            var paddings = 0f
            var totalAspectRatio = 0f
            (0 until spanGroupCount).forEach { spanGroupIndex ->
                val firstPosition = getFirstPositionOfGroup(spanGroupIndex)
                val spanSize = getSpanSize(firstPosition)
                val aspectRatio = getItemAspectRatio(firstPosition)
                val verticalPaddingPerSpan = calculateVerticalPaddingPerSpan(richMediaPaddingInDp, spanGroupIndex)
                // Gap and padding terms are weighted by the ratio because they turn into width
                // through it; padding carries a minus sign since it is taken off the cell height
                // later.
                paddings += aspectRatio * (verticalSpacing * (spanSize - 1) - spanSize * verticalPaddingPerSpan)
                totalAspectRatio += aspectRatio * spanSize
            }

            // Only the first item of each group provides its span size and ratio, so the other
            // items in a group are assumed to match.
            val aspectRatioRequiredWidthSum = (
                totalWidth - horizontalSpacing * (spanGroupCount - 1) -
                    paddings
                ) / totalAspectRatio

            (0 until itemCount).map { position ->
                val spanSize = getSpanSize(position)
                val aspectRatio = getItemAspectRatio(position)
                val spanGroupIndex = getSpanGroupIndex(position)
                val slot = getTemplateSlot(position)
                val scaledVerticalSpace = calculateVerticalPadding(richMediaPaddingInDp, spanGroupIndex)
                    .let {
                        // In padded groups the total padding is taken out of the combined spans
                        // before splitting again, which shrinks each cell.
                        if (it > 0) ((aspectRatioRequiredWidthSum * spanCount) - it) / spanCount else aspectRatioRequiredWidthSum
                    }

                // Calculate the size to fit based on aspect ratio
                val itemExpectedWidth = scaledVerticalSpace * spanSize + verticalSpacing * (spanSize - 1)

                // Limit to slot's basic width
                val itemWidth = if (slot != null) {
                    minOf(
                        itemExpectedWidth * aspectRatio,
                        DeviceUtils.dpToPixelsAsFloat(applicationContext, slot.baseWidth),
                    )
                } else {
                    itemExpectedWidth * aspectRatio
                }

                SizeF(itemWidth, itemExpectedWidth)
            }
        }
        // Stores the result and pushes it to the items when the counts match.
        itemSizes = resultSizes
        return resultSizes
    }

    /**
     * Calculate slot sizes based on available height.
     *
     * This method calculates appropriate sizes for slots based on height constraints,
     * supporting both vertical and horizontal scrolling environments.
     *
     * @param totalHeight Total available height
     * @param totalWidth Total available width
     * @param richMediaPaddingInDp Rich Media slot padding in dp
     * @return List of calculated slot sizes
     */
    fun calculateItemSizesForHeight(
        totalHeight: Int,
        totalWidth: Int,
        richMediaPaddingInDp: Rect,
    ): List<SizeF> {
        // Vertical scrolling solves a per-span cell width so all group heights together fill
        // totalHeight, shrinking templates first when the ideal heights do not fit. Horizontal
        // scrolling uses the smallest cell height across items to derive one width-to-height ratio
        // applied to every item.
        val resultSizes = if (orientation == Orientation.VERTICAL) {
            // The height budget after the gaps between groups.
            val availableHeight = totalHeight - (spanGroupCount - 1) * verticalSpacing

            // Each group's ideal height is its first item's width from the borders divided by that
            // item's aspect ratio.
            val idealSpanGroupHeights = (0 until spanGroupCount).map { spanGroupIndex ->
                val position = getFirstPositionOfGroup(spanGroupIndex)
                val itemRatio = getItemAspectRatio(position)
                val isFullSpanGroup = renderingOptions.isFullSpanGroup(spanGroupIndex)
                val horizontalPadding = calculateHorizontalPadding(richMediaPaddingInDp, spanGroupIndex)
                val itemBorders = calculateSpanBorders(totalWidth - horizontalPadding)
                val itemWidth = calculateItemWidth(
                    position,
                    totalWidth,
                    itemBorders,
                    isFullSpanGroup,
                    horizontalPadding,
                )
                itemWidth / itemRatio
            }

            val idealTotalHeight = idealSpanGroupHeights.sum()

            if (idealTotalHeight > availableHeight) {
                // Despite the name, these are heights: each group's proportional share of the
                // budget. Example: ideals 300 and 100 with a budget of 200 give 150 and 50.
                val scaleFactor = idealSpanGroupHeights.map { it / idealTotalHeight }
                    .map { it * availableHeight }

                val positionsBySpanGroup = (0 until spanGroupCount).map { spanGroupIndex ->
                    (0 until itemCount).filter { position ->
                        getSpanGroupIndex(position) == spanGroupIndex
                    }
                }

                // Converts each group's share into a 0..1 template scale with
                // calculateScaleForAvailableHeight.
                val spanGroupHeightsByMinimumHeight = (0 until spanGroupCount).map {
                    calculateScaleForAvailableHeight(positionsBySpanGroup[it], scaleFactor[it])
                }

                // Ratios become fixed-point integers with three decimals so a least common
                // multiple can be taken; a ratio of 1.5 becomes 1500.
                val lcmRepresentSpanGroupHeights = (0 until spanGroupCount).map {
                    getScaledAspectRatio(getFirstPositionOfGroup(it), spanGroupHeightsByMinimumHeight[it])
                }.map { (it * 1000).toLong() }

                // The common multiple lets each group's height be expressed as an exact integer
                // multiple of its own ratio, so the equation below uses whole-number weights.
                val lcm = lcmOfAll(lcmRepresentSpanGroupHeights)

                val (paddings, scales) = (0 until spanGroupCount).map {
                    val spanSize = getSpanSize(getFirstPositionOfGroup(it))
                    val itemHeight = lcmRepresentSpanGroupHeights[it]
                    // lcm divided by each value is exact because lcm is a multiple of it; a zero
                    // or negative ratio falls back to a weight of 1.
                    val scale = itemHeight.takeIf { height -> height > 0 }?.let { height -> lcm / height } ?: 1L
                    val firstPaddingPerSpan = calculateHorizontalPaddingPerSpan(
                        richMediaPaddingInDp,
                        it,
                    ).toLong()

                    // This group's fixed term in the equation: gaps between its columns minus the
                    // per-span padding, scaled by the same weight as its cells.
                    val paddings = 1000 * scale * (horizontalSpacing * (spanSize - 1) - spanSize * firstPaddingPerSpan)
                    val scales = 1000 * scale * spanSize

                    paddings to scales
                }.unzip()

                // Solves total of group heights equals availableHeight for the cell width; with no
                // weight at all the cell is 0.
                val contentScaleFactorPerSpan = if (scales.sum() > 0) {
                    ((availableHeight) * lcm - paddings.sum()).toFloat() / scales.sum()
                } else {
                    0f
                }

                (0 until itemCount).map { position ->
                    val spanSize = getSpanSize(position)
                    val spanGroupIndex = getSpanGroupIndex(position)
                    val aspectRatio = getScaledAspectRatio(position, spanGroupHeightsByMinimumHeight[spanGroupIndex])
                    val scaledVerticalSpace = calculateHorizontalPadding(richMediaPaddingInDp, spanGroupIndex)
                        .let {
                            // In padded groups the padding is taken out of the full row before
                            // splitting again, so cells there are narrower.
                            if (it > 0) ((contentScaleFactorPerSpan * spanCount) - it) / spanCount else contentScaleFactorPerSpan
                        }

                    val itemExpectedWidth = scaledVerticalSpace * spanSize + horizontalSpacing * (spanSize - 1)
                    // Despite its name this is the item's height: its width divided by the scaled
                    // aspect ratio, or 0 when the ratio is not positive.
                    val itemWidth = if (aspectRatio > 0) (itemExpectedWidth / aspectRatio) else 0f
                    SizeF(itemExpectedWidth, itemWidth)
                }
            } else {
                // Everything fits, so the same equation is solved with unscaled ratios, and the
                // groups grow to fill the budget exactly. Example: one-span groups with ratios 2.0
                // and 1.0, no gaps and 300 px give lcm 2000 and weights 1000 and 2000. The cell is
                // 300*2000/3000 = 200, so heights are 100 and 200.
                val lcmRepresentSpanGroupHeights = (0 until spanGroupCount).map {
                    (getItemAspectRatio(getFirstPositionOfGroup(it)) * 1000).toLong()
                }
                val lcm = lcmOfAll(lcmRepresentSpanGroupHeights)

                val (paddings, scales) = (0 until spanGroupCount).map { spanGroupIndex ->
                    val spanSize = getSpanSize(getFirstPositionOfGroup(spanGroupIndex))
                    val scale = lcm / (getItemAspectRatio(getFirstPositionOfGroup(spanGroupIndex)) * 1000).toLong()
                    val firstPaddingPerSpan = calculateHorizontalPaddingPerSpan(
                        richMediaPaddingInDp,
                        spanGroupIndex,
                    ).toLong()
                    val paddings = 1000 * scale * (horizontalSpacing * (spanSize - 1) - spanSize * firstPaddingPerSpan)
                    val scales = 1000 * scale * spanSize
                    paddings to scales
                }.unzip()

                // The same linear solve as the branch above, without the zero-weight guard.
                val contentScaleFactor = ((availableHeight * lcm) - paddings.sum()).toFloat() / scales.sum()

                (0 until itemCount).map { position ->
                    val spanSize = getSpanSize(position)
                    val aspectRatio = getItemAspectRatio(position)
                    val spanGroupIndex = getSpanGroupIndex(position)
                    val scaledVerticalSpace = calculateHorizontalPadding(richMediaPaddingInDp, spanGroupIndex)
                        .let {
                            if (it > 0) ((contentScaleFactor * spanCount) - it) / spanCount else contentScaleFactor
                        }

                    val itemExpectedWidth = scaledVerticalSpace * spanSize + horizontalSpacing * (spanSize - 1)
                    // Height from the unscaled ratio; the SizeF below is width first, then this
                    // height.
                    val itemWidth = itemExpectedWidth / aspectRatio
                    SizeF(itemExpectedWidth, itemWidth)
                }
            }
        } else {
            // The first item seeds the fold that finds the shortest cell height across all
            // positions.
            val firstPosition = (0 until itemCount).first()
            val spanSize = getSpanSize(firstPosition)
            val spanBorders = calculateSpanBorders(
                totalHeight - calculateVerticalPadding(
                    richMediaPaddingInDp,
                    getSpanGroupIndex(firstPosition),
                ),
            )

            // An item spanning every row takes the full height, unpadded; others take their cell
            // range minus a share of the gaps.
            val firstItemHeight = if (spanSize == spanCount) {
                totalHeight.toFloat()
            } else {
                val itemIndex = getSpanIndex(firstPosition)
                (spanBorders[itemIndex + spanSize] - spanBorders[itemIndex].toFloat()) -
                    verticalSpacing * (spanCount - 1).toFloat() / spanCount
            }

            // Find minimum height for all slots
            val shortestItemHeight = (1 until itemCount).fold(firstItemHeight) { minHeight, position ->
                val positionSpanSize = getSpanSize(position)
                // Borders are rebuilt for each position because padding depends on the position's
                // group.
                val positionSpanBorders = calculateSpanBorders(
                    totalHeight - calculateVerticalPadding(
                        richMediaPaddingInDp,
                        getSpanGroupIndex(position),
                    ),
                )

                val itemHeight = if (positionSpanSize == spanCount) {
                    totalHeight.toFloat()
                } else {
                    val itemIndex = getSpanIndex(position)
                    (positionSpanBorders[itemIndex + positionSpanSize] - positionSpanBorders[itemIndex].toFloat()) -
                        verticalSpacing * (spanCount - 1).toFloat() / spanCount
                }

                minOf(minHeight, itemHeight)
            }

            // A scale from 0 to 1 for the templates to fit the shortest height, taken over all
            // positions together.
            val scaleFactor = (0 until itemCount).toList().let { positions ->
                calculateScaleForAvailableHeight(positions, shortestItemHeight)
            }
            // Despite its name this is a width-to-height ratio of the scaled templates, used to
            // turn each item's height into a width.
            val mediaScaleFactor = (0 until itemCount).toList().let { positions ->
                calculateMediaScaleFactor(positions, scaleFactor)
            }

            // The narrowest template base width in pixels, or Float.MAX_VALUE when no template is
            // bound, so the cap below has no effect then.
            val minimumImageWidth = (0 until itemCount).map {
                getTemplateSlot(it)?.let { slot -> DeviceUtils.dpToPixelsAsFloat(applicationContext, slot.baseWidth) }
            }.mapNotNull { it }.minOrNull() ?: Float.MAX_VALUE

            (0 until itemCount).map { position ->
                val itemIndex = getSpanIndex(position)
                val spanSize = getSpanSize(position)
                val spanBorders = calculateSpanBorders(
                    totalHeight - calculateVerticalPadding(
                        richMediaPaddingInDp,
                        getSpanGroupIndex(position),
                    ),
                )

                val itemHeight = if (spanSize == spanCount) {
                    totalHeight.toFloat()
                } else {
                    (spanBorders[itemIndex + spanSize] - spanBorders[itemIndex].toFloat()) -
                        verticalSpacing * (spanCount - 1).toFloat() / spanCount
                }

                // Scale the width
                var itemWidth = itemHeight * mediaScaleFactor

                // Ensure it doesn't exceed the slot's original width
                if (renderingOptions.isFullWidth()) {
                    // Full-width rendering ignores the ratio and gives every item the whole width.
                    itemWidth = totalWidth.toFloat()
                } else if (getTemplateSlot(position)?.isExtraHeightScaled != true) {
                    // Templates without scaled extra height are capped at the narrowest base
                    // width, since their fixed part does not grow with them.
                    itemWidth = minOf(itemWidth, minimumImageWidth)
                }

                // When templates were not shrunk and the width may have been capped, the height is
                // recomputed from the capped width so the ratio holds; otherwise the cell height
                // stands.
                if (scaleFactor >= 1f && mediaScaleFactor > 0f && !renderingOptions.isFullWidth() &&
                    getTemplateSlot(position)?.isExtraHeightScaled != true
                ) {
                    SizeF(itemWidth, itemWidth / mediaScaleFactor)
                } else {
                    SizeF(itemWidth, itemHeight)
                }
            }
        }
        // Stores the sizes and pushes them to the items when the counts match.
        itemSizes = resultSizes
        return resultSizes
    }

    /**
     * Euclid's algorithm by recursion; gcd(1500, 2000) reaches 500.
     */
    private fun gcd(a: Long, b: Long): Long {
        return if (a % b == 0L) b else gcd(b, a % b)
    }

    /**
     * Dividing before multiplying keeps the intermediate value smaller: lcm(1500, 2000) = 1500 *
     * (2000 / 500) = 6000.
     */
    private fun lcm(a: Long, b: Long): Long {
        return a * (b / gcd(a, b))
    }

    /**
     * Folds the pairwise lcm across the list, starting from its first element, so the list needs
     * at least one value.
     */
    private fun lcmOfAll(input: List<Long>): Long {
        return input.drop(1).fold(input[0], ::lcm)
    }

    /**
     * Calculate optimal scale factor for rich media elements based on available space.
     *
     * @param positions List of positions to calculate scale for
     * @param availableHeightInPixels Available height in pixels
     * @return Optimal scale factor (0.0 to 1.0)
     */
    private fun calculateScaleForAvailableHeight(
        positions: List<Int>,
        availableHeightInPixels: Float,
    ): Float {
        // Empty input means there is nothing to shrink.
        if (positions.isEmpty()) return 1f

        // maxExtraHeight collects the largest fixed extra height among templates whose extra part
        // does not scale; maxContentHeight comes from the first template whose content height is
        // not zero.
        var maxExtraHeight = 0f
        var maxContentHeight = 0f
        var hasNonOriginalExtraHeight = false

        positions.forEach { position ->
            val slot = getTemplateSlot(position)
            if (slot != null) {
                if (!slot.isExtraHeightScaled) {
                    hasNonOriginalExtraHeight = true
                    val extraHeight = DeviceUtils.dpToPixelsAsFloat(applicationContext, slot.extraHeight)
                    if (extraHeight > maxExtraHeight) maxExtraHeight = extraHeight
                }
                // Only the first nonzero content height is kept, not the largest.
                if (maxContentHeight == 0f) {
                    maxContentHeight = DeviceUtils.dpToPixelsAsFloat(applicationContext, slot.contentHeight)
                }
            }
        }

        // When every template scales its extra part too, the whole base height of the first
        // position's template is compared with the space; with no template there, the scale is 1.
        return if (!hasNonOriginalExtraHeight) {
            getTemplateSlot(positions.first())?.let { slot ->
                val baseHeightInPixels = DeviceUtils.dpToPixelsAsFloat(applicationContext, slot.baseHeight)
                if (availableHeightInPixels >= baseHeightInPixels) {
                    1f
                } else {
                    (availableHeightInPixels / baseHeightInPixels).coerceIn(0f, 1f)
                }
            } ?: 1f
        } else {
            // Otherwise the fixed extra height is reserved first and only the content shrinks.
            // Example: content 200 px, extra 80 and 180 px of space give (180 - 80)/200 = 0.5.
            // Less space than the extra height goes negative and is clamped to 0.
            val totalRequiredHeight = maxContentHeight + maxExtraHeight

            if (availableHeightInPixels >= totalRequiredHeight) {
                1f
            } else {
                val remainingHeight = availableHeightInPixels - maxExtraHeight
                if (maxContentHeight <= 0f) {
                    0f
                } else {
                    (remainingHeight / maxContentHeight).coerceIn(0f, 1f)
                }
            }
        }
    }

    /**
     * Calculate the aspect ratio of a set of positions after applying the media scale factor.
     *
     * @param positions List of positions to calculate scale for
     * @param mediaScaleFactor The base scale factor being applied
     * @return Scaled width divided by the largest scaled height
     */
    private fun calculateMediaScaleFactor(
        positions: List<Int>,
        mediaScaleFactor: Float,
    ): Float {
        // Empty input returns 1, treated by the caller as a ratio.
        if (positions.isEmpty()) return 1f

        // maxContentWithExtraHeight is the tallest scaled template; originalBaseWidth is the
        // scaled base width of the first template found.
        var maxContentWithExtraHeight = 0f
        var originalBaseWidth = 0f

        positions.forEach { position ->
            getTemplateSlot(position)?.let { slot ->
                val contentHeight = DeviceUtils.dpToPixelsAsFloat(applicationContext, slot.contentHeight)
                val extraHeight = DeviceUtils.dpToPixelsAsFloat(applicationContext, slot.extraHeight)
                // Templates with scaled extra height shrink as a whole; the others keep their
                // extra height unchanged, which changes their shape.
                val scaledTotalHeight = if (slot.isExtraHeightScaled) {
                    contentHeight * mediaScaleFactor + extraHeight * mediaScaleFactor
                } else {
                    contentHeight * mediaScaleFactor + extraHeight
                }

                if (scaledTotalHeight > maxContentWithExtraHeight) {
                    maxContentWithExtraHeight = scaledTotalHeight
                }
                if (originalBaseWidth == 0f) {
                    originalBaseWidth = DeviceUtils.dpToPixelsAsFloat(applicationContext, slot.baseWidth) * mediaScaleFactor
                }
            }
        }

        // Example: base 400 px, content 200, extra 80 and a factor of 0.5 give 200/(100 + 80),
        // about 1.11. Without usable templates, the first position's aspect ratio is used.
        return if (maxContentWithExtraHeight > 0 && originalBaseWidth > 0) {
            originalBaseWidth / maxContentWithExtraHeight
        } else {
            getItemAspectRatio(positions.first())
        }
    }

    /**
     * Create SpanRatioLayout for slot layout.
     *
     * This method calculates slot size based on template view and returns SpanRatioLayout object.
     *
     * @return SpanRatioLayout object with configured slot layout
     */
    private fun createSlotSizes(): SpanRatioLayout {
        // Binds templates directly through bindSlot, not through templateCache, and builds a fresh
        // SpanRatioLayout on each call.
        val viewGroup = viewGroupRef.get()

        return SpanRatioLayout(
            renderingOptions,
            items.mapIndexed { position, item ->
                val spanSize = getSpanSize(position)
                // Base sizes in dp are multiplied by span size, not converted to pixels; a missing
                // parent or template gives a zero size.
                viewGroup?.let { item.bindSlot(it) }?.let { slot ->
                    SizeF(
                        slot.baseWidth * spanSize,
                        slot.baseHeight * spanSize,
                    )
                } ?: SizeF(0f, 0f)
            },
        )
    }

    /**
     * Calculate required height for the given width.
     *
     * @param parent Parent ViewGroup
     * @param maxWidth Maximum allowed width
     * @param maxHeight Maximum allowed height
     * @param richMediaPaddingInDp Rich Media slot padding in dp
     * @return Required height (pixels)
     */
    @VisibleForTesting
    fun calculateRequiredHeight(
        parent: ViewGroup,
        maxWidth: Int,
        maxHeight: Int,
        richMediaPaddingInDp: Rect,
    ): Int {
        // The parent's padding is removed from the width here and added back to the result at the
        // end.
        val totalLayoutWidth = parent.paddingLeft + parent.paddingRight
        val totalLayoutHeight = parent.paddingTop + parent.paddingBottom
        val availableWidth = maxWidth - totalLayoutWidth

        val (maxNecessarySpanHeight, calculatedSpanHeight) = if (orientation == Orientation.VERTICAL) {
            // In vertical scrolling the number of gaps counted at the end follows the number of
            // span groups.
            val maxSpanHeight = spanGroupCount
            val spanBorders = calculateSpanBorders(availableWidth)

            // Select sample position for width calculation
            val samplePosition = (0 until itemCount).find { getSpanSize(it) == 1 }
            val samplePositionWidth = samplePosition?.let {
                val itemIndex = getSpanIndex(it)
                (spanBorders[itemIndex + 1] - spanBorders[itemIndex].toFloat()) -
                    horizontalSpacing * (spanCount - 1).toFloat() / spanCount
            }

            // Calculate total height per span
            val totalSpanHeight = (0 until spanGroupCount).sumOf { spanIndex ->
                val positionsInSpan = (0 until itemCount).filter { getSpanGroupIndex(it) == spanIndex }
                val firstPosition = positionsInSpan.firstOrNull()

                if (firstPosition != null) {
                    val isFullWidth = getSpanSize(firstPosition) == spanCount
                    val slot = getTemplateSlot(firstPosition)
                    val isFullSpanGroup = renderingOptions.isFullSpanGroup(spanIndex)
                    val horizontalPadding = calculateHorizontalPadding(richMediaPaddingInDp, spanIndex)
                    val spanBorders = calculateSpanBorders(availableWidth - horizontalPadding)

                    // Find the largest height in the same span group
                    val maxItemHeight = positionsInSpan.drop(1).fold(
                        if (slot != null) {
                            val baseWidth = DeviceUtils.dpToPixelsAsFloat(applicationContext, slot.baseWidth)
                            val baseExtraHeight = DeviceUtils.dpToPixelsAsFloat(applicationContext, slot.extraHeight)
                            // A full-row item in a padded group is as wide as spanCount reference
                            // cells plus their gaps; any other full-row item takes the whole
                            // available width.
                            val width = if (isFullWidth) {
                                if (isFullSpanGroup && samplePositionWidth != null) {
                                    samplePositionWidth * spanCount + (spanCount - 1) * horizontalSpacing
                                } else {
                                    availableWidth.toFloat()
                                }
                            } else {
                                calculateItemWidth(
                                    firstPosition,
                                    availableWidth,
                                    spanBorders,
                                    isFullSpanGroup,
                                    horizontalPadding,
                                )
                            }
                            // A full-row template without extra height is given a height equal to
                            // its width; otherwise the height follows the template's base width as
                            // in calculateItemSizesForWidth.
                            if (isFullWidth && baseExtraHeight == 0f) {
                                width
                            } else {
                                val ratio = width / baseWidth
                                if (slot.isExtraHeightScaled) {
                                    DeviceUtils.dpToPixelsAsFloat(applicationContext, slot.baseHeight) * ratio
                                } else {
                                    DeviceUtils.dpToPixelsAsFloat(applicationContext, slot.contentHeight) * ratio + baseExtraHeight
                                }
                            }
                        } else {
                            val calculatedItemWidth = calculateItemWidth(
                                firstPosition,
                                availableWidth,
                                spanBorders,
                                isFullSpanGroup,
                                horizontalPadding,
                            )
                            // Without a template, the height is the width divided by the aspect
                            // ratio.
                            calculatedItemWidth / getItemAspectRatio(firstPosition)
                        },
                    ) { maxHeight, position ->
                        val isItemFullWidth = getSpanSize(position) == spanCount
                        val positionSlot = getTemplateSlot(position)
                        val isPositionFullSpanGroup = renderingOptions.isFullSpanGroup(spanIndex)
                        val horizontalPadding = calculateHorizontalPadding(richMediaPaddingInDp, spanIndex)
                        val spanBorders = calculateSpanBorders(availableWidth - horizontalPadding)

                        val itemHeight = if (positionSlot != null) {
                            val baseWidth = DeviceUtils.dpToPixelsAsFloat(applicationContext, positionSlot.baseWidth)
                            val baseExtraHeight = DeviceUtils.dpToPixelsAsFloat(applicationContext, positionSlot.extraHeight)
                            val itemWidth = if (isItemFullWidth) {
                                if (isPositionFullSpanGroup && samplePositionWidth != null) {
                                    samplePositionWidth * spanCount + (spanCount - 1) * horizontalSpacing
                                } else {
                                    availableWidth.toFloat()
                                }
                            } else {
                                calculateItemWidth(
                                    position,
                                    availableWidth,
                                    spanBorders,
                                    isPositionFullSpanGroup,
                                    horizontalPadding,
                                )
                            }
                            if (isItemFullWidth && baseExtraHeight == 0f) {
                                itemWidth
                            } else {
                                val ratio = itemWidth / baseWidth
                                if (positionSlot.isExtraHeightScaled) {
                                    DeviceUtils.dpToPixelsAsFloat(applicationContext, positionSlot.baseHeight) * ratio
                                } else {
                                    DeviceUtils.dpToPixelsAsFloat(applicationContext, positionSlot.contentHeight) * ratio + baseExtraHeight
                                }
                            }
                        } else {
                            calculateItemWidth(
                                position,
                                availableWidth,
                                spanBorders,
                                isPositionFullSpanGroup,
                                horizontalPadding,
                            ) / getItemAspectRatio(position)
                        }

                        // The running value is the group's tallest height so far.
                        maxOf(maxHeight, itemHeight)
                    }

                    maxItemHeight.toInt()
                } else 0
            }

            maxSpanHeight to totalSpanHeight
        } else {
            // In horizontal scrolling environment, calculate width based on maximum ratio element
            val maxNecessarySpanHeight = spanCount // 가장 큰 Span의 길이

            val calculatedSpanHeight = if (isRichMediaSlot) {
                // RichMedia slots are positioned with fullspan
                if (renderingOptions.isFullWidth()) {
                    // For this slide type the height is the tallest template's own pixel height,
                    // or 0 when no template is bound.
                    if (slotsType == SlotsType.FULL_SLIDE_HORIZONTAL_1_INDICATOR_ON_MEDIA) {
                        (0 until itemCount).map { position ->
                            getTemplateSlot(position)?.getHeightPixels(parent.context) ?: 0
                        }.maxOrNull() ?: 0
                    } else {
                        val spanSize = getSpanSize(0)
                        // Other full-width rich media use the width divided by the first item's
                        // ratio from the base layout, multiplied by spanCount unless the first
                        // item already fills every span.
                        val baseHeight = availableWidth / createSlotSizes().getItemRatio(0)
                        (if (spanSize == spanCount) baseHeight else baseHeight * spanCount).toInt()
                    }
                } else {
                    // Other rich media use the base layout's minimum height in dp; a positive
                    // maxHeight below it takes precedence.
                    val minimumHeight = DeviceUtils.dpToPixels(applicationContext, createSlotSizes().getMinHeight())
                    // Check if maxHeight has a valid height specified
                    if (1 <= maxHeight && maxHeight < minimumHeight) maxHeight else minimumHeight
                }
            } else {
                (0 until spanGroupCount).fold(Pair(0f, 0f)) { (paddings, ratios), spanIndex ->
                    val firstPosition = getFirstPositionOfGroup(spanIndex)
                    val spanSize = getSpanSize(firstPosition)
                    val aspectRatio = getItemAspectRatio(firstPosition)

                    val verticalPadding = calculateVerticalPaddingPerSpan(richMediaPaddingInDp, spanIndex)

                    // Same ratio-weighted sum as the horizontal branch of
                    // calculateItemSizesForWidth, so this height matches the one the sizes will
                    // use.
                    Pair(
                        paddings + (verticalSpacing * (spanSize - 1) - spanSize * verticalPadding) * aspectRatio,
                        ratios + spanSize * aspectRatio,
                    )
                }.let { (totalPaddings, totalRatios) ->
                    val totalHorizontalSpacing = horizontalSpacing * (spanGroupCount - 1)
                    val availableContentWidth = availableWidth - totalHorizontalSpacing - totalPaddings
                    // The cell height that makes the groups fill the width; spanCount cells
                    // stacked give the content height.
                    val fixedWidth = availableContentWidth / totalRatios

                    (fixedWidth * spanCount).toInt()
                }
            }

            maxNecessarySpanHeight to calculatedSpanHeight
        }

        // Calculate total height required for all content
        val totalContentHeight = calculatedSpanHeight + totalLayoutHeight
        // Adds the gaps between stacked rows on top of the content and the parent's vertical
        // padding.
        val totalVerticalSpacing = verticalSpacing * (maxNecessarySpanHeight - 1)

        return totalContentHeight + totalVerticalSpacing
    }

    /**
     * Calculate slot sizes based on parent ViewGroup and size constraints.
     *
     * @param parent Parent ViewGroup
     * @param maxWidth Maximum allowed width
     * @param maxHeight Maximum allowed height
     * @param expectedHeight Preferred height
     * @param richMediaPaddingInDp Rich Media slot padding in dp
     * @return List of calculated slot sizes
     */
    fun calculateItemSizesForParent(
        parent: ViewGroup,
        maxWidth: Int,
        maxHeight: Int,
        expectedHeight: Int,
        richMediaPaddingInDp: Rect,
    ): List<SizeF> {
        // Padding is removed from the width, while its vertical part is passed on for the
        // height-driven strategies to subtract.
        val totalLayoutWidth = parent.paddingLeft + parent.paddingRight
        val totalLayoutHeight = parent.paddingTop + parent.paddingBottom
        val availableWidth = maxWidth - totalLayoutWidth

        val sizes = calculateItemSizes(
            totalWidth = availableWidth,
            verticalSpace = totalLayoutHeight,
            maxHeight = maxHeight,
            expectedHeight = expectedHeight,
            richMediaPaddingInDp = richMediaPaddingInDp,
        )

        // The first pass can reset the cache through measureKey. If the base heights then differ
        // from freshly bound templates, the cache is cleared and the sizes are computed again,
        // overwriting itemSizes.
        return if (hasBaseHeightChanged()) {
            calculateItemSizes(
                totalWidth = availableWidth,
                verticalSpace = totalLayoutHeight,
                maxHeight = maxHeight,
                expectedHeight = expectedHeight,
                richMediaPaddingInDp = richMediaPaddingInDp,
            )
        } else {
            sizes
        }
    }

    /**
     * The height in dp that the template at [position] has at its base width when stretched to
     * the item size computed for it, so its contents scale alike both ways. Null while no size or
     * template is known for the position.
     */
    fun calculateItemHeight(position: Int): Float? {
        // Requires stored sizes for the position with a positive width, so the division below
        // never divides by zero.
        val size = itemSizes?.getOrNull(position)?.takeIf { it.width > 0f } ?: return null
        val slot = getTemplateSlot(position) ?: return null
        // Keeps the computed width-to-height shape at the template's base width in dp. Example:
        // base 200dp and a size of 300 x 230 px give 200*230/300, about 153.3.
        return slot.baseWidth * size.height / size.width
    }

    /**
     * Return orientation flag value.
     *
     * @return 0 for horizontal, 1 for vertical
     */
    fun getOrientationFlag(): Int {
        return when (orientation) {
            Orientation.HORIZONTAL -> 0
            Orientation.VERTICAL -> 1
        }
    }

    /**
     * Return the layout ratio of the given position divided by its span size.
     *
     * @param position Slot position
     * @return Ratio per span
     */
    fun getRatioPerSpan(position: Int): Float {
        // Builds a new SpanRatioLayout on each call, which binds every item's template again.
        val spanSize = getSpanSize(position)
        val spanGroupIndex = getSpanGroupIndex(position)
        val ratio = when (orientation) {
            // Horizontal layouts take the value for the item's span size; vertical ones take the
            // value for its span group.
            Orientation.HORIZONTAL -> createSlotSizes().getSpanOffset(spanSize)
            Orientation.VERTICAL -> createSlotSizes().getGroupSize(spanGroupIndex)
        }
        return ratio / spanSize
    }

    /**
     * Locks on the adapter instance; a position without a template falls back to the ratio of a
     * freshly built SpanRatioLayout.
     */
    @Synchronized
    fun getItemAspectRatio(position: Int): Float {
        val slot = getTemplateSlot(position)
        return slot?.aspectRatio ?: createSlotSizes().getItemRatio(position)
    }

    @Synchronized
    private fun getScaledAspectRatio(position: Int, mediaScaleFactor: Float): Float {
        // Without a template this is the same as getItemAspectRatio.
        val slot = getTemplateSlot(position) ?: return getItemAspectRatio(position)

        // Uniform shrinking, or no shrinking, keeps the shape, so the template's own ratio is
        // returned.
        return if (mediaScaleFactor >= 1f) {
            slot.aspectRatio
        } else if (slot.isExtraHeightScaled) {
            slot.aspectRatio
        } else {
            // With a fixed extra height only the content shrinks, so the ratio is recomputed.
            // Example: base 400 px, content 200, extra 80 and a factor of 0.5 give 200/180, about
            // 1.11, wider than before.
            val extraHeight = DeviceUtils.dpToPixelsAsFloat(applicationContext, slot.extraHeight)
            val contentHeight = DeviceUtils.dpToPixelsAsFloat(applicationContext, slot.contentHeight)
            val scaledTotalHeight = contentHeight * mediaScaleFactor + extraHeight
            val scaledWidth = DeviceUtils.dpToPixelsAsFloat(applicationContext, slot.baseWidth) * mediaScaleFactor

            if (scaledTotalHeight > 0) {
                scaledWidth / scaledTotalHeight
            } else {
                slot.aspectRatio
            }
        }
    }

    /**
     * Returns the bound template for a position, binding and caching it on a miss. A null bind
     * result is not cached, so the next call tries to bind again; without a parent it returns
     * null.
     */
    fun getTemplateSlot(position: Int): SlotNativeTemplateView.AspectRatioCase? {
        val viewGroup = viewGroupRef.get()

        // Invalidate the cache whenever the measured size of the parent changes
        val currentKey = "${viewGroup?.measuredWidth}-${viewGroup?.measuredHeight}"
        if (currentKey != measureKey) {
            measureKey = currentKey
            templateCache.clear()
        }

        // indexOfKey is checked first so a cached entry is returned without binding again.
        if (templateCache.indexOfKey(position) >= 0) {
            return templateCache.get(position)
        }

        val slot = viewGroup?.let {
            // SparseArray.append is fastest when keys arrive in increasing order and otherwise
            // behaves like put.
            items[position].bindSlot(it)?.also { slot ->
                templateCache.append(position, slot)
            }
        }

        return slot
    }

    /**
     * Reads only what is already cached, without checking measureKey and without binding, so
     * hasBaseHeightChanged can compare old values with fresh ones.
     */
    @Synchronized
    private fun getCachedTemplateSlot(position: Int): SlotNativeTemplateView.AspectRatioCase? {
        if (templateCache.indexOfKey(position) >= 0) {
            return templateCache.get(position)
        }

        return null
    }
}
