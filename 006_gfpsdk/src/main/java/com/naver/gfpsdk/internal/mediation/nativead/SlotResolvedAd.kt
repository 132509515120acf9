/*
 * Extends a resolved ad with its place among slot ads: its position, the slot count, its template,
 * and a mutable aspect-ratio binding and size.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.util.SizeF
import android.view.ViewGroup
import com.naver.gfpsdk.internal.mediation.nda.nativead.template.slot.SlotNativeTemplateView
import com.naver.gfpsdk.internal.mediation.nda.nativead.template.slot.SlotTemplate

internal interface SlotResolvedAd : ResolvedAd2 {
    val slotPosition: Int
    val slotCount: Int
    val slotNativeTemplate: SlotTemplate
    var slotBinding: SlotNativeTemplateView.AspectRatioCase?

    var slotSize: SizeF?

    fun bindSlot(viewGroup: ViewGroup): SlotNativeTemplateView.AspectRatioCase?

    override fun equals(other: Any?): Boolean

    override fun hashCode(): Int

}
