package com.naver.gfpsdk.internal.mediation.nda.nativead.template.nativesimple.specialtravelling

import android.content.Context
import com.naver.ads.util.DeviceUtils

/**
 * Subclasses supply the dp sizes. Each *Px() method converts through DeviceUtils.dpToPixelsAsFloat
 * and then multiplies by scale(), so overriding scale() resizes every pixel value, including those
 * built from the fixed private dp values such as margin and gutter. The dp getters and
 * contentWidth() stay unscaled.
 */
abstract class TravellingLayoutSpec(protected val context: Context) {

    companion object TravellingLayoutSpecFactory{

        /**
         * Creates the appropriate layout specification based on the container width.
         *
         * **Selection Criteria:**
         * - **Narrow spec (width >= 393dp)**
         * - **Medium spec (393dp > width >= 360dp)**
         * - **Custom spec (width < 360dp)**
         *
         * @param context The Android context
         * @param widthInDp The container width in density-independent pixels
         * @return The appropriate TravellingLayoutSpec implementation
         */
        fun create(
            context: Context,
            widthInDp: Float,
        ):TravellingLayoutSpec{
            // Branches are tested from widest down and the first match wins, so exactly 393dp gets
            // NarrowTravellingLayoutSpec and exactly 360dp gets MediumSizes. Any width below
            // 360dp, zero included, falls to the else branch.
            return when{
                // scale() stays 1.0 here, so a container wider than 393dp gets the same pixel
                // sizes as a 393dp one.
                widthInDp>=393f -> NarrowTravellingLayoutSpec(context)
                // Also unscaled: every width from 360dp up to just below 393dp gets identical
                // pixel sizes.
                widthInDp >= 360f -> MediumSizes(context)
                else -> CustomTravellingLayoutSpec(context, widthInDp)
            }
        }


    }

    // ========== DP Values ==========

    /** Screen width for responsive listing (in dp) */
    abstract fun screenWidth(): Float

    /** Main card height (in dp) */
    abstract fun cardHeight(): Float

    /** Horizontal padding around the scroll view (in dp) */
    abstract fun horizontalPadding(): Float

    /** Product image width (in dp) */
    abstract fun imageWidth(): Float

    /** Spacing between cards (in dp) */
    abstract fun cardSpacing(): Float

    /** Content padding inside cards (in dp) */
    abstract fun contentPadding(): Float

    /** Icon size in card (in dp) */
    abstract fun iconSize(): Float

    /** Text width in card content area (in dp) */
    abstract fun textWidth(): Float

    /** The width for the CTA button, in dp */
    abstract fun ctaWidth(): Float

    /** The height for the CTA button, in dp */
    abstract fun ctaHeight(): Float

    /** Dot size in indicator (in dp) */
    abstract fun dotSize(): Float

    /** Dot spacing in indicator (in dp) */
    abstract fun dotSpacing(): Float

    /** Scale ratio for responsive design. */
    open fun  scale(): Float = 1.0f

    /** Default margin between item (in dp) */
    private val margin: Float get() = 12f

    /** Spacing between description and CTA button */
    private val gutter: Float get() =24f

    /** Default content spacing (in dp) */
    private val spacing: Float get() = 4f

    /** Small spacing between elements (in dp) */
    private val smallSpacing: Float get() = 6f

    /** Indicator width (in dp) */
    private val indicatorWidth: Float get() = 17f

    /** Indicator height (in dp) */
    private val indicatorHeight: Float get() = 14f

    /** Icon margin (in dp) */
    private val iconMargin: Float get() = 7f

    /** Icon gap (in dp) */
    private val iconGap: Float get() = 3f

    /** Extra label gap (in dp) */
    private val labelGap: Float get() = 12f

    /** Label padding (in dp) */
    private val labelPadding: Float get() = 2f

    /** Label margin bottom (in dp) */
    private val labelMargin: Float get() = 4f

    /** Bottom padding of card (in dp) */
    private val bottomPadding: Float get() = 24f

    // ========== Converted Values (in pixels) - Derived from dp values above ==========

    /** Total content width in dp (calculated) */
    fun contentWidth(): Float = horizontalPadding() + imageWidth() + margin

    /** Screen width in pixels (calculated from screenWidth dp) */
    fun screenWidthPx(): Float = DeviceUtils.dpToPixelsAsFloat(context, screenWidth()) * scale()

    /** Card height in pixels (calculated from cardHeight dp) */
    fun cardHeightPx(): Float = DeviceUtils.dpToPixelsAsFloat(context, cardHeight()) * scale()

    /** Default margin/padding in pixels (calculated from margin dp) */
    fun marginPx(): Float = DeviceUtils.dpToPixelsAsFloat(context, margin) * scale()

    /** Horizontal padding in pixels (calculated from horizontalPadding dp) */
    fun horizontalPaddingPx(): Float = DeviceUtils.dpToPixelsAsFloat(context, horizontalPadding()) * scale()

    /** Product image width in pixels (calculated from imageWidth dp) */
    fun imageWidthPx(): Float = DeviceUtils.dpToPixelsAsFloat(context, imageWidth()) * scale()

    /** Card spacing in pixels (calculated from cardSpacing dp) */
    fun cardSpacingPx(): Float = DeviceUtils.dpToPixelsAsFloat(context, cardSpacing()) * scale()

    /** Content padding in pixels (calculated from contentPadding dp) */
    fun contentPaddingPx(): Float = DeviceUtils.dpToPixelsAsFloat(context, contentPadding()) * scale()

    /** Spacing between description and CTA in pixels (calculated from gutter dp) */
    fun gutterPx(): Float = DeviceUtils.dpToPixelsAsFloat(context, gutter) * scale()

    /** Default content spacing in pixels (calculated from spacing dp) */
    fun spacingPx(): Float = DeviceUtils.dpToPixelsAsFloat(context, spacing) * scale()

    /** Icon size in pixels (calculated from iconSize dp) */
    fun iconSizePx(): Float = DeviceUtils.dpToPixelsAsFloat(context, iconSize()) * scale()

    /** Text width in pixels (calculated from textWidth dp) */
    fun textWidthPx(): Float = DeviceUtils.dpToPixelsAsFloat(context, textWidth()) * scale()

    /** The width for the CTA button in pixels (calculated from ctaWidth dp) */
    fun ctaWidthPx(): Float = DeviceUtils.dpToPixelsAsFloat(context, ctaWidth()) * scale()

    /** The height for the CTA button in pixels (calculated from ctaHeight dp) */
    fun ctaHeightPx(): Float = DeviceUtils.dpToPixelsAsFloat(context, ctaHeight()) * scale()

    /** Small spacing in pixels (calculated from smallSpacing dp) */
    fun smallSpacingPx(): Float = DeviceUtils.dpToPixelsAsFloat(context, smallSpacing) * scale()

    /** Dot size in pixels (calculated from dotSize dp) */
    fun dotSizePx(): Float = DeviceUtils.dpToPixelsAsFloat(context, dotSize()) * scale()

    /** Indicator width in pixels (calculated from indicatorWidth dp) */
    fun indicatorWidthPx(): Float = DeviceUtils.dpToPixelsAsFloat(context, indicatorWidth) * scale()

    /** Indicator height in pixels (calculated from indicatorHeight dp) */
    fun indicatorHeightPx(): Float = DeviceUtils.dpToPixelsAsFloat(context, indicatorHeight) * scale()

    /** Icon margin in pixels (calculated from iconMargin dp) */
    fun iconMarginPx(): Float = DeviceUtils.dpToPixelsAsFloat(context, iconMargin) * scale()

    /** Icon gap in pixels (calculated from iconGap dp) */
    fun iconGapPx(): Float = DeviceUtils.dpToPixelsAsFloat(context, iconGap) * scale()

    /** Label gap in pixels (calculated from labelGap dp) */
    fun labelGapPx(): Float = DeviceUtils.dpToPixelsAsFloat(context, labelGap) * scale()

    /** Label padding in pixels (calculated from labelPadding dp) */
    fun labelPaddingPx(): Float = DeviceUtils.dpToPixelsAsFloat(context, labelPadding) * scale()

    /** Label margin in pixels (calculated from labelMargin dp) */
    fun labelMarginPx(): Float = DeviceUtils.dpToPixelsAsFloat(context, labelMargin) * scale()

    /** Bottom padding in pixels (calculated from bottomPadding dp) */
    fun bottomPaddingPx(): Float = DeviceUtils.dpToPixelsAsFloat(context, bottomPadding) * scale()

    /** Dot spacing in pixels (calculated from dotSpacing dp) */
    fun dotSpacingPx(): Float = DeviceUtils.dpToPixelsAsFloat(context, dotSpacing()) * scale()

    /**
     * A general implementation for widths >= 393dp.
     *
     * **Selection:** Automatically selected when container width >= 393dp
     *
     * @property screenWidthDp Container width for wide layouts (393dp)
     * @property cardHeightDp Card height (28dp)
     * @property horizontalPaddingDp Horizontal scroll padding (28dp)
     * @property imageWidthDp Image section width (100dp)
     * @property cardSpacingDp Space between cards (24dp)
     * @property contentPaddingDp Internal card padding (36dp)
     * @property iconSizeDp Icon dimensions (20dp)
     * @property textWidthDp Text section width (17dp)
     * @property dotSizeDp Indicator dot size (8dp)
     * @property dotSpacingDp Space between dots (63dp)
     */
    class NarrowTravellingLayoutSpec(context: Context) : TravellingLayoutSpec(context) {

        /** Nominal screen width (in dp). Used for responsive scaling. */
        private val screenWidthDp: Float get() = 393f

        private val cardHeightDp: Float get() = 28f
        private val horizontalPaddingDp: Float get() = 28f
        private val imageWidthDp: Float get() = 100f
        private val cardSpacingDp: Float get() = 24f
        private val contentPaddingDp: Float get() = 36f
        private val iconSizeDp: Float get() = 20f
        private val textWidthDp: Float get() = 17f
        private val ctaWidthDp: Float get() = 17f
        private val ctaHeightDp: Float get() = 28f
        private val dotSizeDp: Float get() = 8f
        private val dotSpacingDp: Float get() = 63f

        // Equals the 393dp factory threshold. With scale() fixed at 1.0, screenWidthPx() is always
        // 393dp in pixels, whatever the real container width.
        override fun screenWidth(): Float = screenWidthDp

        override fun cardHeight(): Float = cardHeightDp

        override fun horizontalPadding(): Float = horizontalPaddingDp

        override fun imageWidth(): Float = imageWidthDp

        override fun cardSpacing(): Float = cardSpacingDp

        override fun contentPadding(): Float = contentPaddingDp

        override fun iconSize(): Float = iconSizeDp

        override fun textWidth(): Float = textWidthDp

        override fun ctaWidth(): Float = ctaWidthDp

        override fun ctaHeight(): Float = ctaHeightDp

        override fun dotSize(): Float = dotSizeDp

        override fun dotSpacing(): Float = dotSpacingDp
    }

    /**
     * A general implementation for widths between 360dp and 393dp (360dp <= width < 393dp).
     *
     * **Selection:** Automatically selected when container width is between 360dp and 393dp
     *
     * @property screenWidthDp Standard container width (360dp)
     * @property cardHeightDp Card height (24dp)
     * @property horizontalPaddingDp Horizontal scroll padding (36dp)
     * @property imageWidthDp Image section width (92dp)
     * @property cardSpacingDp Space between cards (20dp)
     * @property contentPaddingDp Internal card padding (24dp)
     * @property iconSizeDp Icon dimensions (19dp)
     * @property textWidthDp Text section width (16dp)
     */
    open class MediumSizes(context: Context) : TravellingLayoutSpec(context) {
        /**
         * Plain fields set once at construction. CustomTravellingLayoutSpec inherits all of them
         * unchanged and only replaces scale().
         */
        private val screenWidthDp: Float = 360f
        private val cardHeightDp: Float = 24f
        private val horizontalPaddingDp: Float = 36f
        private val imageWidthDp: Float = 92f
        private val cardSpacingDp: Float = 20f
        private val contentPaddingDp: Float = 24f
        private val iconSizeDp: Float = 19f
        private val textWidthDp: Float = 16f
        private val ctaWidthDp: Float = 13f
        private val ctaHeightDp: Float = 25f
        private val dotSizeDp: Float = 6f
        private val dotSpacingDp: Float = 49f

        /**
         * This value is also the divisor in CustomTravellingLayoutSpec.scale(), so changing it
         * changes every pixel size of that subclass.
         */
        override fun screenWidth(): Float = screenWidthDp

        override fun cardHeight(): Float = cardHeightDp

        override fun horizontalPadding(): Float = horizontalPaddingDp

        override fun imageWidth(): Float = imageWidthDp

        override fun cardSpacing(): Float = cardSpacingDp

        override fun contentPadding(): Float = contentPaddingDp

        override fun iconSize(): Float = iconSizeDp

        override fun textWidth(): Float = textWidthDp

        override fun ctaWidth(): Float = ctaWidthDp

        override fun ctaHeight(): Float = ctaHeightDp

        override fun dotSize(): Float = dotSizeDp

        override fun dotSpacing(): Float = dotSpacingDp
    }

    /**
     * Creates a dynamic specification for custom screen sizes (width) below 360dp.
     *
     * This class EXTENDS [TravellingLayoutSpec.MediumSizes] and will use all of its properties by default.
     *
     * @property measuredWidthDp Measured view width in dp, used only for calculating the overridden `scale()`.
     */
    class CustomTravellingLayoutSpec(
        context: Context,
        private val measuredWidthDp: Float,
    ) : MediumSizes(context)
    {
        /**
         * Overrides the MediumSizes' `scale()` to return `measuredWidthDp` relative to `screenWidth()`.
         */
        override fun scale(): Float {
            // The factory passes only widths below 360dp, so the result is below 1.0 there. For
            // example, 324 / 360 = 0.9, and a 12dp margin at density 2.0 becomes 24 * 0.9 =
            // 21.6px. A width of 0 gives a scale of 0 and every *Px() value 0. Constructed
            // directly with a width over 360dp, the scale exceeds 1.0.
            return measuredWidthDp/ screenWidth()
        }
    }
}
