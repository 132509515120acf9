// Stand-in for the base library's AdWebViewErrorCode (com.naver.ads): written from the callers in this project.
package com.naver.ads.webview

enum class AdWebViewErrorCode(val message: String) {
    FAILED_TO_LOAD("Failed to load the ad markup."),
    WEBVIEW_NOT_AVAILABLE("WebView is not available."),
    RENDER_PROCESS_GONE_WITH_CRASH("The WebView render process crashed."),
    RENDER_PROCESS_GONE_UNSPECIFIED("The WebView render process is gone."),
}
