/*
 * Exposes a single GfpJavascriptInterface to page scripts as namAppSDKBridge on either a platform
 * WebView or an XWebView. It also checks for that interface by evaluating a script in the page.
 * Both public entry points are UI-thread calls, and any other View type throws
 * IllegalArgumentException. The interface's callbacks arrive here and are only logged.
 */
package com.naver.gfpsdk.internal

import android.view.View
import android.webkit.WebView
import androidx.annotation.UiThread
import androidx.annotation.VisibleForTesting
import com.naver.ads.NasLogger
import com.naver.xwhale.WebView as XWebView

internal object WebViewBridge : GfpJavascriptInterface.Callback {
    private val logTag: String = WebViewBridge::class.java.simpleName

    @VisibleForTesting
    val javascriptInterface: GfpJavascriptInterface = GfpJavascriptInterface(WebViewBridge)

    override fun onNacUpdated(nac: String?) {
        NasLogger.i(logTag, "onNacUpdated($nac)")
    }

    override fun onAppEnvironmentReady(appEnvParam: GfpJavascriptInterface.AppEnvParam) {
        NasLogger.i(logTag, "onAppEnvironmentReady($appEnvParam)")
    }

    @JvmStatic
    @UiThread
    fun attachBridge(webView: View) {
        addBridgeTo(webView)
    }

    @JvmStatic
    @UiThread
    fun isBridgeInstalled(webView: View, resultCallback: (isInstalled: Boolean) -> Unit) {
        // Boolean(...) makes the page return true or false. String.toBoolean is true only for
        // "true", ignoring case, so "false", "null" or any other reply gives false. The answer
        // arrives asynchronously through resultCallback.
        evaluateScript(webView, "javascript:Boolean(window.namAppSDKBridge)") { result ->
            val installed = result.toBoolean()
            resultCallback(installed)
        }
    }

    private fun addBridgeTo(webView: View) {
        // Each supported type is handled in its own branch using that type's own
        // addJavascriptInterface.
        when (webView) {
            is WebView -> {
                // On the platform WebView, an added interface becomes visible to scripts only
                // after the page next loads.
                webView.addJavascriptInterface(javascriptInterface, "namAppSDKBridge")
            }
            is XWebView -> {
                webView.addJavascriptInterface(javascriptInterface, "namAppSDKBridge")
            }
            else -> {
                throw IllegalArgumentException("${webView::class.simpleName} is not a supported WebView.")
            }
        }
    }

    private fun evaluateScript(webView: View, script: String, resultCallback: (String) -> Unit) {
        // Uses the same type dispatch as addBridgeTo, so both methods accept exactly the same two
        // View types.
        when (webView) {
            is WebView -> {
                webView.evaluateJavascript(script) {
                    resultCallback(it)
                }
            }
            is XWebView -> {
                webView.evaluateJavascript(script) {
                    resultCallback(it)
                }
            }
            else -> {
                throw IllegalArgumentException("${webView::class.simpleName} is not a supported WebView.")
            }
        }
    }
}
