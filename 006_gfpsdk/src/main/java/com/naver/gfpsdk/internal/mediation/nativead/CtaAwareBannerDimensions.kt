/*
 * Fixed layout measurements for a banner ad; only height varies, based on the hasCta flag passed
 * to AdLayoutSpec.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context

/**
 * 배너 높이는 CTA가 있는지 여부에 따라 분기합니다.
 */
internal class CtaAwareBannerDimensions(context: Context, hasCta: Boolean) : AdLayoutSpec(context, hasCta) {

    override val width: Float = 375.0f

    /**
     * Read from hasCta on each access: 251 with a CTA and 217 without, a difference of 34.
     */
    override val height: Float
        get() = if (hasCta) 251f
        else 217f

    override val topMargin: Float = 18.0f
    override val sideMargin: Float = 18.0f

    override val padding: Float = 15f
    override val iconSize: Float = 46f

    override val bannerHeight: Float = 112f

    override val titleHeight: Float = 57f

    override val spacing: Float = 15f

    override val buttonWidth: Float = 198f
    override val buttonHeight: Float = 57f

    override val bodyWidth: Float = 181.0f

    override val mediaWidth: Float = 201f
    override val mediaHeight: Float = 201f

    /**
     * Unlike the Float sizes, this is an Int, and it equals width (375).
     */
    override val widthPixels: Int = 375
}
