/*
 * Renders a native ad through a template view factory into the media view given at binding.
 * bindRendering builds the template view, replaces the media view's content with it, routes the
 * normal ad's events and errors to the callback, and then binds the resolved ad with the click
 * handler. release destroys that binder.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import com.naver.gfpsdk.GfpMediaType
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.internal.mediation.nativead.NativeAdRenderer.NativeAdCallback

internal class SimpleTemplateNativeAd(
    resolvedAd: ResolvedAd2,
    private val simpleTemplate: NativeAdViewFactory,
    private val adOptions: GfpNativeAdOptions,
    private val normalAd: NativeNormalAd
) : MediaRenderer(resolvedAd) {

    private var renderedView: NativeAdBinder? = null

    override fun getMediaType(): GfpMediaType {
        return GfpMediaType.RICH_MEDIA
    }

    override fun bindRendering(
        context: Context,
        renderingOptions: MediaRenderingOptions,
        callback: NativeAdCallback
    ) {
        super.bindRendering(context, renderingOptions, callback)
        // The media view serves both as input to the template factory and as the container that
        // receives the built view.
        val bindView = renderingOptions.mediaView
        val renderedView = simpleTemplate.createView(bindView, adOptions, normalAd)
        bindView.removeAllViews()
        bindView.addView(renderedView.nativeAdView)
        // Both listeners are registered on the same callback before bindAd runs.
        normalAd.setAdEventListener(callback)
        normalAd.setAdErrorListener(callback)
        renderedView.bindAd(resolvedAd, renderingOptions.clickHandler)
        // The binder is stored only after every step above succeeds; if one throws, release finds
        // nothing to destroy.
        this.renderedView = renderedView
    }

    /**
     * The binder is destroyed on release; a second call finds it null and does nothing.
     */
    override fun release() {
        super.release()
        renderedView?.destroy()
        renderedView = null
    }
}
