// Stand-in for the base library's MraidPlacementType (com.naver.ads): written from the callers in this project.
package com.naver.ads.webview.mraid

/** Where an ad web view is placed: in the page's layout or over the whole screen. */
enum class MraidPlacementType {
    INLINE,
    INTERSTITIAL,
}
