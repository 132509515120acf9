/*
 * Displays a flat list of debugger rows by turning each sealed ListItem entry into one of eight
 * custom views. Assigning items replaces the whole list and tells the attached list to redraw.
 * getItemViewType and getView both look the row up by position, and each must map a ListItem
 * subclass to the same view kind, so that a recycled convertView matches the row being bound. Each
 * row kind has a private bind method that copies the data class fields into the matching view's
 * setter. DetailItem and the checklist classes are only payloads carried inside Section and
 * EventChecklist rows.
 */
package com.naver.gfpsdk.internal

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.annotation.ColorRes
import com.naver.gfpsdk.R

internal class DebugItemAdapter : BaseAdapter() {

    /**
     * BaseAdapter expects getItemViewType to return a value from 0 up to getViewTypeCount minus
     * one, so a new row kind needs its own id here and a larger VIEW_TYPE_COUNT.
     */
    companion object {
        const val VIEW_TYPE_LABEL = 0
        const val VIEW_TYPE_TEXT = 1
        const val VIEW_TYPE_KEY_VALUE = 2
        const val VIEW_TYPE_TEXT_FOLDABLE = 3
        const val VIEW_TYPE_EVENT_TIMELINE = 4
        const val VIEW_TYPE_LATENCY_BAR_CHART = 5
        const val VIEW_TYPE_SECTION = 6
        const val VIEW_TYPE_EVENT_CHECKLIST = 7
        const val VIEW_TYPE_COUNT = 8
    }

    /**
     * Sources a MediaSlider detail can hold; this adapter never reads them itself.
     */
    sealed class MediaSource {
        data class VastWrapper(val wrapperUrl: String) : MediaSource()
        data class Image(val imageUrl: String) : MediaSource()
        data class Video(val videoUrl: String) : MediaSource()
    }

    /**
     * Entries of a Section row, handed whole to DebuggerSectionView; the adapter does not look
     * inside them.
     */
    sealed class DetailItem {
        data class Text(val text: CharSequence?) : DetailItem()
        data class KeyValue(
            val key: CharSequence?,
            val value: CharSequence?,
            @ColorRes val valueColorRes: Int = R.color.gfp__ad__debugger_color_on_surface,
            val showCopyButton: Boolean = false,
        ) : DetailItem()
        data class TextFoldable(
            val key: CharSequence?,
            val value: CharSequence?,
            val showCopyButton: Boolean = true,
        ) : DetailItem()
        data class Navigable(
            val label: CharSequence?,
            val onClickAction: (() -> Unit)? = null,
        ) : DetailItem()
        data class MediaSlider(
            val label: String,
            val items: List<MediaSource>,
        ) : DetailItem()
        data class ImagePreview(
            val label: String,
            val imageUrl: String,
        ) : DetailItem()
        data class VideoPreview(
            val label: String,
            val videoUrl: String,
            val thumbnailUrl: String,
        ) : DetailItem()
    }

    /**
     * One top-level row per instance, and each subclass maps to exactly one view type id.
     */
    sealed class ListItem {
        data class Label(val text: String) : ListItem()
        data class Text(val text: CharSequence?) : ListItem()
        data class KeyValue(
            val key: CharSequence?,
            val value: CharSequence?,
            @ColorRes val valueColorRes: Int = R.color.gfp__ad__debugger_color_on_surface,
            @ColorRes val backgroundColorRes: Int = R.color.gfp__ad__debugger_color_bg_plain,
        ) : ListItem()
        data class TextFoldable(
            val text1: CharSequence?,
            val text2: CharSequence?,
            val more: CharSequence?,
            val showCopyButton: Boolean = true,
        ) : ListItem()
        data class EventTimeline(val events: List<EventTimelineView.TimelineEvent>) : ListItem()
        data class LatencyBarChart(val bars: List<LatencyBarChartView.LatencyBarData>) : ListItem()
        data class Section(
            val title: String,
            val items: List<DetailItem>,
            val showTitle: Boolean = true,
        ) : ListItem()
        data class EventChecklist(val categories: List<ChecklistCategory>) : ListItem()
    }

    /**
     * Checklist data passes unchanged through EventChecklist to EventChecklistView.setCategories.
     */
    data class ChecklistCategory(val name: String, val events: List<ChecklistEvent>)
    data class ChecklistEvent(val code: String, val description: String, val isFired: Boolean)

    var items: List<ListItem> = emptyList()
        set(value) {
            /**
             * The field is stored before notifyDataSetChanged, so the redraw that follows reads
             * the new list.
             */
            field = value
            notifyDataSetChanged()
        }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    /**
     * Ids are just positions, so the same row gets a different id when rows are inserted before
     * it.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Typed form of getItem; like getItem, it throws IndexOutOfBoundsException for a bad position,
     * while getItemViewType and getView use getOrNull instead.
     */
    fun getItemAt(position: Int): ListItem = items[position]

    override fun getViewTypeCount(): Int = VIEW_TYPE_COUNT

    override fun getItemViewType(position: Int): Int {
        // A position past the end yields null here and falls to the else branch, reporting
        // VIEW_TYPE_LABEL.
        return when (items.getOrNull(position)) {
            is ListItem.Label -> VIEW_TYPE_LABEL
            is ListItem.Text -> VIEW_TYPE_TEXT
            is ListItem.KeyValue -> VIEW_TYPE_KEY_VALUE
            is ListItem.TextFoldable -> VIEW_TYPE_TEXT_FOLDABLE
            is ListItem.EventTimeline -> VIEW_TYPE_EVENT_TIMELINE
            is ListItem.LatencyBarChart -> VIEW_TYPE_LATENCY_BAR_CHART
            is ListItem.Section -> VIEW_TYPE_SECTION
            is ListItem.EventChecklist -> VIEW_TYPE_EVENT_CHECKLIST
            else -> VIEW_TYPE_LABEL
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // With a sealed ListItem plus the null branch, this when is exhaustive without else, so
        // adding a subclass fails to compile until it gets a branch.
        return when (val item = items.getOrNull(position)) {
            is ListItem.Label -> {
                // The safe cast reuses convertView only when it is already this view class; for
                // example, a recycled KeyValueItemView offered to a Label row is dropped and a new
                // AdLogLabelView is built.
                val view = convertView as? AdLogLabelView ?: AdLogLabelView(parent.context)
                bindLabel(view, item)
                view
            }
            is ListItem.Text -> {
                val view = convertView as? AdLogTextItemView ?: AdLogTextItemView(parent.context)
                bindText(view, item)
                view
            }
            is ListItem.KeyValue -> {
                val view = convertView as? KeyValueItemView ?: KeyValueItemView(parent.context)
                bindKeyValue(view, item)
                view
            }
            is ListItem.TextFoldable -> {
                val view = convertView as? AdLogFoldableView ?: AdLogFoldableView(parent.context)
                bindTextFoldable(view, item)
                view
            }
            is ListItem.EventTimeline -> {
                val view = convertView as? EventTimelineView ?: EventTimelineView(parent.context)
                bindEventTimeline(view, item)
                view
            }
            is ListItem.LatencyBarChart -> {
                val view = convertView as? LatencyBarChartView ?: LatencyBarChartView(parent.context)
                bindLatencyBarChart(view, item)
                view
            }
            is ListItem.Section -> {
                val view = convertView as? DebuggerSectionView ?: DebuggerSectionView(parent.context)
                bindSection(view, item)
                view
            }
            is ListItem.EventChecklist -> {
                val view = convertView as? EventChecklistView ?: EventChecklistView(parent.context)
                bindEventChecklist(view, item)
                view
            }
            // An out-of-range position gets an empty placeholder View with nothing bound.
            null -> View(parent.context)
        }
    }

    private fun bindLabel(view: AdLogLabelView, item: ListItem.Label) {
        view.setLabel(item.text)
    }

    private fun bindText(view: AdLogTextItemView, item: ListItem.Text) {
        view.setText2(item.text)
    }

    /**
     * With KeyValue defaults, the value uses the on-surface color and the row uses the plain
     * background color.
     */
    private fun bindKeyValue(view: KeyValueItemView, item: ListItem.KeyValue) {
        view.setKeyValue(item.key, item.value, item.valueColorRes, item.backgroundColorRes)
    }

    /**
     * The showCopyButton flag defaults to true for foldable rows, so the copy control appears
     * unless the row opts out.
     */
    private fun bindTextFoldable(view: AdLogFoldableView, item: ListItem.TextFoldable) {
        view.bind(item.text1, item.text2, item.more, item.showCopyButton)
    }

    private fun bindEventTimeline(view: EventTimelineView, item: ListItem.EventTimeline) {
        view.setEvents(item.events)
    }

    private fun bindLatencyBarChart(view: LatencyBarChartView, item: ListItem.LatencyBarChart) {
        view.renderBars(item.bars)
    }

    /**
     * When showTitle is false, the title string is still passed and DebuggerSectionView decides
     * how to treat it.
     */
    private fun bindSection(view: DebuggerSectionView, item: ListItem.Section) {
        view.setSection(item.title, item.items, item.showTitle)
    }

    /**
     * Each bind runs on every getView call, including for recycled views, so every setter must
     * overwrite whatever the earlier row left behind.
     */
    private fun bindEventChecklist(view: EventChecklistView, item: ListItem.EventChecklist) {
        view.setCategories(item.categories)
    }
}
