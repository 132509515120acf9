/*
 * Exposes a resolved ad's assets through ValueStore lookups and passes a renderer's callbacks on
 * to whichever listeners are set. render binds the renderer with a callback that reads the
 * listener fields when each event fires, so listeners set after render still get later events.
 * destroy clears the listeners and then releases the renderer. Subclasses supply the renderer and
 * must call super when overriding render or destroy.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import androidx.annotation.CallSuper
import com.naver.gfpsdk.ExpandableAdEvent
import com.naver.gfpsdk.GfpError

internal abstract class AbstractAdRenderer<TRenderingOptions : ClickableAd>(
    val resolvedAd: ResolvedAd2
) : ValueStore {
    abstract val renderer: NativeAdRenderer<TRenderingOptions>
    private var adErrorListener: AdErrorListener? = null
    private var adEventListener: NdaEvent.Listener? = null
    private var expandableAdEventListener: ExpandableAdEvent.ExpandableAdEventListener? = null

    @CallSuper
    open fun render(context: Context, renderingOptions: TRenderingOptions) {
        // The callback holds no listener values of its own, and a listener that is null when an
        // event arrives simply drops that event.
        renderer.bindRendering(context, renderingOptions, object : NativeAdRenderer.NativeAdCallback {
            override fun onAdError(error: GfpError) {
                adErrorListener?.onAdError(error)
            }

            override fun onAdEvent(adEvent: NdaEvent) {
                adEventListener?.onAdEvent(adEvent)
            }

            override fun onExpandableAdEvent(event: ExpandableAdEvent) {
                expandableAdEventListener?.onExpandableAdEvent(event)
            }
        })
    }

    @CallSuper
    override fun destroy() {
        // Listeners are cleared before release, so any callback fired during or after release is
        // dropped.
        adErrorListener = null
        adEventListener = null
        expandableAdEventListener = null
        renderer.release()
    }

    fun getAdErrorListener(): AdErrorListener? = adErrorListener

    /**
     * This setter takes only a non-null listener, so destroy is the one way to clear it.
     */
    fun setAdErrorListener(adErrorListener: AdErrorListener) {
        this.adErrorListener = adErrorListener
    }

    fun setAdEventListener(adEventListener: NdaEvent.Listener?) {
        this.adEventListener = adEventListener
    }

    fun setExpandableAdEventListener(expandableAdEventListener: ExpandableAdEvent.ExpandableAdEventListener) {
        this.expandableAdEventListener = expandableAdEventListener
    }

    /**
     * Each lookup below is final and passes the key straight to the matching resolvedAd accessor,
     * so subclasses cannot change how assets are found.
     */
    final override fun getItem(key: String): LabelResource? = resolvedAd.getTextAsset(key)
    final override fun contains(key: String): Boolean = resolvedAd.hasAsset(key)
    final override fun getTemplate(key: String): ImageResource? = resolvedAd.getImageAsset(key)
    final override fun isLoaded(key: String): Boolean = resolvedAd.hasImageAsset(key)
    final override fun getImageSpec(key: String): VideoResource? = resolvedAd.getVideoAsset(key)
    final override fun isCached(key: String): Boolean = resolvedAd.hasVideoAsset(key)
    final override fun getAdConfig(key: String): MarkupResource? = resolvedAd.getMarkupAsset(key)
    final override fun getRenderOptions(key: String): TrackingResource? = resolvedAd.getSlotAsset(key)
}
