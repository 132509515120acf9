/*
 * Connects an NDA ad web view to its host: JavaScript commands from the creative arrive as URIs
 * and become listener callbacks, touch-interception changes or exposure tracking changes. Two
 * helper bridges are attached to the same web view when the object is built. They are used in
 * order: handlePageLoad pushes the initial state into the page, handleCommand serves the
 * creative's later requests, and destroy detaches both bridges. The URI scheme picks the command
 * family and the host picks the command, with parameters taken from the query string.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.widget.FrameLayout
import com.naver.ads.NasLogger
import com.naver.ads.util.StringUtils
import com.naver.ads.util.Validate
import com.naver.ads.webview.AdWebView
import com.naver.ads.webview.AdWebViewRenderingOptions
import com.naver.ads.webview.JavascriptController
import com.naver.gfpsdk.BannerViewLayoutType

internal class NdaMediatorBridge(
    context: Context,
    adWebViewContainer: FrameLayout,
    adWebView: AdWebView,
    private val adWebViewRenderingOptions: AdWebViewRenderingOptions,
    private val ndaAdWebViewRenderingOptions: NdaAdWebViewRenderingOptions,
    private val listener: Listener,
) : JavascriptController(context, adWebViewContainer, adWebView) {

    /**
     * Callbacks through which the host view reacts to requests coming from the creative.
     */
    interface Listener {

        fun onResizeRequested(width: Int, height: Int)

        fun onAdMetaChanged(params: Map<String, String>)

        fun onAdMuted()
    }

    /**
     * Both bridges are attached during construction, so every later call on them targets this web
     * view until destroy detaches them.
     */
    private val observableBridge = GladJavascriptBridge().apply { attach(adWebView) }
    private val javascriptBridge = AdMuteBridge().apply { attach(adWebView) }

    override fun handlePageLoad() {
        // The page is told it is ready and given the host meta parameters before any other
        // message. The fluid-width check, theme and mute listeners follow.
        observableBridge.notifyReady()
        observableBridge.notifyHostMetaChanged2(ndaAdWebViewRenderingOptions.hostParam.metaParameter)
        if (ndaAdWebViewRenderingOptions.layoutType == BannerViewLayoutType.FLUID_WIDTH) {
            // The creative reports whether it is fluid; if so, stretch the width and keep the rendered height.
            observableBridge.checkFluidWidth { fluidWidth ->
                if (StringUtils.toTrueOrFalseBoolean(fluidWidth)) {
                    // MATCH_PARENT stretches the width, while the height stays at the size the web
                    // view was rendered with.
                    listener.onResizeRequested(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        adWebViewRenderingOptions.adWebViewSize.height,
                    )
                }
            }
        }
        // The theme and the mute listeners are injected on every page load.
        javascriptBridge.injectAdTheme(ndaAdWebViewRenderingOptions.resolvedTheme.key)
        javascriptBridge.injectAdMuteListeners()
    }

    override fun destroy() {
        observableBridge.detach()
        javascriptBridge.detach()
    }

    override fun handleCommand(uri: Uri) {
        // Only the two GLAD schemes are handled. Any other or missing scheme is just logged.
        when (AdContentType.findByKey(uri.scheme)) {
            AdContentType.GLAD_MEDIATOR -> handleMediatorCommand(uri)
            AdContentType.GLAD_AD_MUTE -> handleAdMuteCommand(uri)
            else -> NasLogger.w(
                LOG_TAG,
                "Internal error."
            )
        }
    }

    fun attachObservableBridge() {
        observableBridge.notifyRenderedImpression2()
    }

    fun resetObservableBridge() {
        observableBridge.notifyViewableImpression2()
    }

    /**
     * The query string becomes a parameter map. For example, "?width=320.5&height=100" gives the
     * values used by RESIZE below.
     */
    private fun handleMediatorCommand(uri: Uri) {
        val params = uri.resolveQueryParams()
        when (ResizeCommand.parse(uri.host)) {
            ResizeCommand.RESIZE -> {
                try {
                    // Values are read as floats and truncated, so "320.5" becomes 320. A missing
                    // key makes checkNotNull throw and a non-numeric value throws
                    // NumberFormatException. Either way the catch only logs, and no resize is
                    // requested.
                    val width = Validate.checkNotNull(params["width"]).toFloat().toInt()
                    val height = Validate.checkNotNull(params["height"]).toFloat().toInt()
                    listener.onResizeRequested(width, height)
                } catch (e: Exception) {
                    NasLogger.w(LOG_TAG, e.message)
                }
            }

            ResizeCommand.EXPOSURE_CHANGE_SETTING -> {
                // An "enable" value that StringUtils treats as true starts exposure observing. Any
                // other value stops it.
                if (StringUtils.toTrueOrFalseBoolean(params["enable"])) {
                    observableBridge.observe()
                } else {
                    observableBridge.unobserve()
                }
            }

            ResizeCommand.AD_META_CHANGED -> {
                // The full query map is forwarded unchanged, so the listener gets every parameter
                // the creative sent.
                listener.onAdMetaChanged(params)
            }

            ResizeCommand.NOT_SUPPORTED -> {
                NasLogger.w(
                    LOG_TAG,
                    uri.host + " is not supported GLAD Mediator command."
                )
            }

            else -> {
                // do nothing
            }
        }
    }

    private fun handleAdMuteCommand(uri: Uri) {
        when (NdaMediaEvent.fromKey(uri.host)) {
            NdaMediaEvent.AD_MUTE_COMPLETED -> {
                listener.onAdMuted()
            }

            // While the creative is being touched, the parent must not steal the gesture.
            // TOUCH_ENDED gives control back, so the two events must come in pairs or the parent
            // stays blocked.
            NdaMediaEvent.TOUCH_STARTED -> {
                requestDisallowIntercept(true)
            }

            NdaMediaEvent.TOUCH_ENDED -> {
                requestDisallowIntercept(false)
            }

            NdaMediaEvent.NOT_SUPPORTED -> {
                NasLogger.w(
                    LOG_TAG,
                    uri.host + " is not supported GLAD AdMute command."
                )
            }

            else -> {
                // do nothing
            }
        }
    }

    private fun requestDisallowIntercept(disallowIntercept: Boolean) {
        // If the web view has no parent, this call does nothing.
        adWebView.parent?.requestDisallowInterceptTouchEvent(disallowIntercept)
    }

    companion object {

        private val LOG_TAG = NdaMediatorBridge::class.java.simpleName
    }
}
