// Stand-in for the base library's JavascriptBridge (com.naver.ads): written from the callers in this project.
package com.naver.ads.webview

import android.os.Looper
import android.webkit.ValueCallback

/**
 * Calls functions of a page object named [prefix] in the attached [AdWebView]. Scripts run only
 * while a web view is attached; they run on the main thread.
 */
abstract class JavascriptBridge {
    abstract val prefix: String

    protected var adWebView: AdWebView? = null
        private set

    open fun attach(adWebView: AdWebView) {
        this.adWebView = adWebView
    }

    open fun detach() {
        adWebView = null
    }

    /** Runs "[prefix].[script]"; [callback] receives the script's result as JSON text. */
    fun injectJavascriptIfAttached(script: String, callback: ((String?) -> Unit)? = null) {
        injectJavascriptIfAttachedWithoutPrefix(
            "$prefix.$script",
            callback?.let { ValueCallback<String> { result -> it(result) } },
        )
    }

    fun injectJavascriptIfAttachedWithoutPrefix(script: String, callback: ValueCallback<String>? = null) {
        val webView = adWebView ?: return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webView.evaluateJavascript(script, callback)
        } else {
            webView.post { webView.evaluateJavascript(script, callback) }
        }
    }
}
