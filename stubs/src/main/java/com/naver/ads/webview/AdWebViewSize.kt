// Stand-in for the base library's AdWebViewSize (com.naver.ads): written from the callers in this project.
package com.naver.ads.webview

/** Size of an ad web view in dp; MATCH_PARENT (-1) and WRAP_CONTENT (-2) are kept as they are. */
data class AdWebViewSize(val width: Int, val height: Int)
