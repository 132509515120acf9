/*
 * Supplies fixed layout measurements for a large ad template by overriding every size property of
 * AdLayoutSpec with a constant. The only value that depends on input is the height, which is
 * chosen from hasCta; the Context is only passed to the parent. Width is given twice, as a Float
 * and as an Int pixel count.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context

internal class LargeTemplateDimensions(context: Context, hasCta: Boolean)
    : AdLayoutSpec(context, hasCta) {
    private val templateWidth = 467f
    /**
     * Adds up to 20, the same as endMargin.
     */
    private val startMargin = 16f + 4f
    private val endMargin = 20f
    private val paddingSize = 17f
    private val iconDimension = 48f
    private val bannerDimension = 112f
    private val titleDimension = 59f
    private val spacingSize = 16f
    private val buttonDimension = 198f
    private val ctaHeight = 59f
    private val textWidth = 181f
    private val imageHeight = 225f
    private val imageWidth = 225f
    private val templateWidthPx = 467
    override val width: Float
        get() = templateWidth
    override val height: Float
        get() = if (hasCta) 251f else 218f
    override val topMargin: Float
        get() = this.startMargin
    override val sideMargin: Float
        get() = this.endMargin
    override val padding: Float
        get() = this.paddingSize
    override val iconSize: Float
        get() = this.iconDimension
    override val bannerHeight: Float
        get() = this.bannerDimension
    override val titleHeight: Float
        get() = this.titleDimension
    override val spacing: Float
        get() = this.spacingSize
    override val buttonWidth: Float
        get() = this.buttonDimension
    override val buttonHeight: Float
        get() = this.ctaHeight
    override val bodyWidth: Float
        get() = this.textWidth
    override val mediaWidth: Float
        get() = this.imageHeight
    override val mediaHeight: Float
        get() = this.imageWidth
    override val widthPixels: Int
        get() = this.templateWidthPx
}
