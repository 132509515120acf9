// Stand-in for the base library's AdWebViewRenderingOptions (com.naver.ads): written from the callers in this project.
package com.naver.ads.webview

import com.naver.ads.util.ClickHandler
import com.naver.ads.webview.mraid.MraidPlacementType

/** How an [AdWebView] loads its markup ([baseUrl]), how big it is and how it opens clicks. */
class AdWebViewRenderingOptions(
    val baseUrl: String,
    val adWebViewSize: AdWebViewSize,
    val placementType: MraidPlacementType,
    val clickHandler: ClickHandler,
)
