/*
 * Feeds a list view with one row per ad unit, where each row is a unit id paired with its cached
 * entries. Assigning items refreshes the list. getView reuses a recycled row when it is a
 * CacheItemView and then binds it. Each row shows details from the first entry and a count of
 * unexpired entries, and tapping it opens the detail screen for that unit id.
 */
package com.naver.gfpsdk.internal

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.naver.ads.ui.NasFrameLayout
import com.naver.gfpsdk.InternalGfpAdCacheManager
import com.naver.gfpsdk.R
import com.naver.gfpsdk.internal.debugger.ui.cachedads.GfpAdDebuggerCachedAdDetailActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class CachedAdsAdapter : BaseAdapter() {
    var items: List<Pair<String, List<InternalGfpAdCacheManager.DebugCacheEntry>>> = emptyList()
        set(value) {
            field = value
            // Without this call the list would keep showing the old rows after items is replaced.
            notifyDataSetChanged()
        }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Pair<String, List<InternalGfpAdCacheManager.DebugCacheEntry>> = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled view of any other type is discarded and a new row is built.
        return (convertView as? CacheItemView ?: CacheItemView(parent.context)).apply {
            val (unitId, entries) = items[position]
            bind(unitId, entries)
        }
    }

    @SuppressLint("ConstantLocale")
    private fun formatCachedTime(timestamp: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(timestamp))

    inner class CacheItemView(context: Context) : NasFrameLayout(context), ViewExtensions {

        val adViewTypeTextView: TextView by lazy { findViewById(R.id.gfp__ad__debugger_tv_ad_view_type) }
        val providerNameTextView: TextView by lazy { findViewById(R.id.gfp__ad__debugger_tv_provider_name) }
        val unitIdTextView: TextView by lazy { findViewById(R.id.gfp__ad__debugger_tv_unit_id) }
        val createdAtTextView: TextView by lazy { findViewById(R.id.gfp__ad__debugger_tv_event_created_at) }
        val stateTextView: TextView by lazy { findViewById(R.id.gfp__ad__debugger_tv_ad_state) }

        // Stays null until bind runs, so a tap before binding does nothing.
        var unitId: String? = null

        init {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // The inflated layout is attached to this view, so the lazy lookups above find their
            // views only after this step.
            LayoutInflater.from(context).inflate(R.layout.gfp__ad__debugger_ad_logs_item, this, true)
            setOnClickListener {
                openDetail()
            }
        }

        private fun openDetail() {
            val unitId = unitId ?: return
            GfpAdDebuggerCachedAdDetailActivity.start(context, unitId)
        }

        fun bind(unitId: String, entries: List<InternalGfpAdCacheManager.DebugCacheEntry>) {
            this.unitId = unitId

            // Example: 4 entries with 1 expired give a count of 3.
            val aliveCount = entries.count { !it.isExpired }
            // The first entry supplies the type, provider and time. With an empty list these
            // fields show empty text and the count is 0.
            val rep = entries.firstOrNull()

            adViewTypeTextView.text = rep?.connectionType.orEmpty()
            providerNameTextView.text = rep?.adProviderName.orEmpty()
            unitIdTextView.text = unitId
            createdAtTextView.text = rep?.cachedTimestamp?.let { this@CachedAdsAdapter.formatCachedTime(it) }.orEmpty()
            // aliveCount both picks the plural form and is the first format argument.
            // MAX_DISPLAY_COUNT is the second argument.
            stateTextView.text = context.resources.getQuantityString(
                R.plurals.gfp__ad__debugger_cached_ads_count,
                aliveCount,
                aliveCount,
                MAX_DISPLAY_COUNT
            )
            stateTextView.setTextColor(getColorFromRes(R.color.gfp__ad__debugger_color_cached))
        }
    }

    companion object {
        const val MAX_DISPLAY_COUNT = 5
    }
}
