/*
 * Wraps an async view stub as a slot row; bind actions receive the inflated ad view through the
 * stub's inflated listener.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import androidx.recyclerview.widget.RecyclerView
import com.naver.gfpsdk.GfpNativeAdView
import com.naver.gfpsdk.internal.mediation.nda.nativead.template.slot.SlotNativeTemplateView
import com.naver.gfpsdk.mediation.nda.R

internal class SlotViewHolder(val viewStub: AsyncNativeAdViewStub) : RecyclerView.ViewHolder(viewStub) {

    /**
     * Looked up on each access; null until inflated content with that id exists.
     */
    val assetsContainer get() = itemView.findViewById<SlotNativeTemplateView<*>?>(R.id.assets_container)

    fun bindAction(action: (SlotViewHolder, GfpNativeAdView?) -> Unit) {
        viewStub.addInflatedListener {
            action(this, it)
        }
    }
}
