package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.annotation.CallSuper
import com.naver.gfpsdk.AdMuteFeedback
import com.naver.gfpsdk.GfpAdChoicesData
import com.naver.gfpsdk.GfpAdMuteView
import com.naver.gfpsdk.GfpMediaType
import com.naver.gfpsdk.GfpTheme
import com.naver.gfpsdk.internal.AdResponse2
import com.naver.gfpsdk.internal.ClickTrackingUtils
import com.naver.gfpsdk.internal.VideoAdPlayer

/**
 * Base of the native renderers: binds the clickable asset views to the links of their assets, puts
 * the ad choices (mute) view in place, and hands the media view to the media renderer. A media
 * extension (rich media), when given, takes the place of the normal media renderer.
 */
internal abstract class BaseRenderer(
    resolvedAd: ResolvedAd2,
    val adChoicesData: GfpAdChoicesData?,
    val theme: GfpTheme,
    mediaRenderer: MediaRenderer?,
    mediaExtensionRenderer: MediaExtensionAd<out MediaExtension>?,
) : BaseAdAdapter<BaseRenderingOptions>(resolvedAd) {

    val mediaRenderer: MediaRenderer? = mediaExtensionRenderer ?: mediaRenderer

    val isRichMedia: Boolean = mediaExtensionRenderer != null

    private var boundMediaView: ViewGroup? = null
    private var adMuteView: AdMuteView? = null
    private var boundClickableViews: Collection<View> = emptyList()

    val mediaView: ViewGroup?
        get() = boundMediaView

    fun setMediaView(mediaView: ViewGroup?) {
        boundMediaView = mediaView
    }

    val mediaType: GfpMediaType
        get() = mediaRenderer?.getMediaType() ?: GfpMediaType.UNKNOWN

    val aspectRatio: Float
        get() = mediaRenderer?.getAspectRatio() ?: -1f

    val videoInfo: VideoAdPlayer?
        get() = mediaRenderer?.getRenderingInfo()

    val mediaMetadata: Map<String, String>
        get() = mediaRenderer?.getTrackingParams() ?: emptyMap()

    /** The view of the ad that holds its assets; null when the ad has none. */
    open fun getAssetsContainer(renderingOptions: BaseRenderingOptions): View? = null

    /** Whether the ad choices (mute) view is shown. */
    open fun isAdOptionEnabled(renderingOptions: BaseRenderingOptions): Boolean = true

    abstract fun attachAdMuteView(
        adMuteView: AdMuteView,
        renderingOptions: BaseRenderingOptions,
        adChoicesData: GfpAdChoicesData
    )

    abstract fun renderMedia(
        context: Context,
        renderingOptions: BaseRenderingOptions,
        adMuteView: AdMuteView?,
        callback: NativeAdRenderer.NativeAdCallback
    )

    final override fun bindRendering(
        context: Context,
        renderingOptions: BaseRenderingOptions,
        callback: NativeAdRenderer.NativeAdCallback
    ) {
        render(context, renderingOptions, callback)
    }

    open fun render(context: Context, clickableAd: ClickableAd, callback: NativeAdRenderer.NativeAdCallback) {
        bind(context, clickableAd as BaseRenderingOptions, callback)
    }

    /**
     * The rendering itself: clickable assets first, then the mute view, then the media.
     */
    @CallSuper
    open fun bind(context: Context, renderingOptions: BaseRenderingOptions, callback: NativeAdRenderer.NativeAdCallback) {
        super.bindRendering(context, renderingOptions, callback)
        val linkHandler = createLinkListener()
        renderingOptions.clickableViews.forEach { (key, view) ->
            // An asset without a link, or marked unclickable by its filter, gets no listener.
            resolvedAd.getLabelAsset(key)?.link?.let { link ->
                view.setOnClickListener { linkHandler.onClickLink(context, link) }
            }
        }
        boundClickableViews = renderingOptions.clickableViews.values

        val muteView = adChoicesData?.takeIf { isAdOptionEnabled(renderingOptions) }?.let { data ->
            (adMuteView ?: AdMuteView(context)).also { view ->
                view.callback = object : GfpAdMuteView.Callback {
                    override fun onAdMuted(feedback: AdMuteFeedback) {
                        handleAdMuted(feedback)
                    }

                    override fun onPrivacyClicked(privacyUrl: String) {
                        if (clickHandler.handleClick(context, privacyUrl)) {
                            onAdHidden()
                        }
                    }
                }
                attachAdMuteView(view, renderingOptions, data)
            }
        }
        adMuteView = muteView
        renderMedia(context, renderingOptions, muteView, callback)
    }

    /**
     * Sends the feedback's tracking URL and reports the ad as muted.
     */
    fun handleAdMuted(feedback: AdMuteFeedback) {
        ClickTrackingUtils.track(feedback.trackingUrl)
        onAdMuted()
    }

    /**
     * The personalized response of the ad reaches the media renderer.
     */
    fun onResponse(response: AdResponse2) {
        mediaRenderer?.onAdResponse(response)
    }

    override fun onAdResumed() {
        mediaRenderer?.onAdResumed()
    }

    @CallSuper
    override fun release() {
        super.release()
        boundClickableViews.forEach { it.setOnClickListener(null) }
        boundClickableViews = emptyList()
        adMuteView?.callback = null
        adMuteView = null
        mediaRenderer?.release()
        boundMediaView = null
    }
}
