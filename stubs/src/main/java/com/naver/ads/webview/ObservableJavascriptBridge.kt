// Stand-in for the base library's ObservableJavascriptBridge (com.naver.ads): written from the callers in this project.
package com.naver.ads.webview

import android.graphics.Rect
import com.naver.ads.visibility.ViewObserver

/**
 * A [JavascriptBridge] that, while observing, tells [exposureChanged] how much of the attached
 * web view shows (percentage 0..100 and the visible rect in the view's coordinates).
 */
abstract class ObservableJavascriptBridge : JavascriptBridge() {
    private var viewObserver: ViewObserver? = null

    abstract fun exposureChanged(exposedPercentage: Double, visibleRect: Rect?)

    fun observe() {
        val webView = adWebView ?: return
        if (viewObserver != null) return
        viewObserver = ViewObserver.addExposureChangeObserver(webView) { _, newEntry ->
            exposureChanged(newEntry.intersectingRatio * 100, newEntry.visibleRect)
        }.apply { observe() }
    }

    fun unobserve() {
        viewObserver?.disconnect()
        viewObserver = null
    }

    override fun detach() {
        unobserve()
        super.detach()
    }
}
