/*
 * Adapts a WebView markup renderer to the banner adapter lifecycle. preRequestAd builds the
 * renderer from adInfo, doRequestAd registers this adapter as its error and event listener and
 * starts rendering, and renderer events are then mapped onto the base class callbacks. The
 * renderer is the only shared state: getAdView and getAdSize read from it, and destroy releases it
 * and clears the reference.
 */
package com.naver.gfpsdk.mediation

import android.content.Context
import android.os.Bundle
import android.view.View
import com.naver.ads.NasLogger
import com.naver.ads.webview.mraid.MraidPlacementType
import com.naver.gfpsdk.AdParam
import com.naver.gfpsdk.GfpBannerAdSize
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.internal.PickedAd
import com.naver.gfpsdk.internal.EventTracker
import com.naver.gfpsdk.internal.OmidManager
import com.naver.gfpsdk.internal.mediation.nativead.AdErrorListener
import com.naver.gfpsdk.internal.mediation.nativead.NdaEvent
import com.naver.gfpsdk.internal.mediation.nativead.WebViewAdRenderer
import com.naver.gfpsdk.internal.mediation.nativead.MarkupAdRenderingOptions
import com.naver.gfpsdk.internal.AdFormat
import com.naver.gfpsdk.internal.AdNetwork

@Provider(
    renderType = [AdNetwork.NDA_BANNER, AdNetwork.NDA_BANNER_JS, AdNetwork.NDA_BANNER_JS_TAG],
    creativeType = [AdFormat.BANNER],
)
class NdaBannerAdapter(
    context: Context,
    adParam: AdParam,
    ad: PickedAd,
    eventReporter: EventTracker,
    extraParameter: Bundle,
) : GfpBannerAdAdapter(context, adParam, ad, eventReporter, extraParameter), NdaEvent.Listener, AdErrorListener {
    companion object {
        private val LOG_TAG: String = NdaBannerAdapter::class.java.simpleName
    }

    private var renderer: WebViewAdRenderer? = null

    override fun preRequestAd() {
        super.preRequestAd()
        // Must run before doRequestAd; if create returns null, the renderer?.apply block there is
        // skipped and nothing is rendered.
        renderer = WebViewAdRenderer.create(adInfo)
    }

    override fun doRequestAd() {
        val context = context
        // OMID is activated with the same context that render receives below.
        OmidManager.activate(context)

        renderer?.apply {
            setAdErrorListener(this@NdaBannerAdapter)
            setAdEventListener(this@NdaBannerAdapter)
            val renderingOptions = MarkupAdRenderingOptions(
                clickHandler = getClickHandler(),
                mraidPlacementType = MraidPlacementType.INLINE,
                useJsTag = AdNetwork.NDA_BANNER_JS_TAG.value.equals(ad.renderType, ignoreCase = true),
                layoutType = layoutType,
                bannerAdOptions = bannerAdOptions
            )
            render(context, renderingOptions)
        }
    }

    override fun destroy() {
        super.destroy()
        renderer?.destroy()
        // Once cleared, pause, resume, getAdView and getAdSize reach no renderer: the calls do
        // nothing or return null.
        renderer = null
    }

    override fun onImpress1px() {
        // The 1px signal goes through adRenderedImpression so that the pause below applies to it
        // as well.
        adRenderedImpression()
    }

    override fun adRenderedImpression(): Boolean {
        val reported = super.adRenderedImpression()
        // The renderer is paused only when the base class reports the impression, so a false
        // result leaves it running.
        if (reported) {
            renderer?.pause()
        }
        return reported
    }

    override fun adViewableImpression(): Boolean {
        val reported = super.adViewableImpression()
        if (reported) {
            // Resume is likewise tied to a reported viewable impression.
            renderer?.resume()
        }
        return reported
    }

    override fun getAdView(): View? {
        return renderer?.getAdWebViewContainer()
    }

    override fun getAdSize(): GfpBannerAdSize? {
        return renderer?.getAdSize()
    }

    override fun onAdError(error: GfpError) {
        NasLogger.w(
            LOG_TAG,
            "onAdError errorCode: %d, errorSubCode: %s, errorMessage: %s",
            error.errorType.errorCode, error.errorSubCode, error.errorMessage
        )
        adError(error)
    }

    override fun onAdEvent(adEvent: NdaEvent) {
        val data = adEvent.data
        when (adEvent.type) {
            NdaEvent.EventType.MARKUP_AD_LOADED -> adLoaded()
            NdaEvent.EventType.MARKUP_AD_RESIZED -> adSizeChanged()
            NdaEvent.EventType.AD_MUTED -> adMuted()
            NdaEvent.EventType.AD_CLICKED -> adClicked()
            // An unload from the markup tears down the whole adapter, renderer included.
            NdaEvent.EventType.MARKUP_AD_UNLOADED -> destroy()
            NdaEvent.EventType.MARKUP_AD_META_CHANGED -> adMetaChanged(data)
            else -> NasLogger.d(LOG_TAG, "other ad event ${adEvent.type.name}")
        }
    }
}
