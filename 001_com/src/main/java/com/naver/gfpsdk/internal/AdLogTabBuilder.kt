/*
 * Turns a list of AdCallEvent records into the ordered debug ListItems for one ad-log screen: an
 * event timeline, an event checklist, cache-event entries and tracking-URL logs. buildTabs sorts
 * the events by priority and narrows them to the ad call of the first CACHE_LOAD_ATTEMPT. That
 * subset feeds the timeline, checklist and tracking-log builders, while the cache entries come
 * from the full sorted list. Most matching parses an event's json payload with JSONObject and
 * compares one string field (eventType, state or eventTrackingType), and a payload that fails to
 * parse counts as no match. Strings, JSON highlighting and time formatting come from the injected
 * functions, so the class itself needs no Android context.
 */
package com.naver.gfpsdk.internal

import android.net.Uri
import com.naver.gfpsdk.R
import com.naver.gfpsdk.internal.DebugItemAdapter.ListItem
import com.naver.gfpsdk.internal.EventTimelineView.TimelineEvent
import org.json.JSONObject

/**
 * Ad Log 탭의 UI 모델 생성을 담당하는 빌더 클래스.
 *
 * 현재 Ad Call의 이벤트만 필터링하여 체크리스트 탭과 컬렉션 탭을 독립적으로 구성합니다.
 * - 체크리스트: 현재 Ad Call의 이벤트 기반 체크박스
 * - Event Timeline: 현재 Ad Call의 이벤트 타임라인
 * - Event Logs: 현재 Ad Call의 트래킹 로그
 * - Cache Events: 전체 캐시 이벤트 (요청 단위 필터링과 무관)
 */
internal class AdLogTabBuilder(
    private val events: List<AdCallEvent>,
    private val getString: (Int) -> String,
    private val highlightJson: (String) -> CharSequence?,
    private val formatTime: (Long) -> String,
) {

    /**
     * Ad Log 탭에 표시할 Debug 아이템 리스트를 생성합니다.
     */
    fun buildTabs(): List<ListItem> {
        // With no events at all the screen gets nothing, not even the checklist; past this point
        // the checklist is always added.
        if (events.isEmpty()) return emptyList()

        // 1. 우선순위 정렬
        val sortedEvents = events.sortByPriority()

        // 2. 현재 Ad Call 이벤트만 필터링 (체크리스트, 타임라인, 로그에 사용)
        val currentAdCallEvents = filterByLoadAttempt(sortedEvents)

        // Sections go in a fixed order: timeline, checklist, cache events, event logs. Only the
        // checklist is added unconditionally, and each other section gets its label only when it
        // has entries.
        val result = mutableListOf<ListItem>()

        // 3. Event Timeline (현재 Ad Call)
        val timelineItems = buildTimelineItems(currentAdCallEvents)
        if (timelineItems.isNotEmpty()) {
            result.add(ListItem.Label(getString(R.string.gfp__ad__debugger_ad_log_tab_event_timeline)))
            result.add(ListItem.EventTimeline(timelineItems))
        }

        // 4. Checklist 탭 (현재 Ad Call)
        result.add(buildChecklistTab(currentAdCallEvents))

        // 5. Cache Events (전체 — 요청 단위 필터링과 무관)
        val errorLogs = buildErrorLogs(sortedEvents)
        // These entries are built from every sorted event, not from the current ad call subset, so
        // cache activity from other calls also appears here.
        if (errorLogs.isNotEmpty()) {
            result.add(ListItem.Label(getString(R.string.gfp__ad__debugger_ad_log_tab_cache_events)))
            result.addAll(errorLogs)
        }

        // 6. Event Logs 탭 — 트래킹 URL 로그 (현재 Ad Call)
        val eventLogs = buildTrackingLogs(currentAdCallEvents)
        if (eventLogs.isNotEmpty()) {
            result.add(ListItem.Label(getString(R.string.gfp__ad__debugger_ad_log_tab_event_logs)))
            result.addAll(eventLogs)
        }

        return result
    }

    /**
     * 이벤트 리스트에서 첫 번째 CACHE_LOAD_ATTEMPT와 같은 Ad Call의 이벤트만 필터링합니다.
     * CACHE_LOAD_ATTEMPT가 없으면 전체 이벤트를 반환합니다.
     */
    private fun filterByLoadAttempt(sortedEvents: List<AdCallEvent>): List<AdCallEvent> {
        // The anchor is the first CACHE_LOAD_ATTEMPT in priority order. For example, with events
        // of ad calls A (the attempt), B and A, only the two A events are kept. Without any
        // attempt, nothing is filtered and events of several calls may mix.
        val currentAdCallId = sortedEvents.firstOrNull { it.type == EventType.CACHE_LOAD_ATTEMPT }?.adCallId
            ?: return sortedEvents
        return sortedEvents.filter { it.adCallId == currentAdCallId }
    }

    // ========== Event Timeline ==========

    private data class FiredTimelineEvent(
        val displayName: String,
        val timeMillis: Long,
        val sequence: Int,
        val adapterEventType: String,
    )

    /**
     * Walks checklistLabels in order and collects every matching event per label, so one label can
     * appear several times. The result is then ordered by time, with sequence breaking ties.
     */
    private fun buildTimelineItems(events: List<AdCallEvent>): List<TimelineEvent> {
        val firedEvents = mutableListOf<FiredTimelineEvent>()

        for ((displayName, adapterEventType) in checklistLabels) {
            // 1. 먼저 AdEvent 레벨로 검색 (ON_LOAD, ADAPTER_EVENT_FIRED, ADAPTER_STATE_CHANGED)
            val matchedAdEvents = filterByAdapterEvent(events, adapterEventType)
            if (matchedAdEvents.isNotEmpty()) {
                matchedAdEvents.forEach { adEvent ->
                    firedEvents.add(FiredTimelineEvent(displayName, adEvent.timeMillis, adEvent.sequence, adapterEventType))
                }
                // Once a label has direct AdEvent matches, the tracking-event fallback is skipped,
                // so the same occurrence is not listed twice from both sources.
                continue
            }

            // 2. AdEvent 레벨에서 없으면 EVENT_TRACKING_FIRED 내부로 검색
            val matchedTrackingEvents = filterByTrackingType(events, adapterEventType)
            // Labels with no ADAPTER_EVENT_NAMES entry (ON_LOAD, LOADED, RENDERED) get nothing
            // from this fallback, so they only appear through direct matches.
            matchedTrackingEvents.forEach { event ->
                firedEvents.add(FiredTimelineEvent(displayName, event.timeMillis, event.sequence, adapterEventType))
            }
        }

        // 시간순 정렬 (동일 시간이면 sequence 순)
        val sorted = firedEvents.sortedWith(compareBy({ it.timeMillis }, { it.sequence }))

        /**
         * An empty timeline returns early, so buildTabs omits the section together with its label.
         */
        if (sorted.isEmpty()) return emptyList()

        val lastIndex = sorted.size - 1
        return sorted.mapIndexed { index, fired ->
            val dotColor = when {
                fired.adapterEventType == "OCCURRED_BOUNCE" -> R.color.gfp__ad__debugger_color_error
                index == lastIndex -> R.color.gfp__ad__debugger_color_pass
                else -> R.color.gfp__ad__debugger_color_cached
            }
            TimelineEvent(
                name = fired.displayName,
                timeText = formatTime(fired.timeMillis),
                colorRes = dotColor,
                isLast = index == lastIndex,
            )
        }
    }

    /**
     * EVENT_TRACKING_FIRED 이벤트 중 adapterEventType에 대응하는 eventTrackingType으로 필터링합니다.
     * AdEvent 레벨에서 찾지 못한 이벤트를 찾기 위해 사용.
     */
    private fun filterByTrackingType(events: List<AdCallEvent>, adapterEventType: String): List<AdCallEvent> {
        // Translates the adapter name into the tracking name, e.g. OCCURRED_VIEWABLE_IMPRESSION
        // becomes VIEWABLE_IMPRESSION. Unmapped names yield no events at all.
        val trackingType = ADAPTER_EVENT_NAMES[adapterEventType] ?: return emptyList()
        return events.filter { event ->
            if (event.type != EventType.EVENT_TRACKING_FIRED) return@filter false
            try {
                val json = JSONObject(event.json)
                // The empty default means a payload without eventTrackingType never equals a
                // mapped name, since every mapped value is non-empty.
                json.optString("eventTrackingType", "") == trackingType
            } catch (_: Exception) {
                false
            }
        }
    }

    // ========== Event Checklist ==========

    private fun filterByAdapterEvent(events: List<AdCallEvent>, adapterEventType: String): List<AdCallEvent> {
        // Three event kinds can match. An ON_LOAD event matches only the ON_LOAD label and ignores
        // its payload. ADAPTER_EVENT_FIRED compares the payload's eventType. ADAPTER_STATE_CHANGED
        // compares its state field.
        return events.filter { event ->
            when (event.type) {
                EventType.ON_LOAD -> adapterEventType == ON_LOAD_EVENT_TYPE
                EventType.ADAPTER_EVENT_FIRED -> {
                    try {
                        val json = JSONObject(event.json)
                        json.optString("eventType", "") == adapterEventType
                    } catch (_: Exception) {
                        false
                    }
                }
                EventType.ADAPTER_STATE_CHANGED -> {
                    // Only LOADED and RENDERED are accepted as states, so a state payload whose
                    // value equals some other label cannot match it. Other labels also skip JSON
                    // parsing here.
                    if (!STATE_EVENT_NAMES.contains(adapterEventType)) return@filter false
                    try {
                        val json = JSONObject(event.json)
                        json.optString("state", "") == adapterEventType
                    } catch (_: Exception) {
                        false
                    }
                }
                else -> false
            }
        }
    }

    /**
     * Only the cache category can be null and dropped by listOfNotNull; the other five are always
     * present, in this order, even when none of their rows fired.
     */
    private fun buildChecklistTab(matchedEvents: List<AdCallEvent>): ListItem.EventChecklist {
        val checker = EventChecker(matchedEvents)

        val categories = listOfNotNull(
            buildLifecycleCategory(checker),
            buildViewabilityCategory(checker),
            buildUserActionsCategory(checker),
            buildRewardedCategory(checker),
            buildCacheCategory(matchedEvents),
            buildErrorCategory(checker),
        )

        return ListItem.EventChecklist(categories = categories)
    }

    /**
     * Each query rescans the whole list and re-parses the JSON of every event of the relevant
     * type. A missing field reads as an empty string, and an unparsable payload counts as not
     * fired.
     */
    private class EventChecker(private val events: List<AdCallEvent>) {
        fun hasTrackingType(typeName: String): Boolean {
            return events.any { event ->
                if (event.type != EventType.EVENT_TRACKING_FIRED) return@any false
                try {
                    JSONObject(event.json).optString("eventTrackingType") == typeName
                } catch (_: Exception) {
                    false
                }
            }
        }

        fun hasAdapterEvent(eventType: String): Boolean {
            return events.any { event ->
                if (event.type != EventType.ADAPTER_EVENT_FIRED) return@any false
                try {
                    JSONObject(event.json).optString("eventType") == eventType
                } catch (_: Exception) {
                    false
                }
            }
        }
    }

    /**
     * Each row is fired when any current-call EVENT_TRACKING_FIRED payload carries the given
     * eventTrackingType.
     */
    private fun buildLifecycleCategory(checker: EventChecker) = DebugItemAdapter.ChecklistCategory(
        name = getString(R.string.gfp__ad__debugger_ad_log_tab_event_checklist_category_ad_lifecycle),
        events = listOf(
            DebugItemAdapter.ChecklistEvent(
                code = "sc/1",
                description = "Loaded",
                isFired = checker.hasTrackingType("ACK_IMPRESSION"),
            ),
            DebugItemAdapter.ChecklistEvent(
                code = "sc/10",
                description = "View Attached",
                isFired = checker.hasTrackingType("ATTACHED"),
            ),
            DebugItemAdapter.ChecklistEvent(
                code = "sc/11",
                description = "Rendered",
                isFired = checker.hasTrackingType("RENDERED_IMPRESSION"),
            ),
            DebugItemAdapter.ChecklistEvent(
                code = "sc/12",
                description = "Viewable Impression",
                isFired = checker.hasTrackingType("VIEWABLE_IMPRESSION"),
            ),
        ),
    )

    private fun buildViewabilityCategory(checker: EventChecker) = DebugItemAdapter.ChecklistCategory(
        name = getString(R.string.gfp__ad__debugger_ad_log_tab_event_checklist_category_viewability),
        events = listOf(
            DebugItemAdapter.ChecklistEvent(
                code = "vimp1px",
                description = "1px Impression",
                isFired = checker.hasTrackingType("V_IMP_1PX"),
            ),
            DebugItemAdapter.ChecklistEvent(
                code = "vimp100",
                description = "100% Impression",
                isFired = checker.hasTrackingType("V_IMP_100"),
            ),
            DebugItemAdapter.ChecklistEvent(
                code = "vimp100p",
                description = "100%+1s Impression",
                isFired = checker.hasTrackingType("V_IMP_100P"),
            ),
        ),
    )

    /**
     * Rows here use two sources: Clicked and Ad Opt-Out check the adapter eventType, while the
     * other rows check the tracking type. As a result MUTED is looked up both as an adapter event
     * and as a tracking event.
     */
    private fun buildUserActionsCategory(checker: EventChecker) = DebugItemAdapter.ChecklistCategory(
        name = getString(R.string.gfp__ad__debugger_ad_log_tab_event_checklist_category_user_actions),
        events = listOf(
            DebugItemAdapter.ChecklistEvent(
                code = "sc/3",
                description = "Clicked",
                isFired = checker.hasAdapterEvent("CLICKED"),
            ),
            DebugItemAdapter.ChecklistEvent(
                code = "sc/5",
                description = "Ad Opt-Out",
                isFired = checker.hasAdapterEvent("MUTED"),
            ),
            DebugItemAdapter.ChecklistEvent(
                code = "admute",
                description = "Ad Opt-Out Tracking",
                isFired = checker.hasTrackingType("MUTED"),
            ),
            DebugItemAdapter.ChecklistEvent(
                code = "priv",
                description = "Privacy Info",
                isFired = checker.hasTrackingType("PRIV"),
            ),
            DebugItemAdapter.ChecklistEvent(
                code = "bounce",
                description = "Bounce Back",
                isFired = checker.hasTrackingType("BOUNCE"),
            ),
        ),
    )

    private fun buildRewardedCategory(checker: EventChecker) = DebugItemAdapter.ChecklistCategory(
        name = getString(R.string.gfp__ad__debugger_ad_log_tab_event_checklist_category_rewarded_interstitial),
        events = listOf(
            DebugItemAdapter.ChecklistEvent(
                code = "sc/4",
                description = "Reward Complete",
                isFired = checker.hasTrackingType("COMPLETED"),
            ),
            DebugItemAdapter.ChecklistEvent(
                code = "close",
                description = "Closed",
                isFired = checker.hasTrackingType("CLOSED"),
            ),
        ),
    )

    private fun buildCacheCategory(matchedEvents: List<AdCallEvent>): DebugItemAdapter.ChecklistCategory? {
        // Calls without any cache event get no cache category instead of six unchecked rows. When
        // the call filter applied, the anchoring CACHE_LOAD_ATTEMPT is in the subset, so the
        // category always shows in that case.
        if (matchedEvents.none { CACHE_EVENT_TYPES.contains(it.type) }) return null

        // Unlike EventChecker, these rows test only the event type and never read the payload.
        fun hasEvent(type: EventType) = matchedEvents.any { it.type == type }

        return DebugItemAdapter.ChecklistCategory(
            name = getString(R.string.gfp__ad__debugger_ad_log_tab_event_checklist_category_cache_events),
            events = listOf(
                DebugItemAdapter.ChecklistEvent(
                    code = "cache_attempt",
                    description = "Cache Load Attempt",
                    isFired = hasEvent(EventType.CACHE_LOAD_ATTEMPT),
                ),
                DebugItemAdapter.ChecklistEvent(
                    code = "cache_hit",
                    description = "Cache Hit",
                    isFired = hasEvent(EventType.CACHE_HIT),
                ),
                DebugItemAdapter.ChecklistEvent(
                    code = "cache_miss",
                    description = "Cache Miss",
                    isFired = hasEvent(EventType.CACHE_MISS),
                ),
                DebugItemAdapter.ChecklistEvent(
                    code = "prefetch",
                    description = "Prefetch Triggered",
                    isFired = hasEvent(EventType.CACHE_PREFETCH_TRIGGERED),
                ),
                DebugItemAdapter.ChecklistEvent(
                    code = "prefetch_ok",
                    description = "Prefetch Success",
                    isFired = hasEvent(EventType.CACHE_PREFETCH_SUCCESS),
                ),
                DebugItemAdapter.ChecklistEvent(
                    code = "prefetch_fail",
                    description = "Prefetch Failed",
                    isFired = hasEvent(EventType.CACHE_PREFETCH_FAILED),
                ),
            ),
        )
    }

    /**
     * Fired when a current-call tracking payload names the matching error type.
     */
    private fun buildErrorCategory(checker: EventChecker) = DebugItemAdapter.ChecklistCategory(
        name = getString(R.string.gfp__ad__debugger_ad_log_tab_event_checklist_category_errors),
        events = listOf(
            DebugItemAdapter.ChecklistEvent(
                code = "sc/91",
                description = "Load Error",
                isFired = checker.hasTrackingType("LOAD_ERROR"),
            ),
            DebugItemAdapter.ChecklistEvent(
                code = "sc/92",
                description = "Start Error",
                isFired = checker.hasTrackingType("START_ERROR"),
            ),
            DebugItemAdapter.ChecklistEvent(
                code = "client",
                description = "Lazy Render Failed",
                isFired = checker.hasTrackingType("LAZY_RENDER_MEDIA_FAILED"),
            ),
        ),
    )

    /**
     * Re-sorts the filtered cache events with AdEventComparator, replacing the priority order.
     * Events whose type has no label resource are dropped.
     */
    private fun buildErrorLogs(sortedEvents: List<AdCallEvent>): List<ListItem.TextFoldable> {
        return sortedEvents
            .filter { it.type in AdLogSummarizer.getCacheEventTypes() }
            .sortedWith(AdEventComparator())
            .mapNotNull { event ->
                val labelRes = AdLogSummarizer.getEventLabelResource(event.type) ?: return@mapNotNull null
                val baseLabel = getString(labelRes)
                val label = try {
                    val json = JSONObject(event.json)
                    val error = json.optString("error", "").takeIf { it.isNotEmpty() }
                    // A non-empty error field is appended after the bracketed label: base label L
                    // with error E becomes "[L] E". A missing or empty error, or an unparsable
                    // payload, leaves the plain label.
                    if (error != null) "[$baseLabel] $error" else baseLabel
                } catch (_: Exception) {
                    baseLabel
                }
                ListItem.TextFoldable(
                    text1 = label,
                    text2 = formatTime(event.timeMillis),
                    more = if (event.json.trim().isEmpty() || event.json.trim() == "{}") null else highlightJson(event.json),
                    false,
                )
            }
    }

    /**
     * Keeps only tracking events with a parsable payload and a non-empty url; any others are
     * silently skipped. A url with host h and path /p and type RENDERED_IMPRESSION becomes
     * "[RENDERED_IMPRESSION] h/p".
     */
    private fun buildTrackingLogs(sortedAdCallEvents: List<AdCallEvent>): List<ListItem.TextFoldable> {
        return sortedAdCallEvents
            .filter { it.type == EventType.EVENT_TRACKING_FIRED }
            .mapNotNull { event ->
                val json = try {
                    JSONObject(event.json)
                } catch (_: Exception) {
                    return@mapNotNull null
                }

                val url = json.optString("url", "").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                val eventName = json.optString("eventTrackingType", "").takeIf { it.isNotEmpty() }
                val hostAndPath = toHostAndPath(url)

                val label = if (eventName != null) "[$eventName] $hostAndPath" else hostAndPath

                // Unlike cache entries, the highlighted payload is always attached as the
                // expandable body.
                ListItem.TextFoldable(
                    text1 = label,
                    text2 = formatTime(event.timeMillis),
                    more = highlightJson(event.json),
                )
            }
    }

    // ========== URL Utilities ==========

    private fun toHostAndPath(url: String): String {
        // Query and fragment are dropped to keep the label short. A url without a host, or one
        // that throws while parsing, is shown unchanged.
        return try {
            val uri = Uri.parse(url)
            val host = uri.host ?: return url
            val path = uri.path?.takeIf { it.isNotEmpty() } ?: ""
            "$host$path"
        } catch (_: Exception) {
            url
        }
    }

    companion object {
        private const val ON_LOAD_EVENT_TYPE = "ON_LOAD"
        private const val LOADED_EVENT_TYPE = "LOADED"
        private const val RENDERED_EVENT_TYPE = "RENDERED"

        /**
         * Decides whether the checklist shows the cache category at all.
         */
        private val CACHE_EVENT_TYPES = setOf(
            EventType.CACHE_LOAD_ATTEMPT,
            EventType.CACHE_HIT,
            EventType.CACHE_MISS,
            EventType.CACHE_PREFETCH_TRIGGERED,
            EventType.CACHE_PREFETCH_SUCCESS,
            EventType.CACHE_PREFETCH_FAILED,
        )

        /**
         * The only state values an ADAPTER_STATE_CHANGED event can match in the timeline.
         */
        private val STATE_EVENT_NAMES = setOf(LOADED_EVENT_TYPE, RENDERED_EVENT_TYPE)

        /**
         * Maps adapter event names from checklistLabels to the eventTrackingType used by the
         * timeline's fallback search. ON_LOAD, LOADED and RENDERED have no entry, so they have no
         * fallback.
         */
        private val ADAPTER_EVENT_NAMES = mapOf(
            "ATTACHED" to "ATTACHED",
            "OCCURRED_RENDERED_IMPRESSION" to "RENDERED_IMPRESSION",
            "OCCURRED_VIEWABLE_IMPRESSION" to "VIEWABLE_IMPRESSION",
            "CLICKED" to "CLICKED",
            "MUTED" to "MUTED",
            "OCCURRED_BOUNCE" to "BOUNCE",
            "COMPLETED" to "COMPLETED",
            "CLOSED" to "CLOSED",
        )

        /**
         * Pairs of timeline display name and adapter event name. This order is only the search
         * order, because the timeline is re-sorted by time. Unlike the other constants, it is not
         * private.
         */
        val checklistLabels = listOf(
            "Request" to ON_LOAD_EVENT_TYPE,
            "Loaded" to LOADED_EVENT_TYPE,
            "Rendered" to RENDERED_EVENT_TYPE,
            "Impression" to "OCCURRED_RENDERED_IMPRESSION",
            "Attached Impression" to "ATTACHED",
            "Viewable Impression" to "OCCURRED_VIEWABLE_IMPRESSION",
            "Click" to "CLICKED",
            "Muted" to "MUTED",
            "Bounce" to "OCCURRED_BOUNCE",
            "Completed" to "COMPLETED",
            "Closed" to "CLOSED",
        )
    }
}
