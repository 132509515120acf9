/*
 * Template view that defaults to FIT resizing and takes its aspect ratio as base width over base
 * height, so 320 by 50 dp gives 6.4.
 */
package com.naver.gfpsdk.mediation

import android.content.Context
import android.util.AttributeSet
import com.naver.gfpsdk.GfpNativeAdView

abstract class NativeSimpleTemplateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : NativeTemplateView(context, attrs, defStyleAttr) {

    init {
        resizeMode = ResizeMode.FIT
    }

    override val aspectRatio: Float
        get() = baseWidthInDp / baseHeightInDp

    abstract fun bind(nativeAdView: GfpNativeAdView, nativeAssetProvider: NativeAssetProvider, isDarkMode: Boolean)
}
