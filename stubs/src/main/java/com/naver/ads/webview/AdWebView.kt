// Stand-in for the base library's AdWebView (com.naver.ads): written from the callers in this project.
package com.naver.ads.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.naver.ads.util.ClickHandler

/**
 * The WebView that shows ad markup. Its client sends every main-frame URL load to
 * [shouldOverrideUrlLoading] (clicks and commands) and reports the first page load, load errors
 * and a lost render process to [adWebViewListener].
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
open class AdWebView(
    context: Context,
    renderingOptions: AdWebViewRenderingOptions,
) : WebView(context) {

    interface AdWebViewListener {
        fun onAdLoaded()

        fun onAdError(errorCode: AdWebViewErrorCode)

        fun onAdClicked()

        /** A URL whose scheme names a command of the page (for example "gladmediator://resize"). */
        fun onAdCommanded(uri: Uri)
    }

    var adWebViewListener: AdWebViewListener? = null

    val clickHandler: ClickHandler = renderingOptions.clickHandler

    /** The current size, in dp; the controller updates it on resize. */
    var adWebViewSize: AdWebViewSize = renderingOptions.adWebViewSize

    private var loaded = false

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        setBackgroundColor(Color.TRANSPARENT)
        webViewClient = AdWebViewClient()
    }

    /**
     * Returns true when the URL is handled here and must not load. Data and about URLs load;
     * any other URL is opened with the click handler and reported as a click.
     */
    open fun shouldOverrideUrlLoading(url: String?): Boolean {
        if (url.isNullOrBlank()) return true
        val scheme = Uri.parse(url).scheme
        if (scheme == "data" || scheme == "about") return false
        if (clickHandler.handleClick(context, url)) {
            adWebViewListener?.onAdClicked()
        }
        return true
    }

    /** Stops and releases the web view; it cannot be used afterwards. */
    open fun destroyInternal() {
        adWebViewListener = null
        stopLoading()
        (parent as? ViewGroup)?.removeView(this)
        destroy()
    }

    private inner class AdWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            request.isForMainFrame && this@AdWebView.shouldOverrideUrlLoading(request.url?.toString())

        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean =
            this@AdWebView.shouldOverrideUrlLoading(url)

        override fun onPageFinished(view: WebView, url: String?) {
            if (!loaded) {
                loaded = true
                adWebViewListener?.onAdLoaded()
            }
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (request.isForMainFrame && !loaded) {
                adWebViewListener?.onAdError(AdWebViewErrorCode.FAILED_TO_LOAD)
            }
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            val listener = adWebViewListener
            destroyInternal()
            listener?.onAdError(
                if (detail.didCrash()) {
                    AdWebViewErrorCode.RENDER_PROCESS_GONE_WITH_CRASH
                } else {
                    AdWebViewErrorCode.RENDER_PROCESS_GONE_UNSPECIFIED
                }
            )
            return true
        }
    }
}
