/*
 * Fixed size values for the large native ad layout, read through AdLayoutSpec; it is wider than
 * the compact one (320 vs 250).
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context

internal class NdaLargeLayoutOptions(
    context: Context,
    hasCta: Boolean,
) : AdLayoutSpec(context = context, hasCta = hasCta) {
    override val width = 320f
    /**
     * The CTA adds 34 here too: 233 with it, 199 without.
     */
    override val height
        get() = if (hasCta) {
            233f
        } else {
            199f
        }
    override val topMargin = 16f
    override val sideMargin = 16f
    override val padding = 13f
    override val iconSize = 44f
    override val bannerHeight = 96f
    override val titleHeight = 55f
    override val spacing = 13f
    override val buttonWidth = 165f
    override val buttonHeight = 55f
    override val bodyWidth = 163f
    override val mediaWidth = 185f
    override val mediaHeight = 185f
    override val widthPixels = 320
}
