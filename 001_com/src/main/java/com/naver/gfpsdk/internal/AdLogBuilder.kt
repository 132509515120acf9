/*
 * Turns a list of ad call events into debugger list rows: a summary of latencies, an optional
 * latency bar chart, and per-adapter mediation log sections. Events are first sorted by time and,
 * when a cache load attempt is present, narrowed to that attempt's ad call; every later step reads
 * this one list. Adapter state and error events are split into groups, each opened by a REQUESTED
 * state change. Both the chart and the log rows are built from these groups and then reversed, so
 * the most recent adapter comes first. Details come from each event's JSON payload, and a parse
 * failure counts as a missing value.
 */
package com.naver.gfpsdk.internal

import com.naver.gfpsdk.R
import org.json.JSONObject

/**
 * All visible text is resolved through getString from resource ids, so the builder holds no
 * Android context itself.
 */
internal class AdLogBuilder(
    private val events: List<AdCallEvent>,
    private val getString: (Int) -> String,
) {

    /**
     * One adapter attempt; each event field is the first event of its kind in the group, or null
     * when the group has none, and adapterClass is empty when no event names a class.
     */
    data class AdapterGroup(
        val adapterClass: String,
        val requestedEvent: AdCallEvent?,
        val loadedEvent: AdCallEvent?,
        val errorEvent: AdCallEvent?,
    )

    /**
     * Returns nothing for no events; otherwise the order is summary, then the chart label and
     * chart only when adapter groups exist, then the mediation label always, then the adapter
     * rows, which may be empty.
     */
    fun buildLogItems(): List<DebugItemAdapter.ListItem> {
        if (events.isEmpty()) return emptyList()

        /**
         * Sorting here is what makes the later firstOrNull and findLast calls mean earliest and
         * latest.
         */
        val sortedEvents = events.sortedBy { it.timeMillis }
        val filtered = filterCacheEvents(sortedEvents)

        return buildList {
            add(buildSummary(filtered))

            val latencyEntries = buildLatencyEntries(filtered)
            if (latencyEntries.isNotEmpty()) {
                add(
                    DebugItemAdapter.ListItem.Label(
                        getString(R.string.gfp__ad__debugger_ad_log_tab_latency_chart),
                    ),
                )
                add(
                    DebugItemAdapter.ListItem.LatencyBarChart(latencyEntries),
                )
            }

            add(
                DebugItemAdapter.ListItem.Label(
                    getString(R.string.gfp__ad__debugger_ad_log_tab_mediation_logs),
                ),
            )
            addAll(buildAdapterItems(filtered))
        }
    }

    /**
     * Keeps only events sharing the adCallId of the earliest CACHE_LOAD_ATTEMPT, or returns the
     * list unchanged when there is none; e.g. events from calls A and B with the first cache
     * attempt in B leave only B's events.
     */
    private fun filterCacheEvents(
        sortedEvents: List<AdCallEvent>,
    ): List<AdCallEvent> {
        val cacheEvent = sortedEvents.firstOrNull {
            it.type == EventType.CACHE_LOAD_ATTEMPT
        } ?: return sortedEvents

        return sortedEvents.filter {
            it.adCallId == cacheEvent.adCallId
        }
    }

    /**
     * Ad call latency runs from ON_LOAD to WATERFALL_RECEIVED, adapter latency from the first
     * REQUESTED to the last LOADED, and total from ON_LOAD to the last LOADED; any missing end
     * shows N/A.
     */
    private fun buildSummary(
        sortedEvents: List<AdCallEvent>,
    ): DebugItemAdapter.ListItem.Section {
        val onLoadEvent = sortedEvents.firstOrNull { it.type == EventType.ON_LOAD }
        val waterfallEvent = sortedEvents.firstOrNull { it.type == EventType.WATERFALL_RECEIVED }
        val adapterStateEvents =
            sortedEvents.filter { it.type == EventType.ADAPTER_STATE_CHANGED }
        val firstRequested =
            adapterStateEvents.firstOrNull { getState(it) == STATE_REQUESTED }
        // findLast takes the latest LOADED across all adapters, so adapter and total latency end
        // at the final load.
        val lastLoaded = adapterStateEvents.findLast {
            getState(it) == STATE_LOADED
        }

        val adCallLatency = formatLatency(onLoadEvent, waterfallEvent)
        val adapterLatency = formatLatency(firstRequested, lastLoaded)
        val totalLatency = formatLatency(onLoadEvent, lastLoaded)

        return DebugItemAdapter.ListItem.Section(
            title = getString(R.string.gfp__ad__debugger_ad_log_tab_summary),
            items = listOf(
                DebugItemAdapter.DetailItem.KeyValue(
                    key = getString(R.string.gfp__ad__debugger_ad_log_tab_ad_call_latency),
                    value = adCallLatency,
                ),
                DebugItemAdapter.DetailItem.KeyValue(
                    key = getString(R.string.gfp__ad__debugger_ad_log_tab_adapter_load_latency),
                    value = adapterLatency,
                ),
                DebugItemAdapter.DetailItem.KeyValue(
                    key = getString(R.string.gfp__ad__debugger_ad_log_tab_total_load_latency),
                    value = totalLatency,
                ),
            ),
        )
    }

    /**
     * E.g. start 1000 and end 2500 give 1500, shown as "1.5s"; an end earlier than the start shows
     * N/A instead of a negative time.
     */
    private fun formatLatency(start: AdCallEvent?, end: AdCallEvent?): String {
        if (start == null || end == null) return NOT_AVAILABLE
        val diffMillis = end.timeMillis - start.timeMillis
        return if (diffMillis >= 0) diffMillis.formatSeconds() else NOT_AVAILABLE
    }

    /**
     * Reads timeoutPhase from the first MEDIATION_ERROR payload and maps the two known phases to
     * text; a missing error, empty or unknown phase, or unparsable JSON gives null.
     */
    private fun timeoutPhaseMessage(sortedEvents: List<AdCallEvent>): String? {
        val errorEvent = sortedEvents.firstOrNull {
            it.type == EventType.MEDIATION_ERROR
        } ?: return null

        val timeoutPhase = try {
            JSONObject(errorEvent.json).optString("timeoutPhase", "")
                .takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            null
        } ?: return null

        return when (timeoutPhase) {
            ERROR_PHASE_BEFORE_WATERFALL -> getString(
                R.string.gfp__ad__debugger_ad_log_tab_timeout_before_waterfall,
            )
            ERROR_PHASE_AFTER_WATERFALL -> getString(
                R.string.gfp__ad__debugger_ad_log_tab_timeout_after_waterfall,
            )
            else -> null
        }
    }

    private fun buildAdapterItems(
        sortedEvents: List<AdCallEvent>,
    ): List<DebugItemAdapter.ListItem> {
        val groups = groupAdapterEvents(sortedEvents)

        // With no adapter activity, the log section holds at most one timeout message row.
        if (groups.isEmpty()) {
            val timeoutMessage = timeoutPhaseMessage(sortedEvents)
            return if (timeoutMessage != null) {
                listOf(DebugItemAdapter.ListItem.Text(timeoutMessage))
            } else {
                emptyList()
            }
        }

        // Sections are built in time order so the last index, the newest adapter, gets the
        // highlight, then reversed so it is shown first.
        val lastIndex = groups.size - 1

        return groups
            .mapIndexed { index, group -> index to buildAdapterSection(group, index == lastIndex) }
            .reversed()
            .flatMap { it.second }
    }

    /**
     * One bar per group, in the same newest-first order as the log rows; a group missing its
     * request or its completion gets a zero-length bar.
     */
    private fun buildLatencyEntries(
        sortedEvents: List<AdCallEvent>,
    ): List<LatencyBarChartView.LatencyBarData> {
        val groups = groupAdapterEvents(sortedEvents)
        if (groups.isEmpty()) return emptyList()

        val lastIndex = groups.size - 1

        return groups.mapIndexed { index, group ->
            val hasError = group.errorEvent != null
            val requested = group.requestedEvent
            // A LOADED event wins over an error when both exist; e.g. requested at 100, error at
            // 300 and loaded at 500 give 400 ms, still flagged isError.
            val completed = group.loadedEvent ?: group.errorEvent

            val latencyMs = if (requested != null && completed != null) {
                (completed.timeMillis - requested.timeMillis).coerceAtLeast(0L)
            } else {
                0L
            }

            LatencyBarChartView.LatencyBarData(
                adapterName = group.adapterClass.substringAfterLast('.'),
                latencyMillis = latencyMs,
                isError = hasError,
                isLast = index == lastIndex && !hasError,
            )
        }.reversed()
    }

    /**
     * Each REQUESTED state change opens a new group, and other adapter events join the current
     * one; events before any request open the first group, e.g. [ERROR, REQUESTED, LOADED,
     * REQUESTED, ERROR] becomes [ERROR], [REQUESTED, LOADED], [REQUESTED, ERROR].
     */
    private fun groupAdapterEvents(
        sortedEvents: List<AdCallEvent>,
    ): List<AdapterGroup> {
        val adapterEvents = sortedEvents.filter {
            it.type == EventType.ADAPTER_STATE_CHANGED ||
                    it.type == EventType.ADAPTER_ERROR_FIRED
        }

        val eventGroups = mutableListOf<MutableList<AdCallEvent>>()
        for (event in adapterEvents) {
            if (event.type == EventType.ADAPTER_STATE_CHANGED &&
                getState(event) == STATE_REQUESTED
            ) {
                eventGroups.add(mutableListOf(event))
            } else if (eventGroups.isEmpty()) {
                eventGroups.add(mutableListOf(event))
            } else {
                eventGroups.last().add(event)
            }
        }

        return eventGroups.map { group ->
            val adapterClass = group.firstNotNullOfOrNull { getAdapterClassName(it) }
                ?: ""
            val requestedEvent = group.firstOrNull {
                it.type == EventType.ADAPTER_STATE_CHANGED &&
                        getState(it) == STATE_REQUESTED
            }
            val loadedEvent = group.firstOrNull {
                it.type == EventType.ADAPTER_STATE_CHANGED &&
                        getState(it) == STATE_LOADED
            }
            val errorEvent = group.firstOrNull { it.type == EventType.ADAPTER_ERROR_FIRED }

            AdapterGroup(
                adapterClass = adapterClass,
                requestedEvent = requestedEvent,
                loadedEvent = loadedEvent,
                errorEvent = errorEvent,
            )
        }
    }

    private fun buildAdapterSection(
        group: AdapterGroup,
        isLastAdapter: Boolean,
    ): List<DebugItemAdapter.ListItem> {
        // Only the newest adapter gets the selected background; rows follow as name, error rows,
        // then load rows, and either of the last two may be empty.
        val backgroundColorRes = if (isLastAdapter) {
            R.color.gfp__ad__debugger_color_bg_selected
        } else {
            R.color.gfp__ad__debugger_color_bg_plain
        }
        val adapterName = group.adapterClass.substringAfterLast('.')

        return buildList {
            add(
                DebugItemAdapter.ListItem.KeyValue(
                    key = getString(R.string.gfp__ad__debugger_ad_log_tab_adapter_class_name),
                    value = adapterName,
                    valueColorRes = R.color.gfp__ad__debugger_color_on_surface,
                    backgroundColorRes = backgroundColorRes,
                ),
            )

            addAll(buildErrorRows(group, backgroundColorRes))
            addAll(buildLoadRows(group, backgroundColorRes))
        }
    }

    private fun buildErrorRows(
        group: AdapterGroup,
        backgroundColorRes: Int,
    ): List<DebugItemAdapter.ListItem> {
        // Without an error event the group adds no error rows.
        val errorEvent = group.errorEvent ?: return emptyList()
        val errorObj = getErrorObject(errorEvent)
        // A missing or unparsable error object leaves code -1, shown as N/A; otherwise e.g. code 3
        // with subcode "A" shows "3 (A)".
        val errorCode = errorObj?.optInt("errorCode", -1) ?: -1
        val errorSubCode = errorObj?.optString("errorSubCode", "") ?: ""
        val errorCodeText = if (errorCode != -1) "$errorCode ($errorSubCode)" else NOT_AVAILABLE
        val errorMessage = errorObj?.optString("errorMessage", "")
            ?.takeIf { it.isNotEmpty() } ?: NOT_AVAILABLE
        // Measured from the group's REQUESTED event, so a group opened by a non-request event
        // shows N/A here.
        val latency = formatLatency(group.requestedEvent, errorEvent)

        return listOf(
            DebugItemAdapter.ListItem.KeyValue(
                key = getString(R.string.gfp__ad__debugger_ad_log_tab_error_code),
                value = errorCodeText,
                valueColorRes = R.color.gfp__ad__debugger_color_error,
                backgroundColorRes = backgroundColorRes,
            ),
            DebugItemAdapter.ListItem.KeyValue(
                key = getString(R.string.gfp__ad__debugger_ad_log_tab_error_message),
                value = errorMessage,
                valueColorRes = R.color.gfp__ad__debugger_color_error,
                backgroundColorRes = backgroundColorRes,
            ),
            DebugItemAdapter.ListItem.KeyValue(
                key = getString(R.string.gfp__ad__debugger_ad_log_tab_load_error_latency),
                value = latency,
                valueColorRes = R.color.gfp__ad__debugger_color_error,
                backgroundColorRes = backgroundColorRes,
            ),
        )
    }

    private fun buildLoadRows(
        group: AdapterGroup,
        backgroundColorRes: Int,
    ): List<DebugItemAdapter.ListItem> {
        // Groups that never reached LOADED add no load row.
        val loadedEvent = group.loadedEvent ?: return emptyList()
        val latency = formatLatency(group.requestedEvent, loadedEvent)

        return listOf(
            DebugItemAdapter.ListItem.KeyValue(
                key = getString(R.string.gfp__ad__debugger_ad_log_tab_load_latency),
                value = latency,
                valueColorRes = R.color.gfp__ad__debugger_color_on_surface,
                backgroundColorRes = backgroundColorRes,
            ),
        )
    }

    private fun getAdapterClassName(event: AdCallEvent): String? {
        // Empty or unparsable values become null, so malformed payloads read as missing data
        // instead of throwing.
        return try {
            JSONObject(event.json).optString("adapterClass", "")
                .takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns null for no state as well as for bad JSON, so such events neither open nor match a
     * REQUESTED or LOADED group.
     */
    private fun getState(event: AdCallEvent): String? {
        return try {
            JSONObject(event.json).optString("state", "")
                .takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            null
        }
    }

    private fun getErrorObject(event: AdCallEvent): JSONObject? {
        return try {
            // optJSONObject also yields null when "error" is absent or not an object.
            JSONObject(event.json).optJSONObject("error")
        } catch (e: Exception) {
            null
        }
    }

    // Milliseconds rendered as seconds, e.g. 1500 -> "1.5s"
    private fun Long.formatSeconds(): String = "${this / 1000.0}s"

    /**
     * The state and phase strings are compared against values read from event payloads;
     * NOT_AVAILABLE is what every missing latency or error detail shows.
     */
    private companion object {
        const val STATE_REQUESTED = "REQUESTED"

        const val STATE_LOADED = "LOADED"

        const val NOT_AVAILABLE = "N/A"

        const val ERROR_PHASE_BEFORE_WATERFALL = "BEFORE_WATERFALL"

        const val ERROR_PHASE_AFTER_WATERFALL = "AFTER_WATERFALL"
    }
}
