/*
 * Supplies rows to an Android list widget, one per group of ad-call events keyed by a primary ad
 * call id. getView reuses or creates an AdLogItemView, which fills its labels from
 * AdLogSummarizer's summary and its highlight from effectiveEventId. A row click either toggles
 * the id in selectedIds while selectionMode is on, or sets selectedEventId and opens the ad log
 * activity for that id. The setters of groups, selectedEventId and selectionMode call
 * notifyDataSetChanged so visible rows are rebound.
 */
package com.naver.gfpsdk.internal

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.TextView
import com.naver.ads.ui.NasFrameLayout
import com.naver.gfpsdk.R
import com.naver.gfpsdk.internal.debugger.ui.adlogs.GfpAdDebuggerAdLogActivity

class DebuggerAdLogAdapter(
    private val initialEventId: String? = null,
) : BaseAdapter() {

    /**
     * Every assignment refreshes the list, even an equal one. selectedIds is left as it is, so it
     * can still hold ids that are no longer in groups.
     */
    var groups: List<AdCallGroup> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * The equality check skips the redraw when the same id is set again, for example when the row
     * that is already highlighted is clicked.
     */
    var selectedEventId: String? = null
        set(value) {
            if (field != value) {
                field = value
                notifyDataSetChanged()
            }
        }

    var selectionMode: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                notifyDataSetChanged()
            }
        }

    /**
     * Changed in place by reloadSelectedIds and toggleSelection. Rows read it only while
     * selectionMode is on.
     */
    val selectedIds = mutableSetOf<String>()

    /**
     * Selects every current group. With an empty groups list the set is left empty.
     */
    fun reloadSelectedIds() {
        selectedIds.clear()
        groups.forEach { selectedIds.add(it.primaryAdCallId) }
        notifyDataSetChanged()
    }

    /**
     * Returns -1 when effectiveEventId is null or matches no group, since indexOfFirst returns -1
     * when nothing matches.
     */
    fun findSelectedPosition(): Int {
        val idx = groups.indexOfFirst { it.primaryAdCallId == effectiveEventId }
        return idx
    }

    // The explicitly selected id wins over the one the adapter was created with.
    val effectiveEventId: String?
        get() = selectedEventId ?: initialEventId

    override fun getCount(): Int = groups.size

    override fun getItem(position: Int): AdCallGroup = groups[position]

    /**
     * The id is the position, so ids do not stay the same for a group when groups changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled view is reused only when it is an AdLogItemView. Null or any other view gets
        // a newly inflated row.
        val holder = convertView as? AdLogItemView ?: AdLogItemView(parent.context)
        bindView(holder, position)
        return holder
    }

    fun bindView(holder: AdLogItemView, position: Int) {
        val group = groups[position]
        holder.bindGroup(group)
        // The highlight follows the effective id, so changing selectedEventId moves it.
        holder.setHighlighted(group.primaryAdCallId == effectiveEventId)
    }

    data class AdCallGroup(
        val primaryAdCallId: String,
        val events: List<AdCallEvent>,
    )

    inner class AdLogItemView(context: Context) : NasFrameLayout(context), ViewExtensions {
        /**
         * Each lookup runs on first access, which happens after init has inflated the layout into
         * this view.
         */
        val adViewTypeTextView: TextView by lazy { findViewById(R.id.gfp__ad__debugger_tv_ad_view_type) }
        val providerNameTextView: TextView by lazy { findViewById(R.id.gfp__ad__debugger_tv_provider_name) }
        val unitIdTextView: TextView by lazy { findViewById(R.id.gfp__ad__debugger_tv_unit_id) }
        val createdAtTextView: TextView by lazy { findViewById(R.id.gfp__ad__debugger_tv_event_created_at) }
        val stateTextView: TextView by lazy { findViewById(R.id.gfp__ad__debugger_tv_ad_state) }
        val cacheBadgeTextView: TextView by lazy { findViewById(R.id.gfp__ad__debugger_tv_cache_badge) }
        val checkBox: CheckBox by lazy { findViewById(R.id.gfp__ad__debugger_cb_select) }

        /**
         * Id of the group last bound, read by the click handlers. It is null until bindGroup first
         * runs.
         */
        var adCallId: String? = null

        init {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            LayoutInflater.from(context)
                .inflate(R.layout.gfp__ad__debugger_ad_logs_item, this, true)

            setOnClickListener { onItemClicked() }
        }

        fun bindGroup(group: AdCallGroup) {
            val summary = AdLogSummarizer.summarize(group.events)

            adViewTypeTextView.text = summary.renderedMediationType ?: ""
            providerNameTextView.text = summary.adProviderName ?: ""
            unitIdTextView.text = summary.unitId ?: ""
            createdAtTextView.text = summary.createdAtFormatted

            val (stateTextResId, stateColorResId) = AdLogSummarizer.getStateResources(summary.state)
            stateTextView.text = getStringFromRes(stateTextResId)
            stateTextView.setTextColor(getColorFromRes(stateColorResId))

            cacheBadgeTextView.visibility = if (summary.isPrefetch) View.VISIBLE else View.GONE

            // Set on every bind, so a click on a recycled row acts on the group it shows now.
            adCallId = group.primaryAdCallId
            
            // The checked state is refreshed only in selection mode. Outside that mode the box is
            // hidden, so an old checked state is never shown.
            checkBox.visibility = if (selectionMode) View.VISIBLE else View.GONE
            if (selectionMode) {
                checkBox.isChecked = selectedIds.contains(group.primaryAdCallId)
            }
        }

        fun setHighlighted(highlighted: Boolean) {
            val bgColor = if (highlighted) {
                R.color.gfp__ad__debugger_color_bg_selected
            } else {
                R.color.gfp__ad__debugger_color_bg_plain
            }
            setBackgroundColor(getColorFromRes(bgColor))
        }

        fun onItemClicked() {
            if (selectionMode) {
                toggleSelection()
                return
            }
            // When the id differs, the setter calls notifyDataSetChanged, which moves the
            // highlight before the activity starts.
            selectedEventId = adCallId
            adCallId?.let { adCallId ->
                GfpAdDebuggerAdLogActivity.start(
                    context = this@AdLogItemView.context,
                    eventId = adCallId,
                )
            }
        }

        /**
         * Returns early when no group has been bound yet. Only this row's checkbox is updated,
         * with no list-wide refresh.
         */
        fun toggleSelection() {
            val id = adCallId ?: return
            if (selectedIds.contains(id)) {
                selectedIds.remove(id)
            } else {
                selectedIds.add(id)
            }
            checkBox.isChecked = selectedIds.contains(id)
        }
    }
}
