package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import com.naver.ads.webview.AdWebViewController
import com.naver.ads.webview.AdWebViewRenderingOptions
import com.naver.gfpsdk.GfpBannerAdSize

/**
 * The banner web view controller: an NdaWebView in a container, with the mediator bridge that
 * answers the page's commands. The controller listener gets load, error, click, mute, meta and
 * resize events.
 */
internal class MarkupWebViewController(
    context: Context,
    adWebViewRenderingOptions: AdWebViewRenderingOptions,
    val bannerOptions: NdaAdWebViewRenderingOptions,
) : AdWebViewController(context, adWebViewRenderingOptions, NdaWebView(context, adWebViewRenderingOptions)) {

    private val ndaWebView: NdaWebView
        get() = adWebView as NdaWebView

    private val mediatorBridge = NdaMediatorBridge(
        context,
        adWebViewContainer,
        adWebView,
        adWebViewRenderingOptions,
        bannerOptions,
        WebViewSizeListener(this),
    )

    /**
     * The current size of the web view; a fluid (MATCH_PARENT) side is taken from the container's
     * laid-out size in dp.
     */
    val adSize: GfpBannerAdSize
        get() {
            val size = adWebView.adWebViewSize
            val density = context.resources.displayMetrics.density
            val width = if (size.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                (adWebViewContainer.width / density).toInt()
            } else {
                size.width
            }
            val height = if (size.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                (adWebViewContainer.height / density).toInt()
            } else {
                size.height
            }
            return GfpBannerAdSize(width, height)
        }

    override fun onAdLoaded() {
        mediatorBridge.handlePageLoad()
        ndaWebView.startOmidMeasurement()
        super.onAdLoaded()
    }

    override fun onAdCommanded(uri: Uri) {
        mediatorBridge.handleCommand(uri)
    }

    /**
     * Called when the banner's rendered impression is reported: the page is told.
     */
    override fun pause() {
        mediatorBridge.attachObservableBridge()
    }

    /**
     * Called when the banner's viewable impression is reported: the page is told.
     */
    override fun resume() {
        mediatorBridge.resetObservableBridge()
    }

    override fun destroy() {
        mediatorBridge.destroy()
        ndaWebView.finishOmidMeasurement()
        super.destroy()
    }
}
