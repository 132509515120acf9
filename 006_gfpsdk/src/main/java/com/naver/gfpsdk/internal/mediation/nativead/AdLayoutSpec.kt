/*
 * Holds the dip dimensions of an ad layout and converts them to pixels scaled by a ratio the
 * caller supplies. Subclasses supply the abstract per-layout sizes, while the companion holds the
 * gaps, icon sizes and text sizes shared by every subclass. Each scaled method passes a dip value
 * through DeviceUtils with the stored context and multiplies by ratio. All but the few that return
 * Float then truncate toward zero to Int. The hasCta flag only affects the content and footer
 * heights.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import com.naver.ads.util.DeviceUtils

internal sealed class AdLayoutSpec(
    protected val context: Context,
    protected val hasCta: Boolean
) {
    abstract val width: Float
    abstract val height: Float
    abstract val topMargin: Float
    abstract val sideMargin: Float
    abstract val padding: Float
    abstract val iconSize: Float
    abstract val bannerHeight: Float
    abstract val titleHeight: Float
    abstract val spacing: Float
    abstract val buttonWidth: Float
    abstract val buttonHeight: Float
    abstract val bodyWidth: Float
    abstract val mediaWidth: Float
    abstract val mediaHeight: Float
    abstract val widthPixels: Int
    /**
     * Defaults to 30 dips and subclasses may override it; scaledMinHeight reads whichever value is
     * in effect.
     */
    open val minHeight = 30f

    private fun toPixels(dips: Float) =
        DeviceUtils.dpToPixelsAsFloat(context, dips)

    fun scaledEdge(ratio: Float) =
        (toPixels(edgeGap) * ratio).toInt()

    /**
     * Removes the scaled edge gap from both sides with no lower bound, so a width of 300 with a
     * scaled edge of 15 gives 270, and a width under twice the edge goes negative.
     */
    fun widthWithoutPadding(width: Int, ratio: Float) =
        width - (scaledEdge(ratio) * 2)

    fun scaledTopMargin(ratio: Float) =
        toPixels(topMargin) * ratio

    fun scaledSideMargin(ratio: Float) =
        (toPixels(sideMargin) * ratio).toInt()

    fun scaledLargeIcon(ratio: Float) =
        (toPixels(largeIcon) * ratio).toInt()

    fun scaledThinStrip(ratio: Float) =
        (toPixels(thinStrip) * ratio).toInt()

    fun scaledHeaderIcon(ratio: Float) =
        (toPixels(headerIcon) * ratio).toInt()

    fun scaledPadding(ratio: Float) =
        (toPixels(padding) * ratio).toInt()

    fun scaledHairline(ratio: Float) =
        (toPixels(hairline) * ratio).toInt()

    fun scaledIconSize(ratio: Float) =
        (toPixels(iconSize) * ratio).toInt()

    fun scaledBannerHeight(ratio: Float) =
        (toPixels(bannerHeight) * ratio).toInt()

    /**
     * Starts from the banner height after it has already been truncated, so a 114 px banner
     * becomes 171 after multiplying by chevronScale and truncating again.
     */
    fun scaledBannerBorder(ratio: Float) =
        (scaledBannerHeight(ratio) * chevronScale).toInt()

    fun scaledTitleHeight(ratio: Float) =
        (toPixels(titleHeight) * ratio).toInt()

    fun scaledSpacing(ratio: Float) =
        toPixels(spacing) * ratio

    fun scaledButtonWidth(ratio: Float) =
        (toPixels(buttonWidth) * ratio).toInt()

    fun scaledButtonHeight(ratio: Float) =
        (toPixels(buttonHeight) * ratio).toInt()

    fun scaledMediumGap(ratio: Float) =
        toPixels(mediumGap) * ratio

    fun scaledMinHeight(ratio: Float) =
        (toPixels(minHeight) * ratio).toInt()

    fun scaledSmallGap(ratio: Float) =
        (toPixels(smallGap) * ratio).toInt()

    fun scaledLabelSize(ratio: Float) =
        (toPixels(labelSize) * ratio).toInt()

    fun scaledTinyGap(ratio: Float) =
        (toPixels(tinyGap) * ratio).toInt()

    fun scaledTitleSize(ratio: Float) =
        toPixels(titleSize) * ratio

    fun scaledHeaderHeight(ratio: Float) =
        (toPixels(headerHeight) * ratio).toInt()

    fun scaledBodyWidth(ratio: Float) =
        (toPixels(bodyWidth) * ratio).toInt()

    fun scaledHeaderSize(ratio: Float) =
        (toPixels(headerSize) * ratio).toInt()

    /**
     * Uses the same dip value as scaledThinStrip but keeps it as a Float instead of truncating.
     */
    fun scaledStripHeight(ratio: Float) =
        toPixels(thinStrip) * ratio

    /**
     * With a call-to-action the first term is the header height, otherwise a one-dip hairline.
     * Each of the three terms is truncated before they are added, so fractional pixels are lost
     * per term.
     */
    fun scaledContentHeight(ratio: Float) =
        when {
            hasCta -> scaledHeaderHeight(ratio)
            else -> scaledHairline(ratio)
        } + (toPixels(captionGap) * ratio).toInt() + scaledBodyWidth(ratio)

    fun scaledNarrowGap(ratio: Float) =
        toPixels(narrowGap) * ratio

    fun scaledPaddingLarge(ratio: Float) =
        (toPixels(largeGap) * ratio).toInt()

    fun scaledFooterHeight(ratio: Float) =
        when {
            hasCta -> scaledHeaderHeight(ratio)
            else -> scaledHairline(ratio)
        } + (toPixels(captionGap) * ratio).toInt() + scaledBodyWidth(ratio)

    /**
     * Fixed dip values used by all subclasses alike, unlike the abstract members.
     */
    companion object {
        private const val edgeGap = 15f
        private const val largeGap = 16f
        private const val mediumGap = 12f
        private const val narrowGap = 11f
        private const val smallGap = 8f
        private const val captionGap = 10f
        private const val tinyGap = 4f

        private const val largeIcon = 18f
        private const val headerIcon = 19f
        private const val chevronScale = 1.5f

        private const val headerHeight = 34f
        private const val thinStrip = 6f
        private const val hairline = 1f
        private const val labelSize = 12f
        private const val titleSize = 14f
        private const val headerSize = 16f
    }
}
