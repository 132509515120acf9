/*
 * Fixed dimension values, all floats except an integer pixel width, that a native ad layout reads
 * through the AdLayoutSpec overrides.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context

internal class CtaLayoutSpec(context: Context, hasCta: Boolean) : AdLayoutSpec(context, hasCta) {
    override val width: Float = 360f
    /**
     * Height is the only value that depends on hasCta: 246 when it is true, 212 otherwise.
     */
    override val height: Float
        get() = if (hasCta) { 246f } else { 212f }
    override val topMargin: Float = 17f
    override val sideMargin: Float = 17f
    override val padding: Float = 14f
    override val iconSize: Float = 45f
    override val bannerHeight: Float = 108f
    override val titleHeight: Float = 56f
    override val spacing: Float = 14f
    override val buttonWidth: Float = 192f
    override val buttonHeight: Float = 56f
    override val bodyWidth: Float = 176f
    override val mediaWidth: Float = 196f
    override val mediaHeight: Float = 196f
    override val widthPixels: Int = 360
}
