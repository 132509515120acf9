// Stand-in for the base library's VideoAdsRenderingOptions (com.naver.ads.video): written from the callers in this project.
package com.naver.ads.video

import com.naver.ads.util.ClickHandler
import com.naver.ads.util.DefaultClickHandler
import com.naver.ads.video.player.ResolvedAdViewGroup
import com.naver.ads.video.player.ResolvedCompanionAdViewGroup
import com.naver.ads.webview.AdWebViewController

/**
 * How a [VideoAdsManager] renders its ad: the media load timeout (ms), the handler of click-throughs, the
 * factories of the overlay ([controlViewGroup]) and companion views, and of the web views of HTML companions.
 * [enableClickThroughUi] is kept for the callers: the overlay comes from the factory, the manager adds no UI.
 */
class VideoAdsRenderingOptions(
    val loadVideoTimeout: Long = DEFAULT_LOAD_VIDEO_TIMEOUT,
    val clickHandler: ClickHandler = DefaultClickHandler(),
    val controlViewGroup: ResolvedAdViewGroup.Factory? = null,
    val enableClickThroughUi: Boolean = true,
    val companionAdViewFactory: ResolvedCompanionAdViewGroup.Factory? = null,
    val adWebViewControllerFactory: AdWebViewController.Factory = AdWebViewController.Factory(),
) {
    class Builder {
        private var loadVideoTimeout = DEFAULT_LOAD_VIDEO_TIMEOUT
        private var clickHandler: ClickHandler = DefaultClickHandler()
        private var adOverlayViewFactory: ResolvedAdViewGroup.Factory? = null
        private var companionAdViewFactory: ResolvedCompanionAdViewGroup.Factory? = null

        fun loadVideoTimeout(loadVideoTimeout: Long) = apply { this.loadVideoTimeout = loadVideoTimeout }

        fun clickHandler(clickHandler: ClickHandler) = apply { this.clickHandler = clickHandler }

        fun adOverlayViewFactory(factory: ResolvedAdViewGroup.Factory) = apply { adOverlayViewFactory = factory }

        fun companionAdViewFactory(factory: ResolvedCompanionAdViewGroup.Factory) = apply { companionAdViewFactory = factory }

        fun build() = VideoAdsRenderingOptions(
            loadVideoTimeout = loadVideoTimeout,
            clickHandler = clickHandler,
            controlViewGroup = adOverlayViewFactory,
            companionAdViewFactory = companionAdViewFactory,
        )
    }

    companion object {
        const val DEFAULT_LOAD_VIDEO_TIMEOUT = 8000L
    }
}
