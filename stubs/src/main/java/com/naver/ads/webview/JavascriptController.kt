// Stand-in for the base library's JavascriptController (com.naver.ads): written from the callers in this project.
package com.naver.ads.webview

import android.content.Context
import android.net.Uri
import android.widget.FrameLayout

/**
 * Handles a page's side of an [AdWebView]: what to do once the page has loaded and the commands
 * the page sends as URLs.
 */
abstract class JavascriptController(
    context: Context,
    adWebViewContainer: FrameLayout,
    protected val adWebView: AdWebView,
) {
    abstract fun handlePageLoad()

    abstract fun handleCommand(uri: Uri)

    abstract fun destroy()

    /** The query parameters of a command URL; a parameter without a value maps to "". */
    protected fun Uri.resolveQueryParams(): Map<String, String> =
        if (isOpaque) emptyMap() else queryParameterNames.associateWith { getQueryParameter(it).orEmpty() }
}
