/*
 * Fixed size values for the compact native ad layout, read through AdLayoutSpec; all of them are
 * floats except widthPixels.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context

internal class NdaCompactLayoutOptions(
    context: Context,
    hasCta: Boolean,
) : AdLayoutSpec(context = context, hasCta = hasCta) {
    override val width = 250f
    /**
     * The CTA adds 34 to the height: 200 with it, 166 without.
     */
    override val height
        get() = if (hasCta) {
            200f
        } else {
            166f
        }
    override val topMargin = 15f
    override val sideMargin = 15f
    override val padding = 12f
    override val iconSize = 43f
    override val bannerHeight = 64f
    override val titleHeight = 54f
    override val spacing = 12f
    override val buttonWidth = 124f
    override val buttonHeight = 56f
    override val bodyWidth = 132f
    override val mediaWidth = 176f
    override val mediaHeight = 176f
    /**
     * Only the compact spec sets minHeight.
     */
    override val minHeight = 24f
    override val widthPixels = 250
}
