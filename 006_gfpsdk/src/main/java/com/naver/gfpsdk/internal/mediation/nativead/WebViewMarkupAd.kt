/*
 * Adapts a resolved ad carrying a "main_markup" asset into a WebView-rendered markup ad.
 * bindRendering builds a MarkupWebViewController from the markup's base URL and size plus the
 * caller's rendering options, then registers a listener and loads the markup. Construction
 * failures become a GfpError reported through onAdError. The inner listener turns controller
 * callbacks into NdaEvents on the callback or into the adapter's error, mute and click hooks.
 * release detaches that listener and destroys the controller, so bindRendering must come first for
 * there to be anything to tear down.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context

import com.naver.ads.util.Validate
import com.naver.ads.webview.AdWebViewControllerListener
import com.naver.ads.webview.AdWebViewErrorCode
import com.naver.ads.webview.AdWebViewRenderingOptions
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.internal.mediation.nativead.NativeAdRenderer.NativeAdCallback

internal class WebViewMarkupAd(resolvedAd: ResolvedAd2) : BaseAdAdapter<MarkupAdRenderingOptions>(resolvedAd) {

    /**
     * The asset is cast to MarkupResource, so an asset of another type fails with a
     * ClassCastException.
     */
    val markup: MarkupResource = Validate.checkNotNull(
        resolvedAd.getMarkupAsset("main_markup"),
        "Main markup is required."
    ) as MarkupResource

    /**
     * Set during bindRendering and cleared in release; stays null if the controller constructor
     * itself throws.
     */
    var controller: MarkupWebViewController? = null
        private set

    override fun bindRendering(
        context: Context,
        renderingOptions: MarkupAdRenderingOptions,
        callback: NativeAdCallback
    ) {
        super.bindRendering(context, renderingOptions, callback)
        try {
            MarkupWebViewController(
                context,
                AdWebViewRenderingOptions(
                    markup.baseUrl,
                    markup.responseSize,
                    renderingOptions.mraidPlacementType,
                    renderingOptions.clickHandler,
                ),
                NdaAdWebViewRenderingOptions(
                    renderingOptions.useJsTag,
                    renderingOptions.layoutType,
                    NdaThemeUtils.getOrCreateHostParam(renderingOptions.bannerAdOptions),
                    NdaThemeUtils.resolveBannerTheme(renderingOptions.bannerAdOptions).resolvedTheme
                )
            ).apply {
                // Kept before filling content so that a failure still leaves it to be destroyed.
                this@WebViewMarkupAd.controller = this
                setControllerListener(ControllerListener())
                fillContent(markup.markup)
            }
        } catch (e: Throwable) {
            // The error is chosen by whether the exception message contains the lowercase text
            // "webview". For example, "failed to load webview" gives GFP_MISSING_WEBVIEW_PROVIDER.
            // A null message, or "WebView" with other casing, falls through to GFP_INTERNAL_ERROR.
            val (errorType, errorCode, errorMessage) = e.message?.takeIf { it.contains("webview") }?.let {
                Triple(
                    GfpErrorType.LOAD_ERROR,
                    "GFP_MISSING_WEBVIEW_PROVIDER",
                    "Missing WebView provider."
                )
            } ?: run {
                Triple(
                    GfpErrorType.LOAD_ERROR,
                    "GFP_INTERNAL_ERROR",
                    "Unable to create AdWebViewController."
                )
            }
            onAdError(
                GfpError(errorType, errorCode, errorMessage)
            )
        }
    }

    override fun release() {
        super.release()
        // The listener is detached before destroy, so callbacks raised during teardown no longer
        // reach this adapter.
        controller?.setControllerListener(null)
        controller?.destroy()
        controller = null
    }

    /**
     * Inner so it can read the adapter's callback and call its handlers.
     */
    inner class ControllerListener() : AdWebViewControllerListener {
        override fun onAdLoaded() {
            // The callback is null-safe, so an event with no callback present is dropped.
            callback?.onAdEvent(createAdEvent(NdaEvent.EventType.MARKUP_AD_LOADED))
        }

        override fun onAdError(errorCode: AdWebViewErrorCode) {
            // The mapping is an exhaustive `when` over the enum, so a new AdWebViewErrorCode
            // constant must be mapped here before this compiles. Load failure maps to no fill, and
            // WebView or render-process loss maps to an internal error.
            val (errorType, gfpErrorCode) = when (errorCode) {
                AdWebViewErrorCode.FAILED_TO_LOAD -> Pair(GfpErrorType.LOAD_ERROR, "GFP_NO_FILL")
                AdWebViewErrorCode.WEBVIEW_NOT_AVAILABLE,
                AdWebViewErrorCode.RENDER_PROCESS_GONE_WITH_CRASH,
                AdWebViewErrorCode.RENDER_PROCESS_GONE_UNSPECIFIED -> Pair(
                    GfpErrorType.INTERNAL_ERROR,
                    "GFP_INTERNAL_ERROR"
                )
            }
            // Qualified so it reaches the adapter's onAdError rather than this listener's own
            // onAdError of the same name.
            this@WebViewMarkupAd.onAdError(
                GfpError(errorType, gfpErrorCode, errorCode.message)
            )
        }

        override fun onAdMuted() {
            this@WebViewMarkupAd.onAdMuted()
        }

        /**
         * The controller's params map is passed unchanged as the event's payload.
         */
        override fun onAdMetaChanged(params: Map<String, String>) {
            callback?.onAdEvent(
                createAdEvent(
                    NdaEvent.EventType.MARKUP_AD_META_CHANGED,
                    params
                )
            )
        }

        override fun onAdClicked() {
            this@WebViewMarkupAd.onAdClicked()
        }

        override fun onAdResize() {
            callback?.onAdEvent(createAdEvent(NdaEvent.EventType.MARKUP_AD_RESIZED))
        }

        override fun onAdUnloaded() {
            callback?.onAdEvent(
                createAdEvent(
                    NdaEvent.EventType.MARKUP_AD_UNLOADED
                ))
        }
    }
}
