package com.naver.gfpsdk.mediation

import android.content.Context
import com.naver.gfpsdk.GfpMediaData
import com.naver.gfpsdk.GfpNativeAdView

interface NativeTemplateAdView {
    /**
     * Bind to NativeView
     *
     * @param nativeAdView [GfpNativeAdView]
     * @param nativeAssetProvider [NativeAssetProvider]
     * @param renderingOptions [RenderingOptions]
     */
    fun bind(
        nativeAdView: GfpNativeAdView,
        nativeAssetProvider: NativeAssetProvider,
        renderingOptions: RenderingOptions
    )

    /**
     * Builds a view for a given Context, so each host context gets its own template view.
     */
    interface Factory {
        fun create(context: Context): NativeTemplateAdView
    }

    /**
     * Native Rendering Options
     */
    data class RenderingOptions(
        val visualKey: String?,
        val mediaData: GfpMediaData,
        val isDarkMode: Boolean
    )

    /**
     * @param showInterest Boolean value for user interest
     * @param nativeAssetProvider [NativeAssetProvider]
     * @param renderingOptions  [RenderingOptions]
     */
    fun onUserShowInterestChanged(
        showInterest: Boolean,
        nativeAssetProvider: NativeAssetProvider,
        renderingOptions: RenderingOptions
    )
}
