/*
 * Supplies the fixed dip sizes that AdLayoutSpec turns into scaled pixels for the expanded layout.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context

/**
 * Fixed dip dimensions of the expanded layout.
 */
internal class ExpandedAdLayoutSpec(context: Context, hasCta: Boolean) : AdLayoutSpec(context, hasCta) {
    override val width = 414f
    /**
     * The only size that depends on hasCta: 257 dips with a call-to-action, 223 without.
     */
    override val height: Float
        get() = if (hasCta) 257f else 223f
    override val topMargin = 19f
    override val sideMargin = 19f
    override val padding = 16f
    override val iconSize = 47f
    override val bannerHeight = 114f
    override val titleHeight = 58f
    override val spacing = 16f
    override val buttonWidth = 203f
    override val buttonHeight = 58f
    override val bodyWidth = 187f
    override val mediaWidth = 211f
    override val mediaHeight = 211f
    /**
     * A fixed number that is not converted through the context's density.
     */
    override val widthPixels = 414
}
