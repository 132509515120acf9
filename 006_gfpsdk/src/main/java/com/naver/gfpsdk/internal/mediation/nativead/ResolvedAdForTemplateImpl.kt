/*
 * Wraps a resolved ad as one slot of a slot template, adding its slot position, count and binding
 * while every other ResolvedAd2 member is delegated to the wrapped ad.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.util.SizeF
import android.view.ViewGroup
import com.naver.ads.deferred.Deferred
import com.naver.gfpsdk.internal.AdResponse2
import com.naver.gfpsdk.internal.OmidVendor
import com.naver.gfpsdk.internal.SlotsType
import com.naver.gfpsdk.internal.mediation.nda.nativead.template.slot.SlotNativeTemplateView
import com.naver.gfpsdk.internal.mediation.nda.nativead.template.slot.SlotTemplate

internal data class ResolvedAdForTemplateImpl(
    val resolvedAd: ResolvedAd2,
    override val slotPosition: Int,
    override val slotCount: Int,
    override val slotNativeTemplate: SlotTemplate
) : SlotResolvedAd, ResolvedAd2 by resolvedAd {

    override var slotBinding: SlotNativeTemplateView.AspectRatioCase? = null

    override var slotSize: SizeF? = null

    /**
     * Builds the slot's view case from the template factory, passing this wrapper, and stores it
     * in slotBinding so later reads get the same case.
     */
    override fun bindSlot(viewGroup: ViewGroup): SlotNativeTemplateView.AspectRatioCase? {
        this.slotBinding = slotNativeTemplate.caseFactory(viewGroup, this)
        return slotBinding
    }

    override val slotsType: SlotsType?
        get() = resolvedAd.slotsType

    override val slotAds: List<SlotResolvedAd>
        get() = resolvedAd.slotAds

    override val nativeAdOptions: OmidVendor?
        get() = resolvedAd.nativeAdOptions

    /**
     * Always null for a slot wrapper, whatever the wrapped ad holds.
     */
    override val deferredResponse: Deferred<AdResponse2>?
        get() = null
}
