/*
 * Renders debugger tabs as lists of rows built from the ad call events stored for one ad call ID.
 * onViewCreated attaches the shared adapter, collects the events for eventId plus those of its
 * linked prefetch call, and hands them to the abstract buildRows, which each nested subclass
 * implements with its own builder. AdViewDebuggerFragment also adds a footer to the list. The
 * footer holds the ad style info card, the native binding validator and a screenshot with a
 * toggleable overlay of the captured view bounds, all read from a CAPTURED_LAYOUT event's JSON.
 */
package com.naver.gfpsdk.internal

import android.os.Bundle
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import android.graphics.BitmapFactory

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment

import com.naver.gfpsdk.GfpSdk
import com.naver.gfpsdk.InternalGfpAdCacheManager
import com.naver.gfpsdk.R
import com.naver.gfpsdk.internal.debugger.ui.cachedads.GfpAdDebuggerCachedAdDetailActivity
import com.naver.gfpsdk.internal.debugger.ui.widget.AdViewOverlayView

import java.io.File

import org.json.JSONObject

/**
 * Shared fragment for showing a list of [AdCallEvent]s in the debugger UI.
 *
 * Obtains events via [AdDebuggerEventStore] using the [eventId] ad call identifier,
 * then delegates to [buildRows] for subclass-specific rendering.
 */
internal abstract class BaseEventListFragment(val eventId: String? = null) : Fragment() {

    companion object {
        /**
         * Spaces added per nesting level in toSpannable, so level 2 indents keys by 8 spaces.
         */
        internal const val INDENT_WIDTH = 4
    }

    /**
     * Throws if read before onCreateView has returned a view. It is looked up in the current view
     * on each read, so a recreated view gets its own list.
     */
    val listView: ListView get() = requireView().findViewById(R.id.gfp__ad__debugger_list)

    /**
     * One adapter per fragment instance; it is attached to the list in onViewCreated and its items
     * are replaced whenever rows are rebuilt.
     */
    val adapter = DebugItemAdapter()

    /**
     * Holds the events gathered in onViewCreated so that later callers, such as onResume and
     * bindAdStyleInfo, can reuse them without querying the store again. It stays empty when
     * eventId is null.
     */
    var events: List<AdCallEvent> = emptyList()

    /**
     * Called once from onViewCreated, after events is set, with the events as gathered there.
     */
    abstract fun buildRows(events: List<AdCallEvent>): List<DebugItemAdapter.ListItem>

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(
        R.layout.gfp__ad__debugger_list_fragment, container, false
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        listView.adapter = adapter

        events = eventId?.let { eid ->
            val current = AdDebuggerEventStore.getAdCallEventsFor(eid)
            val all = AdDebuggerEventStore.getAdCallEventsOrSnapshot()
            // Maps a triggering ad call ID to the ID of the prefetch call it consumed, computed
            // over every stored event or the snapshot.
            val consumptionMap = AdPrefetchMatcher.buildConsumptionResult(all).triggerToPrefetchMap
            val prefetchEventId = consumptionMap[eid]
            if (prefetchEventId != null) {
                // The current call's events come first and the prefetch call's events follow, so
                // order-sensitive lookups such as firstOrNull in the subclasses see the current
                // call's events before the prefetch's.
                current + AdDebuggerEventStore.getAdCallEventsFor(prefetchEventId)
            } else {
                current
            }
        } ?: emptyList()

        adapter.items = buildRows(events)
    }

    // ─── Shared helpers ───────────────────────────────────────────────────

    fun <K, V> Map<K, V>.toSpannable(indentLevel: Int = 0): Spannable {
        val ssb = SpannableStringBuilder()
        val indent = " ".repeat(indentLevel * INDENT_WIDTH)
        forEach { (key, value) ->
            val start = ssb.length
            ssb.append("$indent$key: ")
            // INCLUSIVE_EXCLUSIVE makes the bold span cover only the key text appended so far, not
            // the value appended right after it.
            ssb.setSpan(StyleSpan(Typeface.BOLD), start, ssb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            if (value is Map<*, *>) {
                if (value.isNotEmpty()) {
                    ssb.appendLine()
                    @Suppress("UNCHECKED_CAST")
                    ssb.append((value as Map<K, V>).toSpannable(indentLevel + 1))
                }
            } else {
                ssb.append("$value")
            }
            ssb.appendLine()
        }
        // trimEnd on the builder yields a CharSequence that keeps its spans, and valueOf wraps it
        // as a Spannable without losing the bold styling.
        return SpannableString.valueOf(ssb.trimEnd())
    }

    fun highlightJson(raw: String?): CharSequence? {
        // With no attached context, the context-free formatter is used, and the raw string itself
        // is returned if that gives null.
        val context = context ?: return LabelFormatter.Formatter.formatRaw(raw) ?: raw
        return LabelFormatter.Formatter.formatRaw(context, raw)
    }

    fun formatTime(timeMillis: Long): String = LabelFormatter.Formatter.format(timeMillis)

    class TextEventListFragment(eventId: String? = null) : BaseEventListFragment(eventId) {
        // Passes the fragment's own getString and formatting helpers so the builder can resolve
        // strings and format values without a context of its own.
        override fun buildRows(events: List<AdCallEvent>): List<DebugItemAdapter.ListItem> =
            AdLogTabBuilder(events, this::getString, this::highlightJson, this::formatTime).buildTabs()
    }

    /**
     * Tab fragment whose rows are produced by [AdLogBuilder].
     */
    class ProtocolEventListFragment(eventId: String? = null) : BaseEventListFragment(eventId) {
        override fun buildRows(events: List<AdCallEvent>): List<DebugItemAdapter.ListItem> =
            AdLogBuilder(events, this::getString).buildLogItems()
    }

    /**
     * Fragment for the SDK Properties tab.
     */
    class SdkPropertiesEventListFragment(eventId: String? = null) : BaseEventListFragment(eventId) {
        override fun buildRows(events: List<AdCallEvent>): List<DebugItemAdapter.ListItem> =
            AdDebugReportBuilder(
                events,
                GfpSdk.getSdkProperties(),
                GfpSdk.getUserProperties(),
                this::getString
            ).buildSections()
    }

    /**
     * Per-ad-call ad view debugger fragment.
     *
     * Displays the event log for the given ad call, a Screenshot with overlay, and
     * per-validator badges — all in a single scrollable list.
     *
     * Footer layout (section order):
     * 1. Info card — adStyle Id / Type / Visual from the valid response payload
     * 2. Validator section — native binding status list
     * 3. Screenshot with overlay toggle
     */
    class AdViewDebuggerFragment(eventId: String? = null) : BaseEventListFragment(eventId) {

        /**
         * The footer is inflated and added to the list before super attaches the adapter. super
         * must run before bindSnapshotInfo, because bindAdStyleInfo reads events, which super
         * fills in.
         */
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            // Only the first captured-layout event for this call is used; with no eventId or no
            // such event, the footer shows the unavailable state.
            val viewLayoutEvent = eventId
                ?.let { AdDebuggerEventStore.getViewLayoutEventsFor(it) }
                ?.firstOrNull { it.type == ViewLayoutEventType.CAPTURED_LAYOUT }

            val footer = LayoutInflater.from(context).inflate(
                R.layout.gfp__ad__debugger_ad_view_snapshot_section, view.findViewById<ListView>(R.id.gfp__ad__debugger_list), false
            )
            view.findViewById<ListView>(R.id.gfp__ad__debugger_list).addFooterView(footer, null, false)

            super.onViewCreated(view, savedInstanceState)

            if (viewLayoutEvent != null) {
                bindSnapshotInfo(footer, viewLayoutEvent.json)
            } else {
                showSnapshotUnavailable(footer)
            }
        }

        override fun onResume() {
            super.onResume()
            // Rebuilds rows on every resume so the cache-cleared state and cache info are read
            // again, for example after coming back from the cached-ad detail screen. This also
            // runs right after the first onViewCreated.
            if (events.isNotEmpty()) adapter.items = buildRows(events)
        }

        override fun buildRows(events: List<AdCallEvent>): List<DebugItemAdapter.ListItem> {
            val summary = AdLogSummarizer.summarize(events)
            val prefetchEvt = events.firstOrNull { it.type == EventType.CACHE_PREFETCH_SUCCESS }
            // The prefetch event's unit ID takes precedence over the summarized one, because a
            // cached ad's cache entry is stored under the prefetching call's unit.
            val unitId = prefetchEvt?.unitId ?: summary.unitId
            // Treated as cleared if a snapshot exists, or if the ad was shown from cache and the
            // cache now has no entry for its unit. Thanks to short-circuiting, the context is
            // needed only in that last check. Without a context there, the method returns early
            // with rows built without the detail callback or cache-cleared flag.
            val isCacheCleared = AdDebuggerEventStore.hasSnapshot()
                    || (summary.state == AdLogSummarizer.AdDisplayState.CACHED && unitId != null &&
                    InternalGfpAdCacheManager.getDebugCacheInfo(
                        // Without a context the cache can't be inspected; build the log with default options
                        context ?: return AdDebuggerLogBuilder(
                            events, this::getString, this::highlightJson, this::formatTime,
                            precomputedSummary = summary,
                            responseInfo = eventId?.let { AdDebuggerEventStore.getResponseInfo(it) }
                        ).buildSections(),
                        unitId
                    ).isEmpty())
            val responseInfo = eventId?.let { AdDebuggerEventStore.getResponseInfo(it) }
            // The string argument from the row is ignored. The callback does nothing without a
            // unit ID or an attached context.
            val onViewCachedDetail = { _: String ->
                if (unitId != null) {
                    context?.let { ctx ->
                        val cacheFileName = prefetchEvt?.let {
                            try {
                                // A missing, empty or unparsable cacheFileName becomes null, and
                                // the activity is then started with just the unit ID.
                                JSONObject(it.json).optString("cacheFileName").takeIf { s -> s.isNotEmpty() }
                            } catch (_: Exception) {
                                null
                            }
                        }
                        GfpAdDebuggerCachedAdDetailActivity.start(ctx, unitId, cacheFileName)
                    }
                }
            }
            return AdDebuggerLogBuilder(events, this::getString, this::highlightJson, this::formatTime, onViewCachedDetail, isCacheCleared, summary, responseInfo).buildSections()
        }

        /**
         * Hides every footer section and shows only the snapshot label and the unavailable
         * message.
         */
        fun showSnapshotUnavailable(footer: View) {
            footer.findViewById<View>(R.id.gfp__ad__debugger_ad_view_info_card_container).visibility = View.GONE
            footer.findViewById<View>(R.id.gfp__ad__debugger_ad_view_label_validator).visibility = View.GONE
            footer.findViewById<View>(R.id.gfp__ad__debugger_ad_view_validator_container).visibility = View.GONE
            footer.findViewById<View>(R.id.gfp__ad__debugger_ad_view_info).visibility = View.GONE
            footer.findViewById<View>(R.id.gfp__ad__debugger_ad_view_screenshot_container).visibility = View.GONE
            footer.findViewById<View>(R.id.gfp__ad__debugger_ad_view_toggle_container).visibility = View.GONE
            footer.findViewById<View>(R.id.gfp__ad__debugger_ad_view_label_snapshot).visibility = View.VISIBLE
            footer.findViewById<View>(R.id.gfp__ad__debugger_ad_view_snapshot_unavailable).visibility = View.VISIBLE
        }

        fun bindSnapshotInfo(footer: View, json: String?) {
            // A null or malformed JSON string throws here and is caught, and the whole footer is
            // hidden instead of showing partial sections.
            val jsonObj = try { JSONObject(json!!) } catch (_: Exception) { footer.visibility = View.GONE; return }

            // The info card comes from the response events, not from the layout JSON, so it is
            // bound without jsonObj.
            bindAdStyleInfo(footer)
            bindNativeBindings(footer, jsonObj)
            bindScreenshot(footer, jsonObj)
        }

        // ─── Info card — adStyle Id / Type / Visual from the response payload ──

        fun bindAdStyleInfo(footer: View) {
            val container = footer.findViewById<ViewGroup>(R.id.gfp__ad__debugger_ad_view_info_card_container)

            // Uses the fragment's events field, so it needs super.onViewCreated to have run first.
            val info = findAdStyleInfo(events)

            if (info == null) {
                container.visibility = View.GONE
                return
            }

            val fields = buildList {
                info.id?.let { add(DebugItemAdapter.DetailItem.KeyValue("Id", it)) }
                info.type?.let { add(DebugItemAdapter.DetailItem.KeyValue("Type", it)) }
                if (info.visualId != null || info.visualKey != null) {
                    // A null value makes "Visual" a header row, and the id and key follow as
                    // indented sub-rows. Example: visualId "v1" with no key gives the rows Visual
                    // and "└ Id: v1".
                    add(DebugItemAdapter.DetailItem.KeyValue("Visual", null))
                    info.visualId?.let { add(DebugItemAdapter.DetailItem.KeyValue("\u2514 Id", it)) }
                    info.visualKey?.let { add(DebugItemAdapter.DetailItem.KeyValue("\u2514 Key", it)) }
                }
            }
            if (fields.isEmpty()) {
                container.visibility = View.GONE
                return
            }

            val titleView = DebuggerSectionView(container.context).apply {
                setSection(getString(R.string.gfp__ad__debugger_ad_view_info_title), fields)
            }
            container.addView(titleView)
        }

        fun findAdStyleInfo(events: List<AdCallEvent>): AdStyleInfo? {
            // Reads the first valid-response event. Its JSON carries the raw ad response as the
            // string field responseJson, which needs a second parse.
            val validCall = events.firstOrNull { it.type == EventType.RECEIVED_VALID_RESPONSE }
                ?: return null

            return try {
                val responseJson = JSONObject(validCall.json).optString("responseJson").takeIf { it.isNotEmpty() }
                    ?: return null

                val ads = JSONObject(responseJson).optJSONArray("ads") ?: return null
                // Only the first ad in the response is inspected.
                val ad = ads.optJSONObject(0) ?: return null
                val adInfo = ad.optJSONObject("adInfo") ?: return null
                val adStyleJson = adInfo.optJSONObject("adStyle") ?: return null

                AdStyleInfo(
                    id = adStyleJson.optString("id", "").takeIf { it.isNotEmpty() },
                    type = adStyleJson.optString("type", "").takeIf { it.isNotEmpty() },
                    visualId = adStyleJson.optJSONObject("visual")?.optString("id", "")?.takeIf { it.isNotEmpty() },
                    visualKey = adStyleJson.optJSONObject("visual")?.optString("key", "")?.takeIf { it.isNotEmpty() }
                ).takeIf { it.id != null || it.type != null || it.visualId != null || it.visualKey != null }
            } catch (_: Exception) {
                null
            }
        }

        data class AdStyleInfo(
            val id: String?,
            val type: String?,
            val visualId: String?,
            val visualKey: String?
        )

        // ─── Screenshot ─────────────────────────────────────────────────

        fun bindScreenshot(footer: View, json: JSONObject) {
            val screenshotView = footer.findViewById<ImageView>(R.id.gfp__ad__debugger_ad_view_screenshot)
            val overlayView = footer.findViewById<AdViewOverlayView>(R.id.gfp__ad__debugger_ad_view_overlay)
            val toggle = footer.findViewById<Switch>(R.id.gfp__ad__debugger_ad_view_show_hidden_toggle)

            /**
             * The screenshot is a file path in the layout JSON. A missing path, a missing file or
             * a failed decode all lead to the unavailable state below.
             */
            val screenshotPath = json.optString("snapshotImagePath", "").takeIf { it.isNotEmpty() }
            val screenshotBitmap = screenshotPath?.let { path ->
                val file = File(path)
                if (file.exists()) BitmapFactory.decodeFile(path) else null
            }
            if (screenshotBitmap == null) {
                footer.findViewById<View>(R.id.gfp__ad__debugger_ad_view_info).visibility = View.GONE
                footer.findViewById<View>(R.id.gfp__ad__debugger_ad_view_screenshot_container).visibility = View.GONE
                footer.findViewById<View>(R.id.gfp__ad__debugger_ad_view_toggle_container).visibility = View.GONE
                footer.findViewById<View>(R.id.gfp__ad__debugger_ad_view_snapshot_unavailable).visibility = View.VISIBLE
                return
            }
            footer.findViewById<View>(R.id.gfp__ad__debugger_ad_view_info).visibility = View.VISIBLE
            screenshotView.setImageBitmap(screenshotBitmap)

            /**
             * Without layoutData the screenshot stays visible, but no overlay bounds are set and
             * the toggle is hidden.
             */
            val layoutData = json.optJSONObject("layoutData") ?: run {
                footer.findViewById<View>(R.id.gfp__ad__debugger_ad_view_toggle_container).visibility = View.GONE
                return
            }
            val bounds = parseLayoutBounds(layoutData)
            val bmpW = screenshotBitmap.width
            val bmpH = screenshotBitmap.height

            /**
             * Sizes the overlay to the screenshot view's laid-out size and passes the bitmap and
             * view sizes with the bounds to the overlay. It must run only after layout, or both
             * sizes are 0.
             */
            fun syncOverlayToViewSize() {
                val vW = screenshotView.width
                val vH = screenshotView.height
                val lp = overlayView.layoutParams
                lp.width = vW
                lp.height = vH
                overlayView.layoutParams = lp
                overlayView.updateBounds(bounds, bmpW, bmpH, vW, vH)
            }

            /**
             * If the view is already laid out and has no pending layout, its sizes are final.
             * Otherwise a one-shot listener waits for the next layout.
             */
            if (ViewCompat.isLaidOut(screenshotView) && !screenshotView.isLayoutRequested) {
                syncOverlayToViewSize()
            } else {
                screenshotView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oL: Int, oT: Int, oR: Int, oB: Int) {
                        // The listener removes itself first so later layout passes don't resize
                        // the overlay again.
                        v.removeOnLayoutChangeListener(this)
                        syncOverlayToViewSize()
                    }
                })
            }

            /**
             * The switch only toggles overlay visibility. Its initial checked state is not applied
             * to the overlay here.
             */
            toggle.setOnCheckedChangeListener { _, checked -> overlayView.setOverlayVisible(checked) }
        }

        // ─── LayoutData parser ──────────────────────────────────────────

        fun parseLayoutBounds(layoutData: JSONObject): MutableList<AdViewOverlayView.ViewBoundsInfo> {
            val result = mutableListOf<AdViewOverlayView.ViewBoundsInfo>()
            collectBounds(layoutData, result, 0)
            return result
        }

        /**
         * Walks the layout tree depth-first, parent before children, and adds one entry per node
         * that has a bounds object. It returns the next color index so sibling subtrees continue
         * the numbering. Example: a root with bounds gets 0. A child without bounds gets none, and
         * its own child with bounds gets 1. The next sibling with bounds gets 2.
         */
        fun collectBounds(node: JSONObject, result: MutableList<AdViewOverlayView.ViewBoundsInfo>, colorIdx: Int): Int {
            var idx = colorIdx
            val boundsObj = node.optJSONObject("bounds")
            val className = node.optString("className", "")
            val visibility = node.optString("visibility", "VISIBLE")
            val resourceId = node.optString("resourceId", "")

            if (boundsObj != null) {
                // Nodes without a resourceId are labelled by class name. Missing bound coordinates
                // default to 0 via optInt.
                val resourceIdName = resourceId.ifEmpty { className }
                result.add(AdViewOverlayView.ViewBoundsInfo(
                    name = resourceIdName,
                    bounds = Rect(
                        boundsObj.optInt("left"), boundsObj.optInt("top"),
                        boundsObj.optInt("right"), boundsObj.optInt("bottom")
                    ),
                    visibility = visibility,
                    color = AdViewOverlayView.colorAt(idx)
                ))
                idx++
            }

            val children = node.optJSONArray("children")
            if (children != null) {
                for (i in 0 until children.length()) {
                    val child = children.optJSONObject(i) ?: continue
                    // Entries in children that are not JSON objects are skipped and don't consume
                    // a color index.
                    idx = collectBounds(child, result, idx)
                }
            }
            return idx
        }

        // ─── nativeBindings validator ───────────────────────────────────

        fun bindNativeBindings(footer: View, json: JSONObject) {
            val labelView = footer.findViewById<View>(R.id.gfp__ad__debugger_ad_view_label_validator)
            val container = footer.findViewById<LinearLayout>(R.id.gfp__ad__debugger_ad_view_validator_container)
            // With no nativeBindings object, the validator label and list are both hidden.
            val bindingsJson = json.optJSONObject("nativeBindings") ?: run {
                labelView.visibility = View.GONE
                container.visibility = View.GONE
                return
            }

            val inflater = LayoutInflater.from(context)
            // Counts only bindings whose value is a JSON object, so skipped keys don't advance the
            // indicator colors. The colors follow this list's own order, independent of the
            // overlay's numbering.
            var colorIndex = 0
            bindingsJson.keys().forEachRemaining { key ->
                val bindingJson = bindingsJson.optJSONObject(key) ?: return@forEachRemaining
                val bound = bindingJson.optBoolean("bound", false)
                val viewType = bindingJson.optString("viewType", "")

                val item = inflater.inflate(R.layout.gfp__ad__debugger_ad_view_validator_item, container, false)
                item.findViewById<View>(R.id.gfp__ad__debugger_validator_color_indicator)
                    .setBackgroundColor(AdViewOverlayView.colorAt(colorIndex))
                item.findViewById<TextView>(R.id.gfp__ad__debugger_validator_key).text =
                    if (viewType.isNotEmpty() && bound) "$key ($viewType)" else key

                val statusView = item.findViewById<TextView>(R.id.gfp__ad__debugger_validator_status)
                if (bound) {
                    statusView.text = getString(R.string.gfp__ad__debugger_ad_view_bound)
                    statusView.setTextColor(ContextCompat.getColor(footer.context, R.color.gfp__ad__debugger_color_pass))
                } else {
                    statusView.text = getString(R.string.gfp__ad__debugger_ad_view_not_bound)
                    statusView.setTextColor(ContextCompat.getColor(footer.context, R.color.gfp__ad__debugger_color_error))
                }

                container.addView(item)
                colorIndex++
            }
        }
    }
}
