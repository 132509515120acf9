/*
 * Feeds a RecyclerView with resolved slot ads, one native ad view per item. Each item's template
 * view type picks the layout to create. Binding sizes the item view, then builds and renders a
 * template ad once the holder's stub has inflated. Ad events and errors, including bind failures,
 * go to the shared callback.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.naver.ads.util.ClickHandler
import com.naver.ads.util.Validate
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.internal.mediation.nativead.NativeAdRenderer.NativeAdCallback
import com.naver.gfpsdk.internal.mediation.nda.nativead.template.slot.SlotTemplate

internal class SlotAdapter(
    private val clickHandler: ClickHandler,
    private val nativeAdOptions: GfpNativeAdOptions,
    val slotGrid: SlotLayoutAdapter,
    private val callback: NativeAdCallback
) : ListAdapter<SlotResolvedAd, SlotViewHolder>(ItemDiffCallback) {

    /**
     * Both checks use equals, so any change in an item makes DiffUtil treat it as a removal plus
     * an insertion, not an in-place update.
     */
    internal object ItemDiffCallback : DiffUtil.ItemCallback<SlotResolvedAd>() {
        override fun areItemsTheSame(oldItem: SlotResolvedAd, newItem: SlotResolvedAd): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: SlotResolvedAd, newItem: SlotResolvedAd): Boolean {
            return oldItem == newItem
        }
    }

    /**
     * Maps the view type back to its slot template; an unknown type fails the null check instead
     * of yielding a holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SlotViewHolder {
        return Validate.checkNotNull(SlotTemplate.findByViewType(viewType)).createView(parent)
    }

    override fun onBindViewHolder(holder: SlotViewHolder, position: Int) {
        onBindViewHolder(holder, position, emptyList())
    }

    override fun onBindViewHolder(holder: SlotViewHolder, position: Int, payloads: List<Any>) {
        // A size-change payload only resizes the item view and skips the rebind. An empty payload
        // list, as sent by the two-argument overload, does a full bind.
        if (payloads.isNotEmpty() && payloads.contains(PAYLOAD_SIZE_CHANGED)) {
            applyItemSize(holder, position)
        } else {
            applyItemSize(holder, position)
            bindSlot(holder, position)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return getItem(position).slotNativeTemplate.viewType
    }

    /**
     * Returns the first index whose item equals the one at this position, so equal items share an
     * id: for [A, B, A], position 2 gives 0.
     */
    override fun getItemId(position: Int): Long {
        val item = getItem(position)
        return currentList
            .mapIndexed { i, t -> if (t == item) i.toLong() else -1L }
            .firstOrNull { it >= 0 } ?: NO_POSITION
    }

    override fun onViewRecycled(holder: SlotViewHolder) {
        super.onViewRecycled(holder)
        // The container is null when nothing with that id has been inflated yet, and then no reset
        // happens.
        holder.assetsContainer?.reset()
    }

    private fun applyItemSize(holder: SlotViewHolder, position: Int) {
        // Per-position sizes from the slot grid take precedence over the item's own slot size; if
        // neither exists, the layout params stay unchanged.
        val size = slotGrid.itemSizes?.getOrNull(position) ?: getItem(position).slotSize
        if (size != null) {
            holder.itemView.layoutParams = holder.itemView.layoutParams.apply {
                width = size.width.toInt()
                height = size.height.toInt()
            }
        }
    }

    private fun bindSlot(holder: SlotViewHolder, position: Int) {
        val itemHeight = slotGrid.calculateItemHeight(position)

        holder.bindAction { viewHolder, view ->
            try {
                // The item is looked up by the captured position when the inflated callback runs.
                val resolvedAd = getItem(position)
                val nativeAdView = Validate.checkNotNull(view)
                val assetsContainer = Validate.checkNotNull(viewHolder.assetsContainer)
                val nativeAd = NativeNormalAd.createTemplateAd(resolvedAd, nativeAdOptions).apply {
                    setAdEventListener(callback)
                    setAdErrorListener(callback)
                }
                // The slot content is bound first, and only then are the clickable views for
                // render collected from the ad view.
                assetsContainer.bind(nativeAdView, resolvedAd, nativeAdOptions, itemHeight)
                nativeAd.render(
                    nativeAdView.context,
                    NativeNormalAdRenderingOptions(
                        clickHandler = clickHandler,
                        clickableViews = nativeAdView.getClickableViews(),
                        adView = nativeAdView,
                        nativeAdOptions = nativeAdOptions
                    )
                )
            } catch (e: Throwable) {
                // Any failure, including the null checks above, is reported as a single rendering
                // error; the caught exception itself is not passed on.
                callback.onAdError(
                    GfpError(
                        GfpErrorType.NATIVE_RENDERING_ERROR,
                        "GFP_FAILED_TO_BIND_SLOT_VIEW",
                        "Failed to bind SlotViewHolder"
                    )
                )
            }
        }
    }

    companion object {
        const val NO_POSITION = -1L

        const val PAYLOAD_SIZE_CHANGED = "size_changed"
    }
}
