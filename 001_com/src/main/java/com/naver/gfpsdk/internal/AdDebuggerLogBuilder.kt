/*
 * Turns a list of ad call events into the ordered list items of an ad debugger screen: a state
 * overview, a summary of ad fields, the request URI, an optional waterfall JSON entry and error
 * sections. Events are first sorted with sortByPriority and then narrowed to a single ad call
 * before any section reads them. Each builder picks the first event of the type it needs and
 * parses that event's JSON, falling back to "N/A" or a default text when a key is missing or
 * parsing throws. String lookup, JSON highlighting and time formatting come in as constructor
 * callbacks, and the builder keeps no state of its own beyond its inputs.
 */
package com.naver.gfpsdk.internal

import android.net.Uri
import com.naver.gfpsdk.GfpResponseInfo
import com.naver.gfpsdk.R
import com.naver.gfpsdk.internal.AdLogSummarizer.AdDisplayState
import com.naver.gfpsdk.internal.AdLogSummarizer.AdLogSummary
import com.naver.gfpsdk.internal.DebugItemAdapter.DetailItem
import com.naver.gfpsdk.internal.DebugItemAdapter.ListItem
import org.json.JSONObject

/**
 * Builds [DebugPage] list from [AdEvent] list.
 *
 * String resolution, JSON highlighting and request time formatting are injected as callbacks.
 */
internal class AdDebuggerLogBuilder(
    private val events: List<AdCallEvent>,
    private val getString: (Int) -> String,
    private val highlightJson: (String) -> CharSequence?,
    private val formatTime: (Long) -> String,
    private val onNavigateToCachedAd: ((String) -> Unit)? = null,
    private val isCacheExpired: Boolean = false,
    private val precomputedSummary: AdLogSummarizer.AdLogSummary? = null,
    private val responseInfo: GfpResponseInfo? = null,
) {

    fun buildSections(): List<ListItem> {
        // Empty input yields no items at all, not even the overview section or the label.
        if (events.isEmpty()) return emptyList()

        // Filtering runs after sorting, so the cache load attempt it keys on is the first one in
        // sorted order, and every later firstOrNull lookup sees only that ad call's events.
        val sortedEvents = events.sortByPriority().filterByCacheLoadId()
        // A summary passed to the constructor takes precedence; otherwise one is computed from the
        // filtered events.
        val summary = precomputedSummary ?: AdLogSummarizer.summarize(sortedEvents)

        // The WATERFALL_RECEIVED JSON is only read when responseInfo or its requestId is null.
        val requestId = responseInfo?.requestId ?: extractRequestId(sortedEvents)

        // Items come in this order: overview, summary, ad log label, request entry, the waterfall
        // entry if there is one, then the errors label and its sections if any.
        return buildList {
            add(buildOverviewSection(summary))
            add(buildSummarySection(summary, requestId, sortedEvents))
            add(ListItem.Label(getString(R.string.gfp__ad__debugger_ad_log_tab_ad_log)))
            add(buildRequestSection(sortedEvents))
            buildWaterfallSection(sortedEvents)?.let { add(it) }
            addAll(buildErrorSections(sortedEvents))
        }
    }

    private fun buildOverviewSection(summary: AdLogSummary): ListItem.Section {
        val (stateRes, stateColor) = AdLogSummarizer.getStateResources(summary.state)
        val rows = mutableListOf<DetailItem>(
            DetailItem.KeyValue(getString(R.string.gfp__ad__debugger_overview_state), getString(stateRes), stateColor),
        )

        val unitId = onNavigateToCachedAd
        val unitIdValue = summary.unitId
        // The navigable row is added only when the state is CACHED, a unit id exists, the cache is
        // not expired and a navigation callback was given; tapping it passes the unit id to that
        // callback.
        if (summary.state == AdDisplayState.CACHED && unitIdValue != null && !isCacheExpired && unitId != null) {
            rows.add(
                DetailItem.Navigable(
                    getString(R.string.gfp__ad__debugger_overview_view_cached_ad),
                    { unitId(unitIdValue) },
                ),
            )
        }

        return ListItem.Section(getString(R.string.gfp__ad__debugger_overview_state), rows, false)
    }

    private fun extractRequestId(sortedEvents: List<AdCallEvent>): String? {
        val waterfallReceived = sortedEvents.firstOrNull { it.type == EventType.WATERFALL_RECEIVED } ?: return null
        return try {
            // A missing or empty requestId becomes null, and malformed JSON is caught, so in both
            // cases the summary row shows "N/A".
            JSONObject(waterfallReceived.json).optString("requestId", "").ifEmpty { null }
        } catch (_: Exception) {
            null
        }
    }

    private fun buildSummarySection(
        summary: AdLogSummary,
        requestId: String?,
        sortedEvents: List<AdCallEvent>,
    ): ListItem.Section {
        val viewableThreshold = formatViewableThreshold(sortedEvents)
        val mediationResponse = extractResponseFields(sortedEvents)
        val rows = mutableListOf<DetailItem>(
            DetailItem.KeyValue(getString(R.string.gfp__ad__debugger_ad_log_tab_ad_unit_id), summary.unitId ?: "N/A"),
            DetailItem.KeyValue(getString(R.string.gfp__ad__debugger_ad_log_tab_ad_provider_name), summary.adProviderName ?: "N/A"),
            DetailItem.KeyValue(getString(R.string.gfp__ad__debugger_ad_log_tab_request_id), requestId ?: "N/A"),
            DetailItem.KeyValue(getString(R.string.gfp__ad__debugger_overview_connection_type), mediationResponse.connectionType ?: "N/A"),
            DetailItem.KeyValue(getString(R.string.gfp__ad__debugger_overview_render_type), mediationResponse.renderType ?: "N/A"),
            DetailItem.KeyValue(getString(R.string.gfp__ad__debugger_overview_creative_type), mediationResponse.creativeType ?: "N/A"),
            DetailItem.KeyValue(getString(R.string.gfp__ad__debugger_ad_log_tab_viewable_threshold), viewableThreshold),
            DetailItem.KeyValue(getString(R.string.gfp__ad__debugger_overview_timestamp), summary.createdAtFormatted),
        )
        return ListItem.Section(getString(R.string.gfp__ad__debugger_ad_log_tab_summary), rows, false)
    }

    private fun formatViewableThreshold(sortedEvents: List<AdCallEvent>): String {
        // Any missing event, key or imp object, a negative value or a parse error gives the
        // default text instead of a threshold.
        val responseEvent = sortedEvents.firstOrNull { it.type == EventType.RECEIVED_VALID_RESPONSE } ?: return DEFAULT_CACHE_SUMMARY
        return try {
            // responseJson is a JSON string stored inside the event JSON, so it has to be parsed a
            // second time.
            val responseJson = JSONObject(responseEvent.json).optString("responseJson").takeIf { it.isNotEmpty() } ?: return DEFAULT_CACHE_SUMMARY
            val impJson = JSONObject(responseJson).optJSONObject("config")
                ?.optJSONObject("imp") ?: return DEFAULT_CACHE_SUMMARY
            // The -1 defaults mark absent keys, and the check below turns them into the default
            // text.
            val ratio = impJson.optDouble("ratio", -1.0)
            val ms = impJson.optLong("ms", -1L)
            if (ratio < 0 || ms < 0) return DEFAULT_CACHE_SUMMARY
            // For example, ratio 50 and ms 1000 give 1.0 seconds and "50% / 1s", while ms 1500
            // gives "50% / 1.5s"; toInt truncates a ratio of 50.7 to 50.
            val seconds = ms / 1000.0
            // Whole seconds are shown without a fraction
            val secondsText = if (seconds == seconds.toLong().toDouble()) "${seconds.toLong()}s" else "${seconds}s"
            "${ratio.toInt()}% / $secondsText"
        } catch (_: Exception) {
            DEFAULT_CACHE_SUMMARY
        }
    }

    private fun buildRequestSection(sortedEvents: List<AdCallEvent>): ListItem.TextFoldable {
        val requestEvent = sortedEvents.firstOrNull { it.type == EventType.WATERFALL_REQUEST }
        val requestJson = requestEvent?.let {
            try {
                JSONObject(it.json)
            } catch (_: Exception) {
                null
            }
        }
        // An absent or empty uri counts as none, and the title then falls back to the
        // see-request-logs string.
        val fullUri = requestJson?.optString("uri", "")?.takeIf { it.isNotEmpty() }
        val uriText = fullUri?.let { toHostAndPath(it) }
            ?: getString(R.string.gfp__ad__debugger_ad_log_tab_see_request_logs)
        // The timestamp stays null when there is no WATERFALL_REQUEST event.
        val timestamp = requestEvent?.let { formatTime(it.timeMillis) }

        // The title shows the shortened URI, while the content keeps the full URI with "&amp;"
        // turned back into "&".
        return ListItem.TextFoldable(uriText, timestamp, fullUri?.replace("&amp;", "&"))
    }

    /**
     * Keeps only host and path: scheme, port, query and fragment are dropped, and a string with no
     * parsable host is returned unchanged.
     */
    fun toHostAndPath(url: String): String {
        return try {
            val uri = Uri.parse(url)
            val host = uri.host ?: return url
            val path = uri.path?.takeIf { it.isNotEmpty() } ?: ""
            "$host$path"
        } catch (_: Exception) {
            url
        }
    }

    private fun buildWaterfallSection(sortedEvents: List<AdCallEvent>): ListItem.TextFoldable? {
        // No item is produced when there is no WATERFALL_RECEIVED event or no non-empty rawJson,
        // or when the JSON fails to parse; the return inside the try exits the whole function.
        val waterfallReceived = sortedEvents.firstOrNull { it.type == EventType.WATERFALL_RECEIVED } ?: return null
        val rawJson = try {
            JSONObject(waterfallReceived.json).optString("rawJson", "")
                .takeIf { it.isNotEmpty() } ?: return null
        } catch (_: Exception) {
            return null
        }

        return ListItem.TextFoldable(
            text1 = getString(R.string.gfp__ad__debugger_ad_log_tab_waterfall_list),
            text2 = null,
            more = highlightJson(rawJson),
        )
    }

    private fun buildErrorSections(triggerEvents: List<AdCallEvent>): List<ListItem> {
        // Keeps events of the four error types whose JSON has a top-level "error" key; JSON that
        // fails to parse counts as having no error.
        val errorEvents = triggerEvents.filter { it.type in errorEventTypes && it.hasError() }
        if (errorEvents.isEmpty()) return emptyList()
        return buildList {
            add(ListItem.Label(getString(R.string.gfp__ad__debugger_overview_errors)))
            // A single Errors label is followed by one section per event, in sorted order.
            errorEvents.forEach { event -> add(buildEventSection(event)) }
        }
    }

    private fun AdCallEvent.hasError(): Boolean = try {
        JSONObject(json).has("error")
    } catch (_: Exception) {
        false
    }

    private fun buildEventSection(event: AdCallEvent): ListItem.Section {
        val rows = mutableListOf<DetailItem>()
        // CACHE_PREFETCH_FAILED keeps its error fields at the top level of its JSON, while the
        // other types nest them under an "error" object.
        if (event.type == EventType.CACHE_PREFETCH_FAILED) {
            rows += buildErrorFields(event)
        } else {
            rows += buildErrorDetailFields(event)
        }
        // Source and Timestamp rows always follow the error rows; the timestamp uses
        // LabelFormatter, not the injected formatTime.
        rows += DetailItem.KeyValue("Source", event.type.name)
        rows += DetailItem.KeyValue("Timestamp", LabelFormatter.Formatter.formatTimestamp(event.timeMillis))
        return ListItem.Section(event.type.name, rows)
    }

    /**
     * CACHE_PREFETCH_FAILED 전용 에러 필드.
     * error / message / cause 키 사용 (errorSubCode 없음).
     * cause가 있으면 Cause 행을 별도로 추가한다.
     */
    private fun buildErrorFields(event: AdCallEvent): List<DetailItem> {
        val errorJson = try {
            JSONObject(event.json)
        } catch (_: Exception) {
            null
        }

        // Here "error" is read as a string, and an empty or absent value shows "N/A".
        val errorCode = errorJson?.optString("error", "")?.takeIf { it.isNotEmpty() } ?: "N/A"
        val errorMessage = errorJson?.optString("message", "")?.takeIf { it.isNotEmpty() } ?: "N/A"
        // cause stays null when it is absent or empty, so no Cause row is added.
        val cause = errorJson?.optString("cause", "")?.takeIf { it.isNotEmpty() }

        val rows = mutableListOf<DetailItem>()
        rows += DetailItem.KeyValue(getString(R.string.gfp__ad__debugger_ad_log_tab_error_code), errorCode, R.color.gfp__ad__debugger_color_error)
        rows += DetailItem.KeyValue(getString(R.string.gfp__ad__debugger_ad_log_tab_error_message), errorMessage, R.color.gfp__ad__debugger_color_error)
        if (cause != null) {
            rows += DetailItem.KeyValue("Cause", cause, R.color.gfp__ad__debugger_color_error)
        }
        return rows
    }

    /**
     * ADAPTER_ERROR_FIRED / MEDIATION_ERROR / REACHED_EMPTY 전용 에러 필드.
     * errorCode / errorSubCode / errorMessage 키 사용.
     * ADAPTER_ERROR_FIRED는 추가로 adapterClass 마지막 세그먼트를 표시한다.
     */
    private fun buildErrorDetailFields(event: AdCallEvent): List<DetailItem> {
        val errorJson = try {
            JSONObject(event.json).optJSONObject("error")
        } catch (_: Exception) {
            null
        }

        // An errorCode of -1 (object or key missing) shows "N/A" without the sub code; code 3 with
        // sub code "A" shows "3 (A)", and an empty sub code shows "3 ()".
        val errorCode = errorJson?.optInt("errorCode", -1) ?: -1
        val errorSubCode = errorJson?.optString("errorSubCode", "") ?: ""
        val errorMessage = errorJson?.optString("errorMessage", "")?.takeIf { it.isNotEmpty() } ?: "N/A"

        val codeText = if (errorCode != -1) "$errorCode ($errorSubCode)" else "N/A"

        val rows = mutableListOf<DetailItem>()
        rows += DetailItem.KeyValue(getString(R.string.gfp__ad__debugger_ad_log_tab_error_code), codeText, R.color.gfp__ad__debugger_color_error)
        rows += DetailItem.KeyValue(getString(R.string.gfp__ad__debugger_ad_log_tab_error_message), errorMessage, R.color.gfp__ad__debugger_color_error)

        if (event.type == EventType.ADAPTER_ERROR_FIRED) {
            // The event JSON is parsed again for a top-level adapterClass; only the part after the
            // last dot is shown, and a name without a dot is shown whole.
            val adapterClass = try {
                JSONObject(event.json).optString("adapterClass", "")
                    .takeIf { it.isNotEmpty() }
                    ?.substringAfterLast('.')
            } catch (_: Exception) {
                null
            }
            if (adapterClass != null) {
                rows += DetailItem.KeyValue(getString(R.string.gfp__ad__debugger_ad_log_tab_adapter_class_name), adapterClass)
            }
        }

        return rows
    }

    private fun extractResponseFields(sortedEvents: List<AdCallEvent>): AdResponseFields {
        // Reads the same nested responseJson as formatViewableThreshold, but only the first entry
        // of its "ads" array.
        val responseEvent = sortedEvents.firstOrNull { it.type == EventType.RECEIVED_VALID_RESPONSE }
            ?: return AdResponseFields(null, null, null)
        return try {
            val responseJson = JSONObject(responseEvent.json).optString("responseJson").takeIf { it.isNotEmpty() }
                ?: return AdResponseFields(null, null, null)
            val ad = JSONObject(responseJson).optJSONArray("ads")?.optJSONObject(0)
                ?: return AdResponseFields(null, null, null)
            // Each empty string becomes null, so the summary shows "N/A" for it.
            AdResponseFields(
                connectionType = ad.optString("connectionType").takeIf { it.isNotEmpty() },
                renderType = ad.optString("renderType").takeIf { it.isNotEmpty() },
                creativeType = ad.optString("creativeType").takeIf { it.isNotEmpty() },
            )
        } catch (_: Exception) {
            AdResponseFields(null, null, null)
        }
    }

    private data class AdResponseFields(
        val connectionType: String?,
        val renderType: String?,
        val creativeType: String?,
    )

    /** CacheLoadAttempt와 같은 adCallId를 가진 이벤트만 반환한다. CacheLoadAttempt가 없으면 전체 이벤트를 반환. */
    private fun List<AdCallEvent>.filterByCacheLoadId(): List<AdCallEvent> {
        /**
         * Without a CACHE_LOAD_ATTEMPT the list passes through unchanged; with one, only events
         * sharing its adCallId remain.
         */
        val cacheLoadEvent = find { it.type == EventType.CACHE_LOAD_ATTEMPT } ?: return this
        val id = cacheLoadEvent.adCallId
        return filter { it.adCallId == id }
    }

    companion object {
        /**
         * buildErrorSections uses this set to choose which events get error sections.
         */
        val errorEventTypes = setOf(
            EventType.MEDIATION_ERROR,
            EventType.ADAPTER_ERROR_FIRED,
            EventType.REACHED_EMPTY,
            EventType.CACHE_PREFETCH_FAILED,
        )

        /**
         * formatViewableThreshold returns this text whenever the imp config cannot be read.
         */
        private const val DEFAULT_CACHE_SUMMARY = "50% / 1s (SDK default used)"
    }
}
