/*
 * Binds a resolved ad to a native ad view in two stages. First the simple template view fills the
 * view from an asset provider, in the light or dark mode of the theme resolved from the ad
 * options. Then the normal ad renders over the same view, with the view's clickable views and the
 * given click handler. destroy only releases the normal ad's renderer.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import com.naver.ads.util.ClickHandler
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.GfpNativeAdView
import com.naver.gfpsdk.isDarkMode
import com.naver.gfpsdk.mediation.NativeSimpleTemplateView

internal class NativeAdBinder(
    val nativeAdView: GfpNativeAdView,
    private val nativeAdOptions: GfpNativeAdOptions,
    private val nativeNormalAd: NativeNormalAd,
    private val nativeSimpleTemplateView: NativeSimpleTemplateView
) {

    fun bindAd(resolvedAd: ResolvedAd2, clickHandler: ClickHandler) {
        val resolvedNativeTheme = NdaThemeUtils.resolveNativeTheme(nativeAdOptions)
        val context = nativeAdView.context
        val darkMode = resolvedNativeTheme.resolvedTheme.isDarkMode(context)
        // createAssetProvider is reached through ResolvedAd2's companion scope, which the with
        // block brings in.
        val assetProvider = with(ResolvedAd2) { resolvedAd.createAssetProvider() }
        nativeSimpleTemplateView.bind(nativeAdView, assetProvider, darkMode)

        val nativeAdRenderingOptions = NativeNormalAdRenderingOptions(
            clickHandler = clickHandler,
            clickableViews = nativeAdView.getClickableViews(),
            adView = nativeAdView,
            nativeAdOptions = nativeAdOptions
        )
        nativeNormalAd.render(nativeAdView.context, nativeAdRenderingOptions)
    }

    fun destroy() {
        nativeNormalAd.releaseRenderer()
    }
}
