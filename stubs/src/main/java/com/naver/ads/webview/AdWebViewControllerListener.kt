// Stand-in for the base library's AdWebViewControllerListener (com.naver.ads): written from the callers in this project.
package com.naver.ads.webview

/** Events of an [AdWebViewController], on the main thread. */
interface AdWebViewControllerListener {
    fun onAdLoaded()

    fun onAdError(errorCode: AdWebViewErrorCode)

    fun onAdClicked()

    fun onAdMuted() = Unit

    fun onAdMetaChanged(params: Map<String, String>) = Unit

    fun onAdResize() = Unit

    fun onAdUnloaded() = Unit
}
