/*
 * Reduces the events of one ad call into a single AdLogSummary for a debugger log list, and maps
 * display states and cache event types to string and color resources. summarize sorts the events
 * with sortByPriority, derives the state through resolveState's ordered checks, and reads unit id,
 * ad format and provider name from the JSON payloads of ON_LOAD, ADAPTER_STATE_CHANGED and
 * ADAPTER_EVENT_FIRED events. Each JSON read sits in a try block, so a malformed payload yields
 * false or null, or moves on to the next fallback, instead of throwing. Nothing is kept between
 * calls; the object holds only constant sets and strings.
 */
package com.naver.gfpsdk.internal

import com.naver.gfpsdk.R
import org.json.JSONObject

/**
 * Generates a summary for a list of [AdEvent] that represent a single ad request.
 */
object AdLogSummarizer {

    /**
     * adCallId and createdAtFormatted are empty strings only for an empty event list; unitId,
     * renderedMediationType and adProviderName stay null when no event supplies them.
     */
    data class AdLogSummary(
        val adCallId: String,
        val unitId: String?,
        val renderedMediationType: String?,
        val adProviderName: String?,
        val createdAtFormatted: String,
        val state: AdDisplayState,
        val isCacheRelated: Boolean,
        val isPrefetch: Boolean,
    )

    /**
     * Normalized ad display state based on the overall event flow.
     */
    enum class AdDisplayState {
        /**
         * Declaration order carries no priority; resolveState picks the state by the order of its
         * own checks.
         */
        VIEWED,
        FILLED,
        CACHED,
        EMPTY,
        ERROR
    }

    /**
     * Event types related to cache/prefetch operations.
     */
    val CACHE_EVENT_TYPES = setOf(
        EventType.CACHE_LOAD_ATTEMPT,
        EventType.CACHE_HIT,
        EventType.CACHE_MISS,
        EventType.CACHE_PREFETCH_STARTED,
        EventType.CACHE_PREFETCH_TRIGGERED,
        EventType.CACHE_PREFETCH_SUCCESS,
        EventType.CACHE_PREFETCH_FAILED,
    )

    /**
     * Event types related to prefetch operations.
     */
    val PREFETCH_EVENT_TYPES = setOf(
        EventType.CACHE_PREFETCH_STARTED,
        EventType.CACHE_PREFETCH_SUCCESS,
        EventType.CACHE_PREFETCH_FAILED,
    )

    /**
     * Compared with the "eventType" field inside ADAPTER_EVENT_FIRED payloads, and either of these
     * two values marks the call as VIEWED.
     */
    const val RENDERED_IMPRESSION_EVENT_TYPE = "OCCURRED_RENDERED_IMPRESSION"
    const val VIEWABLE_IMPRESSION_EVENT_TYPE = "OCCURRED_VIEWABLE_IMPRESSION"

    /**
     * Generates a summary from the given events.
     * Events are sorted by priority before processing.
     */
    fun summarize(events: List<AdCallEvent>): AdLogSummary {
        // Without this guard, first() below would throw on an empty list, so an empty input
        // returns an EMPTY placeholder.
        if (events.isEmpty()) {
            return AdLogSummary(
                adCallId = "",
                unitId = null,
                renderedMediationType = null,
                adProviderName = null,
                createdAtFormatted = "",
                state = AdDisplayState.EMPTY,
                isCacheRelated = false,
                isPrefetch = false,
            )
        }

        // adCallId, the primary unitId and the timestamp all come from whichever event
        // sortByPriority puts first, so changing that ordering changes these fields.
        val sortedEvents = events.sortByPriority()
        val firstEvent = sortedEvents.first()

        val state = resolveState(sortedEvents)
        // The ON_LOAD payload is consulted only when the first event's unitId is null.
        val unitId = firstEvent.unitId ?: findAdUnitId(sortedEvents)
        val format = findAdFormat(sortedEvents)
        val providerName = findProviderName(sortedEvents)
        val createdAt = formatTime(firstEvent.timeMillis)

        // PREFETCH_EVENT_TYPES is a subset of CACHE_EVENT_TYPES, so isPrefetch true implies
        // isCacheRelated true, while a lone CACHE_HIT gives isCacheRelated true and isPrefetch
        // false.
        val isCacheRelated = sortedEvents.any { it.type in CACHE_EVENT_TYPES }
        val isPrefetch = sortedEvents.any { it.type in PREFETCH_EVENT_TYPES }

        return AdLogSummary(
            adCallId = firstEvent.adCallId,
            unitId = unitId,
            renderedMediationType = format,
            adProviderName = providerName,
            createdAtFormatted = createdAt,
            state = state,
            isCacheRelated = isCacheRelated,
            isPrefetch = isPrefetch,
        )
    }

    /**
     * Returns the display label and color for a given [AdDisplayState].
     */
    fun getStateResources(state: AdDisplayState): Pair<Int, Int> {
        // The first of the pair is the label string resource and the second the color resource;
        // EMPTY reuses the provider "not initialized" color.
        return when (state) {
            AdDisplayState.VIEWED ->
                R.string.gfp__ad__debugger_tab_ad_logs_viewed to R.color.gfp__ad__debugger_color_viewed
            AdDisplayState.FILLED ->
                R.string.gfp__ad__debugger_tab_ad_logs_filled to R.color.gfp__ad__debugger_color_pass
            AdDisplayState.CACHED ->
                R.string.gfp__ad__debugger_tab_ad_logs_cached to R.color.gfp__ad__debugger_color_cached
            AdDisplayState.EMPTY ->
                R.string.gfp__ad__debugger_tab_ad_logs_empty to R.color.gfp__ad__debugger_color_provider_status_not_initialized
            AdDisplayState.ERROR ->
                R.string.gfp__ad__debugger_tab_ad_logs_error to R.color.gfp__ad__debugger_color_error
        }
    }

    /**
     * Returns the display label resource for a cache-related [EventType].
     */
    fun getEventLabelResource(type: EventType): Int? {
        // Any type outside the seven cache types yields null, so callers must handle a missing
        // label.
        return when (type) {
            EventType.CACHE_LOAD_ATTEMPT -> R.string.gfp__ad__debugger_cache_load_attempt
            EventType.CACHE_HIT -> R.string.gfp__ad__debugger_cache_hit
            EventType.CACHE_MISS -> R.string.gfp__ad__debugger_cache_miss
            EventType.CACHE_PREFETCH_STARTED -> R.string.gfp__ad__debugger_cache_prefetch_started
            EventType.CACHE_PREFETCH_TRIGGERED -> R.string.gfp__ad__debugger_cache_prefetch_triggered
            EventType.CACHE_PREFETCH_SUCCESS -> R.string.gfp__ad__debugger_cache_prefetch_success
            EventType.CACHE_PREFETCH_FAILED -> R.string.gfp__ad__debugger_cache_prefetch_failed
            else -> null
        }
    }

    /**
     * Returns the text color resource for a cache-related [EventType].
     */
    fun getEventColorResource(type: EventType): Int {
        // Unlike the label lookup, this never returns null: non-cache types fall back to black
        // text.
        return when (type) {
            EventType.CACHE_LOAD_ATTEMPT -> R.color.gfp__ad__debugger_color_text_gray
            EventType.CACHE_HIT -> R.color.gfp__ad__debugger_color_pass
            EventType.CACHE_MISS -> R.color.gfp__ad__debugger_color_error
            EventType.CACHE_PREFETCH_STARTED -> R.color.gfp__ad__debugger_color_provider_status_not_initialized
            EventType.CACHE_PREFETCH_TRIGGERED -> R.color.gfp__ad__debugger_color_provider_status_not_initialized
            EventType.CACHE_PREFETCH_SUCCESS -> R.color.gfp__ad__debugger_color_cached
            EventType.CACHE_PREFETCH_FAILED -> R.color.gfp__ad__debugger_color_error
            else -> R.color.gfp__ad__debugger_color_text_black
        }
    }

    /**
     * Returns the set of event types considered cache-related.
     */
    fun getCacheEventTypes(): Set<EventType> = CACHE_EVENT_TYPES

    /**
     * Only the first ON_LOAD is read; when adParam exists but lacks adUnitId, org.json's optString
     * returns an empty string, so the result can be "" rather than null.
     */
    private fun findAdUnitId(events: List<AdCallEvent>): String? {
        return events.firstOrNull { it.type == EventType.ON_LOAD }
            ?.let { event ->
                try {
                    JSONObject(event.json).optJSONObject("adParam")?.optString("adUnitId")
                } catch (e: Exception) {
                    null
                }
            }
    }

    /**
     * Finds the most recent adapter state change to LOADED or RENDERED.
     */
    private fun findLastAdapterStateEvent(events: List<AdCallEvent>): AdCallEvent? {
        // Indices run from the end toward zero, so the latest qualifying event wins; for three
        // events the order checked is 2, 1, 0, and the found index is mapped back to its event.
        return (events.size - 1 downTo 0)
            .firstOrNull { index ->
                val event = events[index]
                if (event.type != EventType.ADAPTER_STATE_CHANGED) {
                    return@firstOrNull false
                }
                try {
                    val state = JSONObject(event.json).optString("state", "")
                    state == "LOADED" || state == "RENDERED"
                } catch (e: Exception) {
                    false
                }
            }
            ?.let { events[it] }
    }

    /**
     * Prefers adFormat from the latest LOADED or RENDERED state change, else from the first state
     * change of any state; an empty value or a parse failure falls through to the ON_LOAD lookup.
     */
    private fun findAdFormat(events: List<AdCallEvent>): String? {
        (findLastAdapterStateEvent(events)
            ?: events.firstOrNull { it.type == EventType.ADAPTER_STATE_CHANGED })?.let { stateEvent ->
            try {
                val format = JSONObject(stateEvent.json).optString("adFormat", "")
                if (format.isNotEmpty()) return format
            } catch (e: Exception) {
            }
        }

        return events.firstOrNull { it.type == EventType.ON_LOAD }
            ?.let { event ->
                try {
                    // The length check keeps getString(0) from throwing on an empty mediatorTypes
                    // array, so that case gives null.
                    JSONObject(event.json).optJSONArray("mediatorTypes")?.takeIf { array ->
                        array.length() > 0
                    }?.getString(0)
                } catch (e: Exception) {
                    null
                }
            }
    }

    /**
     * Lookup order is adProviderName then adapterName on the chosen state-change event, then the
     * same two keys on the first ADAPTER_EVENT_FIRED event.
     */
    private fun findProviderName(events: List<AdCallEvent>): String? {
        (findLastAdapterStateEvent(events)
            ?: events.firstOrNull { it.type == EventType.ADAPTER_STATE_CHANGED })?.let { stateEvent ->
            try {
                val json = JSONObject(stateEvent.json)
                val providerName = json.optString("adProviderName", "")
                if (providerName.isNotEmpty()) return providerName

                val adapterName = json.optString("adapterName", "")
                if (adapterName.isNotEmpty()) return adapterName
            } catch (e: Exception) {
            }
        }

        return events.firstOrNull { it.type == EventType.ADAPTER_EVENT_FIRED }
            ?.let { eventFired ->
                try {
                    val json = JSONObject(eventFired.json)
                    val providerName = json.optString("adProviderName", "")
                    if (providerName.isNotEmpty()) return providerName

                    val adapterName = json.optString("adapterName", "")
                    // An empty adapterName becomes null here, so this path never returns an empty
                    // string.
                    if (adapterName.isNotEmpty()) adapterName else null
                } catch (e: Exception) {
                    null
                }
            }
    }

    /**
     * Order decides ties: an impression beats everything, a prefetch failure beats success, and
     * caching beats a plain fill. Example: a LOADED state change plus CACHE_PREFETCH_SUCCESS gives
     * CACHED, not FILLED; REACHED_EMPTY outranks isError, and no match at all also gives EMPTY.
     */
    private fun resolveState(events: List<AdCallEvent>): AdDisplayState {
        return when {
            hasRenderedImpression(events) -> AdDisplayState.VIEWED
            events.any { it.type == EventType.CACHE_PREFETCH_FAILED } -> AdDisplayState.ERROR
            events.any { it.type == EventType.CACHE_PREFETCH_SUCCESS } -> AdDisplayState.CACHED
            hasLoadedState(events) -> AdDisplayState.FILLED
            events.any { it.type == EventType.REACHED_EMPTY } -> AdDisplayState.EMPTY
            events.any { it.isError } -> AdDisplayState.ERROR
            else -> AdDisplayState.EMPTY
        }
    }

    private fun hasRenderedImpression(events: List<AdCallEvent>): Boolean {
        return events.any { event ->
            if (event.type != EventType.ADAPTER_EVENT_FIRED) {
                return@any false
            }
            try {
                // optString without a default returns an empty string for a missing key, which
                // matches neither impression constant.
                val eventType = JSONObject(event.json).optString("eventType")
                eventType == RENDERED_IMPRESSION_EVENT_TYPE ||
                    eventType == VIEWABLE_IMPRESSION_EVENT_TYPE
            } catch (e: Exception) {
                false
            }
        }
    }

    /**
     * Same LOADED or RENDERED test as findLastAdapterStateEvent, but any position in the list
     * counts.
     */
    private fun hasLoadedState(events: List<AdCallEvent>): Boolean {
        return events.any { event ->
            if (event.type != EventType.ADAPTER_STATE_CHANGED) {
                return@any false
            }
            try {
                val state = JSONObject(event.json).optString("state")
                state == "LOADED" || state == "RENDERED"
            } catch (e: Exception) {
                false
            }
        }
    }

    private fun formatTime(timeMillis: Long): String {
        // Formatting is delegated entirely to LabelFormatter.Formatter.
        return LabelFormatter.Formatter.format(timeMillis)
    }
}
