/*
 * Base for native ad renderers that stores the click handler and callback handed over by
 * bindRendering, and turns click, mute, hide, error and destroy notifications into events sent to
 * that callback. Until bindRendering runs, and after release clears the callback, notifications
 * are dropped silently.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import androidx.annotation.CallSuper
import androidx.annotation.VisibleForTesting
import com.naver.ads.util.ClickHandler
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpSdk
import com.naver.gfpsdk.internal.NativeData

internal abstract class BaseAdAdapter<TRenderingOptions : ClickableAd>(val resolvedAd: ResolvedAd2) : NativeAdRenderer<TRenderingOptions> {

    /**
     * Null until bindRendering runs, and clickHandler then falls back to the SDK-wide handler.
     */
    private var boundClickHandler: ClickHandler? = null
    var callback: NativeAdRenderer.NativeAdCallback? = null
        private set

    @CallSuper
    override fun bindRendering(context: Context, renderingOptions: TRenderingOptions, callback: NativeAdRenderer.NativeAdCallback) {
        boundClickHandler = renderingOptions.clickHandler
        this.callback = callback
    }

    @CallSuper
    override fun release() {
        callback = null
    }

    final override val clickHandler: ClickHandler get() {
        return boundClickHandler ?: GfpSdk.getSdkProperties().clickHandler
    }

    @CallSuper
    override fun onAdClicked() {
        callback?.onAdEvent(createAdEvent(NdaEvent.EventType.AD_CLICKED))
    }

    @CallSuper
    override fun onAdMuted() {
        callback?.onAdEvent(createAdEvent(NdaEvent.EventType.AD_MUTED))
    }

    final override fun onAdHidden() {
        callback?.onAdEvent(createAdEvent(NdaEvent.EventType.PRIVACY_CLICKED))
    }

    @CallSuper
    override fun onAdError(error: GfpError) {
        callback?.onAdError(error)
    }

    @CallSuper
    override fun onAdDestroyed() {
        callback?.onAdEvent(createAdEvent(NdaEvent.EventType.LAZY_RENDER_MEDIA_FAILED))
    }

    /**
     * The default extra is an empty map, so events carry no data unless the caller passes some.
     */
    fun createAdEvent(type: NdaEvent.EventType, extra: Map<String, String> = mapOf()): NdaEvent {
        return SimpleAdEvent(type, extra)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    open fun createLinkListener(): NativeAdRenderer.LinkHandler {
        return object : NativeAdRenderer.LinkHandler {
            /**
             * Read once when the listener is built, so a listener made before bindRendering keeps
             * the SDK-wide handler even after binding.
             */
            override val clickHandler: ClickHandler = this@BaseAdAdapter.clickHandler

            override fun onLinkClicked(context: Context, udaLink: NativeData.Link, partnerData: Map<String, Any>) {
                // The link is opened before the click event is reported to the callback.
                openLink(udaLink)
                onAdClicked()
            }
        }
    }

    class SimpleAdEvent(override val type: NdaEvent.EventType, override val data: Map<String, String>) : NdaEvent
}
