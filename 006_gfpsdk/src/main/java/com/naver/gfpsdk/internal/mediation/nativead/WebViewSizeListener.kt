/*
 * Receives bridge callbacks for a markup web view and applies them through its controller. Resize
 * requests become a validated web view size, and ad meta and mute events are forwarded to the
 * controller's listener when one is set.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import com.naver.ads.webview.AdWebViewSize
import com.naver.gfpsdk.BannerViewLayoutType

internal class WebViewSizeListener(private val controller: MarkupWebViewController) : NdaMediatorBridge.Listener {
    override fun onResizeRequested(width: Int, height: Int) {
        val layoutType = controller.bannerOptions.layoutType
        // Fluid dimensions also accept -1; invalid sizes fall back to the current web view size
        val (widthValidator, heightValidator) = when (layoutType) {
            BannerViewLayoutType.FIXED -> Pair({ width > 0 }, { height > 0 })
            BannerViewLayoutType.FLUID_WIDTH -> Pair({ width == -1 || width > 0 }, { height > 0 })
            BannerViewLayoutType.FLUID_HEIGHT -> Pair({ width > 0 }, { height == -1 || height > 0 })
            BannerViewLayoutType.FLUID -> Pair({ width == -1 || width > 0 }, { height == -1 || height > 0 })
        }

        // Example: FIXED with a request of -1x250 keeps the current width and takes 250 as the
        // height.
        val w = if (widthValidator()) width else controller.adWebView.adWebViewSize.width
        val h = if (heightValidator()) height else controller.adWebView.adWebViewSize.height
        controller.updateAdWebViewSize(AdWebViewSize(w, h))
    }

    override fun onAdMetaChanged(params: Map<String, String>) {
        controller.adWebViewControllerListener?.onAdMetaChanged(params)
    }

    override fun onAdMuted() {
        controller.adWebViewControllerListener?.onAdMuted()
    }
}
