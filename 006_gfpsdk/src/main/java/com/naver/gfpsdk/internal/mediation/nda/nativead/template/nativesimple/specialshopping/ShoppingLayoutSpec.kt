/*
 * Supplies fixed size values for a shopping template in two variants and picks one by width:
 * createForWidth returns the wide set at 390 and above and the narrow set below it. Each variant
 * returns constants only. getContentHeight is the only derived value and combines three of them.
 */
package com.naver.gfpsdk.internal.mediation.nda.nativead.template.nativesimple.specialshopping

internal interface ShoppingLayoutSpec {

    /**
     * Wide gives 100 + 12 + 28 = 140 and narrow gives 92 + 12 + 36 = 140, so both variants produce
     * the same content height from different parts.
     */
    fun getContentHeight(): Float {
        return getMediaHeight() + getSmallGap() + getTitleSpacing()
    }

    fun getThumbnailSize(): Float
    fun getIconSize(): Float
    fun getTopMargin(): Float
    fun getSmallGap(): Float
    fun getTitleSpacing(): Float
    fun getBorderWidth(): Float
    fun getMediaHeight(): Float
    fun getBadgeSize(): Float
    fun getPadding(): Float
    fun getFontSize(): Float
    fun getSubtitleSize(): Float
    fun getCornerRadius(): Float
    fun getLayoutWidth(): Float

    companion object ShoppingLayoutSpecFactory {
        const val WIDE_BREAKPOINT_DP = 390f

        /**
         * The comparison is inclusive, so exactly 390 selects the wide spec and 389.9 selects the
         * narrow one. A new instance is created on every call.
         */
        fun createForWidth(widthInDp: Float): ShoppingLayoutSpec {
            return if (widthInDp >= WIDE_BREAKPOINT_DP) {
                WideShoppingLayoutSpec()
            } else {
                NarrowShoppingLayoutSpec()
            }
        }
    }

    class WideShoppingLayoutSpec : ShoppingLayoutSpec {
        override fun getThumbnailSize(): Float = 64f
        override fun getIconSize(): Float = 36f
        override fun getTopMargin(): Float = 30f
        override fun getSmallGap(): Float = 12f
        override fun getTitleSpacing(): Float = 28f
        override fun getBorderWidth(): Float = 6f
        override fun getMediaHeight(): Float = 100f
        override fun getBadgeSize(): Float = 24f
        override fun getPadding(): Float = 20f
        override fun getFontSize(): Float = 17f
        override fun getSubtitleSize(): Float = 18f
        override fun getCornerRadius(): Float = 12f
        /**
         * This value is fixed per variant and does not follow the width passed to createForWidth.
         */
        override fun getLayoutWidth(): Float = 393f
    }

    class NarrowShoppingLayoutSpec : ShoppingLayoutSpec {
        override fun getThumbnailSize(): Float = 50f
        override fun getIconSize(): Float = 24f
        override fun getTopMargin(): Float = 30f
        override fun getSmallGap(): Float = 12f
        override fun getTitleSpacing(): Float = 36f
        override fun getBorderWidth(): Float = 6.5f
        override fun getMediaHeight(): Float = 92f
        override fun getBadgeSize(): Float = 20f
        override fun getPadding(): Float = 19f
        override fun getFontSize(): Float = 16f
        override fun getSubtitleSize(): Float = 18f
        override fun getCornerRadius(): Float = 12f
        override fun getLayoutWidth(): Float = 360f
    }
}
