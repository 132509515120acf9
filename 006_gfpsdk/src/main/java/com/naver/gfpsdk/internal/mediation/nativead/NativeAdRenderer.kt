package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import com.naver.ads.util.ClickHandler
import com.naver.ads.util.CollectionUtils
import com.naver.gfpsdk.ExpandableAdEvent
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.internal.NativeData.Link
import com.naver.gfpsdk.internal.ClickTrackingUtils

interface NativeAdRenderer<in TRenderingOptions : ClickableAd> {

    /**
     * Rendering native ad
     *
     */
    fun bindRendering(context: Context, renderingOptions: TRenderingOptions, callback: NativeAdCallback)

    /**
     * A handler for clickable views in native ad
     *
     */
    val clickHandler: ClickHandler

    /**
     * Releases what bindRendering set up; called when the ad is untracked or destroyed
     *
     */
    fun release()

    /**
     * Called when native ad is clicked
     *
     */
    fun onAdClicked()

    /**
     * Called when native ad is muted
     *
     */
    fun onAdMuted()

    /**
     * Called when native ad is hidden
     *
     */
    fun onAdHidden()

    /**
     * Called when rendering error occurs
     *
     */
    fun onAdError(error: GfpError)

    /**
     * Called when clear native ad instance
     *
     */
    fun onAdDestroyed()

    /**
     * No-op by default, so implementers need not override it.
     */
    fun onAdResumed() = Unit

    /**
     * One callback receives errors, NDA events and expandable-ad events.
     */
    interface NativeAdCallback :
        AdErrorListener,
        NdaEvent.Listener,
        ExpandableAdEvent.ExpandableAdEventListener

    interface LinkHandler {
        val clickHandler: ClickHandler

        fun onLinkClicked(context: Context, link: Link, arg: Map<String, Any>)

        /**
         * By default this only fires click tracking and opens no URL.
         */
        fun openLink(link: Link) {
            ClickTrackingUtils.trackClick(link.trackers)
        }

        fun onClickLink(context: Context, link: Link, arg: Map<String, Any> = emptyMap()) {
            // A "#" url is a placeholder.
            if (link.curl == EMPTY_LINK_VALUE) {
                // Only the tracking is fired for a placeholder link
                openLink(link)
                return
            }

            // Blank entries are dropped, so a blank url with fallback "b" tries only "b". If both
            // are blank nothing happens. onLinkClicked runs only when the handler reports the
            // click as handled.
            CollectionUtils.toNotBlankStringList(link.curl, link.furl)
                .takeIf { it.isNotEmpty() }
                ?.let { urls ->
                    if (clickHandler.handleClick(context, *urls.toTypedArray())) {
                        onLinkClicked(context, link, arg)
                    }
                }
        }

        companion object {
            const val EMPTY_LINK_VALUE = "#"
        }
    }
}
