/*
 * Renders slot ads as rich media by creating a slots view through a factory and placing it in the
 * media view given in the rendering options. render routes into bindRendering, which runs the base
 * binding, removes and releases any slots view from an earlier bind, then creates, binds and adds
 * a new one. release frees the base renderer and the current slots view.
 */
package com.naver.gfpsdk.internal.mediation.nda.slots

import android.content.Context
import com.naver.gfpsdk.GfpMediaType
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.internal.SlotsType
import com.naver.gfpsdk.internal.mediation.nativead.ClickableAd
import com.naver.gfpsdk.internal.mediation.nativead.MediaRenderer
import com.naver.gfpsdk.internal.mediation.nativead.MediaRenderingOptions
import com.naver.gfpsdk.internal.mediation.nativead.NativeAdRenderer
import com.naver.gfpsdk.internal.mediation.nativead.ResolvedAd2

internal class SlotsRenderer(
    resolvedAd: ResolvedAd2,
    private val nativeAdOptions: GfpNativeAdOptions,
    private val slotsType: SlotsType,
    private val slotsViewFactory: BaseSlotsView.SlotsViewFactory = DefaultSlotsView.DefaultSlotsViewFactory(),
) : MediaRenderer(resolvedAd) {

    /**
     * Slot ads are always reported as rich media.
     */
    override fun getMediaType(): GfpMediaType = GfpMediaType.RICH_MEDIA

    /**
     * The slots view from the latest bind, kept so the next bind or release can tear it down.
     */
    private var slotsView: BaseSlotsView? = null

    fun render(
        context: Context,
        clickableAd: ClickableAd,
        callback: NativeAdRenderer.NativeAdCallback,
    ) {
        // A ClickableAd that is not MediaRenderingOptions makes this cast throw
        // ClassCastException.
        bindRendering(context, clickableAd as MediaRenderingOptions, callback)
    }

    override fun bindRendering(
        context: Context,
        renderingOptions: MediaRenderingOptions,
        callback: NativeAdRenderer.NativeAdCallback,
    ) {
        super.bindRendering(context, renderingOptions, callback)
        val mediaView = renderingOptions.mediaView

        // Drops and releases the slots view from an earlier bind so repeated binds do not stack
        // views in the media view.
        slotsView?.also {
            mediaView.removeView(it)
            it.release()
        }
        val resolvedTheme = renderingOptions.resolvedTheme

        // The theme picks the slots view's look; the view is then bound with this renderer's slot
        // type and options and the click handler from the rendering options.
        val slotsView = slotsViewFactory.create(context, resolvedTheme)
        this.slotsView = slotsView
        slotsView.bind(
            slotsType = slotsType,
            resolvedAd = resolvedAd,
            clickHandler = renderingOptions.clickHandler,
            nativeAdOptions = nativeAdOptions,
            callback = callback,
        )
        mediaView.addView(slotsView)
    }

    override fun release() {
        super.release()
        // Releases the slots view with the renderer.
        slotsView?.release()
    }
}
