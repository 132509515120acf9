/*
 * Renders rich-media ad content through an InteractionCollectionView and reports slot clicks as
 * AD_SLOT_CLICKED events. createLinkListener wraps the base link handler so each link click is
 * still handled normally. When the click arguments carry an Int under SLOT_INDEX_KEY,
 * onSlotClicked forwards that index to the callback. createMediaView releases any earlier slot
 * view, builds a new one and keeps it in slotRenderer, which bindRendering and release then use.
 * Construction fails unless the slots type is AUTO_TRANSITION.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import android.view.ViewGroup
import androidx.annotation.VisibleForTesting
import com.naver.ads.util.ClickHandler
import com.naver.ads.util.Validate
import com.naver.gfpsdk.GfpMediaType
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.internal.NativeData
import com.naver.gfpsdk.internal.SlotsType
import com.naver.gfpsdk.internal.mediation.nda.slots.InteractionCollectionView
import com.naver.gfpsdk.internal.mediation.nativead.NativeAdRenderer.LinkHandler
import com.naver.gfpsdk.internal.mediation.nativead.NativeAdRenderer.NativeAdCallback

internal class InteractionCollectionRenderer(
    resolvedAd: ResolvedAd2,
    private val nativeAdOptions: GfpNativeAdOptions,
    private val slotsType: SlotsType
) : MediaRenderer(resolvedAd) {

    init {
        Validate.checkState(
            slotsType == SlotsType.AUTO_TRANSITION,
            "InteractionCollectionRenderer only accepts AUTO_TRANSITION slots type."
        )
    }

    private class SlotLinkHandler(
        private val linkHandler: LinkHandler,
        private val renderer: InteractionCollectionRenderer,
    ) : LinkHandler {
        override val clickHandler: ClickHandler = linkHandler.clickHandler

        /**
         * The wrapped handler always runs first.
         */
        override fun onLinkClicked(context: Context, link: NativeData.Link, arg: Map<String, Any>) {
            linkHandler.onLinkClicked(context, link, arg)
            // The safe cast means a missing key or a non-Int value, such as the String "2", only
            // skips the slot event.
            val slotIndex = arg[SLOT_INDEX_KEY] as? Int

            if (slotIndex != null) {
                renderer.onSlotClicked(slotIndex)
            }
        }
    }

    // InteractionCollectionView to render media
    @VisibleForTesting
    var slotRenderer: InteractionCollectionView? = null

    override fun getMediaType() = GfpMediaType.RICH_MEDIA

    override fun createLinkListener(): LinkHandler {
        val linkHandler = super.createLinkListener()
        return SlotLinkHandler(linkHandler, this)
    }

    @VisibleForTesting
    fun onSlotClicked(slotIndex: Int) {
        // The index travels as a string under "slotIndex", so 3 becomes "3". Nothing is sent while
        // callback is null.
        callback?.onAdEvent(createAdEvent(NdaEvent.EventType.AD_SLOT_CLICKED, mapOf("slotIndex" to "$slotIndex")))
    }

    override fun bindRendering(
        context: Context,
        renderingOptions: MediaRenderingOptions,
        callback: NativeAdCallback
    ) {
        super.bindRendering(context, renderingOptions, callback)
        // The slot view is bound after the base binding and is skipped until createMediaView has
        // stored one.
        slotRenderer?.bind(context, renderingOptions, callback)
    }

    override fun createMediaView(context: Context): ViewGroup {
        // Releasing first means a recreated media view leaves only the newest slot view live.
        slotRenderer?.release()
        return InteractionCollectionView(
            context,
            resolvedAd,
            nativeAdOptions,
            slotsType,
            createLinkListener()
        ).also {
            slotRenderer = it
        }
    }

    override fun release() {
        super.release()
        // On release the slot view is released and dropped, so later bindRendering
        // calls skip it until a new media view is created.
        slotRenderer?.release()
        slotRenderer = null
    }

    companion object {
        const val SLOT_INDEX_KEY = "slot_index"
    }
}
