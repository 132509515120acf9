// Stand-in for the base library's ResolvedCompanionAdViewGroup (com.naver.ads.video.player): written from the callers in this project.
package com.naver.ads.video.player

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import com.naver.ads.video.VideoAdErrorCode
import com.naver.ads.video.VideoAdsRenderingOptions
import com.naver.ads.video.VideoAdsRequest
import com.naver.ads.video.vast.ResolvedCompanion
import com.naver.ads.video.vast.ResourcesProvider
import com.naver.ads.webview.AdWebViewController

/**
 * A companion in a [CompanionAdSlot]. The view picks one of the companions ([selectResolvedCompanion]) and
 * reports it with [CompanionEvent.Selected]; the ads manager then calls [initialize] with it, which hands its
 * markup (HTML, or an iframe of the IFrameResource) to [resolveWebViewResource], or its image to
 * [resolveImageViewResource]. Those put the rendered view in place with [setChildView].
 */
abstract class ResolvedCompanionAdViewGroup(
    context: Context,
    private val companionAdSlot: CompanionAdSlot,
    preSelectedCompanion: ResolvedCompanion?,
    companionCreatives: List<ResolvedCompanion>,
) : UiElementViewGroup<ResolvedCompanion>(context) {

    private val candidates: List<ResolvedCompanion> = (listOfNotNull(preSelectedCompanion) + companionCreatives).distinct()

    private var endCardFlag = false
    private var adWebViewController: AdWebViewController? = null

    /** Whether the companion shows as an end card (after the video) rather than beside it. */
    val endCard: Boolean
        get() = endCardFlag

    var childView: View? = null
        private set

    var videoAdsRequest: VideoAdsRequest? = null
        private set

    fun setEndCard(endCard: Boolean) {
        endCardFlag = endCard
    }

    override fun initialize(
        trackingProvider: ResolvedCompanion,
        adsRequest: VideoAdsRequest,
        adsRenderingOptions: VideoAdsRenderingOptions,
    ) {
        videoAdsRequest = adsRequest
        val html = trackingProvider.htmlResources.firstOrNull()
            ?: trackingProvider.iFrameResources.firstOrNull()?.let { iFrameMarkup(it) }
        val image = trackingProvider.staticResources.firstOrNull { it.creativeType?.startsWith("image/") != false }?.content
        when {
            html != null -> resolveWebViewResource(trackingProvider, ResourcesProvider.Resource(html), adsRenderingOptions)
            !image.isNullOrBlank() -> resolveImageViewResource(trackingProvider, ResourcesProvider.Resource(image), adsRenderingOptions)
            else -> dispatchEvent(CompanionEvent.Error(trackingProvider, VideoAdErrorCode.COMPANION_AD_FETCHING_FAILED))
        }
    }

    abstract fun resolveWebViewResource(
        resolvedCompanion: ResolvedCompanion,
        resource: ResourcesProvider.Resource,
        adsRenderingOptions: VideoAdsRenderingOptions,
    )

    abstract fun resolveImageViewResource(
        resolvedCompanion: ResolvedCompanion,
        resource: ResourcesProvider.Resource,
        adsRenderingOptions: VideoAdsRenderingOptions,
    )

    /** The companion that fits [width] x [height] (px) with the largest area, else the first one. */
    fun selectResolvedCompanion(width: Int, height: Int): ResolvedCompanion? {
        val density = resources.displayMetrics.density
        return candidates
            .filter { it.width * density <= width && it.height * density <= height }
            .maxByOrNull { it.width * it.height }
            ?: candidates.firstOrNull()
    }

    fun setAdWebViewController(adWebViewController: AdWebViewController) {
        this.adWebViewController?.destroy()
        this.adWebViewController = adWebViewController
    }

    fun setChildView(view: View, resolvedCompanion: ResolvedCompanion) {
        childView?.let { removeView(it) }
        (view.parent as? ViewGroup)?.removeView(view)
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        childView = view
        if (endCard) setEndCardChildView(resolvedCompanion) else setConcurrentChildView(resolvedCompanion)
    }

    open fun setConcurrentChildView(resolvedCompanion: ResolvedCompanion) {
    }

    open fun setEndCardChildView(resolvedCompanion: ResolvedCompanion) {
    }

    open fun hasEndCard(): Boolean = childView != null && endCard

    /** Called by the ads manager when it is destroyed. */
    internal fun release() {
        adWebViewController?.destroy()
        adWebViewController = null
        (parent as? ViewGroup)?.removeView(this)
        companionAdSlot.isFilled = false
    }

    private fun iFrameMarkup(uri: String): String =
        "<html><body style=\"margin:0\"><iframe src=\"${TextUtils.htmlEncode(uri)}\" " +
            "style=\"border:0;width:100%;height:100%\"></iframe></body></html>"

    abstract class Factory {
        abstract fun getResolvedCompanionAdViewGroup(
            context: Context,
            companionAdSlot: CompanionAdSlot,
            preSelectedCompanion: ResolvedCompanion?,
            companionCreatives: List<ResolvedCompanion>,
        ): ResolvedCompanionAdViewGroup
    }
}
