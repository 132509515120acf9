package com.naver.gfpsdk.internal

import org.json.JSONObject

/**
 * 프리패치 대기와 소모 이벤트를 매칭하는 전용 객체입니다.
 *
 * ### 매칭 우선순위
 *
 * **1차 – 타임스탬프 매칭** (`cachedTimeMillis` 기반)
 *
 * [EventType.CACHE_HIT] 이벤트의 payload에 포함된 `cachedTimeMillis`는 광고가 캐시에 저장된 시점의
 * 타임스탬프입니다. 이를 [EventType.CACHE_PREFETCH_SUCCESS] 이벤트의 시각([PrefetchInfo.successTimeMillis])과
 * 비교하여, 두 값의 차이가 [MATCH_TOLERANCE_MILLIS](5000ms) 이내인 경우 매칭합니다.
 *
 * **2차 – 시간 순서 fallback** (타임스탬프 매칭에 실패한 경우)
 *
 * [EventType.CACHE_HIT] 이벤트에서 `cachedTimeMillis`를 파싱할 수 없거나 허용 범위 내 후보가 없으면
 * adUnitId를 기준으로 요청 순서(`timeMillis`)대로 매칭합니다.
 *
 * 이러한 2단계 전략으로 타임스탬프 매칭을 우선 시도하고,
 * 정보가 부족한 경우 fallback으로 보완합니다.
 */
internal object AdPrefetchMatcher {

    /**
     * One entry per adCallId that has a CACHE_PREFETCH_SUCCESS event. successTimeMillis comes from
     * the first such event in that group.
     */
    data class PrefetchInfo(
        val adCallId: String,
        val unitId: String?,
        val successTimeMillis: Long
    )

    data class TriggerInfo(
        val adCallId: String,
        val unitId: String?,
        val hitTimeMillis: Long,
        val cachedTimeMillis: Long?
    )

    /**
     * consumedPrefetchMap maps a prefetch adCallId to the hit adCallId that used it, and
     * triggerToPrefetchMap is the reverse. Each prefetch is consumed at most once.
     */
    data class ConsumptionResult internal constructor(
        val consumedPrefetchMap: Map<String, String>,
        val triggerToPrefetchMap: Map<String, String>
    ) {
        companion object {
            val empty = ConsumptionResult(emptyMap(), emptyMap())
        }
    }

    const val MATCH_TOLERANCE_MILLIS = 5_000L

    fun buildConsumptionResult(allEvents: List<AdCallEvent>): ConsumptionResult {
        val eventsByAdCallId = allEvents.groupBy { it.adCallId }

        // 1) prefetch 성공 이벤트 수집 (adCallId + unitId + successTimeMillis)
        val prefetchInfos = eventsByAdCallId.mapNotNull { (adCallId, events) ->
            val successEvent = events.firstOrNull { it.type == EventType.CACHE_PREFETCH_SUCCESS }
                ?: return@mapNotNull null
            val unitId = findAdUnitId(events)
            PrefetchInfo(adCallId, unitId, successEvent.timeMillis)
        }

        // With no prefetch or no hit there is nothing to pair, so the shared empty result is
        // returned.
        if (prefetchInfos.isEmpty()) return ConsumptionResult.empty

        // 2) Hit 이벤트 수집 (adCallId + unitId + hitTimeMillis + cachedTimeMillis)
        val hitInfos = eventsByAdCallId.mapNotNull { (adCallId, events) ->
            val hitEvent = events.firstOrNull { it.type == EventType.CACHE_HIT }
                ?: return@mapNotNull null
            val unitId = findAdUnitId(events)
            val cachedTimeMillis = parseCachedTimeMillis(hitEvent)
            TriggerInfo(adCallId, unitId, hitEvent.timeMillis, cachedTimeMillis)
        }

        if (hitInfos.isEmpty()) return ConsumptionResult.empty

        // 3) 매칭 우선순위:
        //    ① cachedTimeMillis ↔ successTimeMillis 타임스탬프 매칭
        //    ② unitId + 요청 순서(timeMillis) 순서 fallback
        val sortedHits = hitInfos.sortedBy { it.hitTimeMillis }
        // Both collections hold the same PrefetchInfo objects, so a match must be removed from
        // both. Otherwise the timestamp pass or the fallback could hand it out twice.
        val remainingPrefetches = prefetchInfos.toMutableList()
        // A prefetch whose unitId is null never enters a queue, so only a timestamp match can
        // consume it. Each queue is sorted oldest success first.
        val prefetchQueues: Map<String, MutableList<PrefetchInfo>> = prefetchInfos
            .filter { it.unitId != null }
            .groupBy { it.unitId!! }
            .mapValues { (_, list) ->
                list.sortedBy { it.successTimeMillis }
                    .toMutableList()
            }

        val consumedPrefetchMap = mutableMapOf<String, String>()
        val triggerMap = mutableMapOf<String, String>()

        for (hit in sortedHits) {
            // Hits go in hitTimeMillis order, so an earlier hit claims a candidate before a later
            // one can.
            val matchedPrefetch = findMatchingPrefetch(hit, remainingPrefetches, prefetchQueues) ?: continue
            remainingPrefetches.remove(matchedPrefetch)
            // unitId may be null here, and the lookup then finds no queue.
            prefetchQueues[matchedPrefetch.unitId]?.remove(matchedPrefetch)
            consumedPrefetchMap[matchedPrefetch.adCallId] = hit.adCallId
            triggerMap[hit.adCallId] = matchedPrefetch.adCallId
        }

        return ConsumptionResult(consumedPrefetchMap, triggerMap)
    }

    /**
     * Hit 이벤트에 대해 가장 적합한 프리패치를 찾습니다.
     *
     * 1. [cachedTimeMillis][TriggerInfo.cachedTimeMillis]가 있으면 [successTimeMillis][PrefetchInfo.successTimeMillis]와의 차이가 [MATCH_TOLERANCE_MILLIS] 이내인 후보 중 가장 가까운 것을 선택.
     * 2. 후보가 없으면 adUnitId 기준으로 [hitTimeMillis][TriggerInfo.hitTimeMillis]보다 먼저 성공한 첫 번째 후보를 선택.
     */
    private fun findMatchingPrefetch(
        hit: TriggerInfo,
        remainingPrefetches: List<PrefetchInfo>,
        prefetchQueues: Map<String, MutableList<PrefetchInfo>>
    ): PrefetchInfo? {
        // 1순위: cachedTimeMillis ↔ successTimeMillis 타임스탬프 매칭
        val hitCachedTime = hit.cachedTimeMillis
        if (hitCachedTime != null) {
            // The tolerance is inclusive. Example: cachedTimeMillis 10_000 with successes at
            // 12_000 and 16_000 gives gaps of 2000 and 6000, so only the first is a candidate.
            val candidates = remainingPrefetches.filter { prefetch ->
                kotlin.math.abs(hitCachedTime - prefetch.successTimeMillis) <= MATCH_TOLERANCE_MILLIS
            }
            // 가장 시간 차이가 작은 후보 = 동일 광고 확률 높음
            val best = candidates.minByOrNull { kotlin.math.abs(hitCachedTime - it.successTimeMillis) }
            if (best != null) return best
        }

        // 2순위: adUnitId 기준 + 요청 순서(hitTimeMillis 이전에 성공한 첫 번째 후보)
        val unitId = hit.unitId ?: return null
        val queue = prefetchQueues[unitId] ?: return null
        // The comparison is strict, so a prefetch that succeeded in the same millisecond as the
        // hit is skipped. Because the queue is sorted, the oldest earlier success wins.
        return queue.firstOrNull { it.successTimeMillis < hit.hitTimeMillis }
    }

    private fun findAdUnitId(events: List<AdCallEvent>): String? {
        // The event's own unitId is preferred. Otherwise adParam.adUnitId from the ON_LOAD JSON is
        // used, where an empty string or malformed JSON yields null.
        return events.firstOrNull { it.unitId != null }?.unitId
            ?: events.firstOrNull { it.type == EventType.ON_LOAD }
                ?.let { event ->
                    try {
                        JSONObject(event.json).optJSONObject("adParam")
                            ?.optString("adUnitId")
                            ?.takeIf { it.isNotEmpty() }
                    } catch (e: Exception) {
                        null
                    }
                }
    }

    /**
     * Hit 이벤트 payload의 `cachedTimeMillis` 필드를 파싱합니다.
     * 필드가 없거나 0 이하이거나 파싱할 수 없으면 `null`을 반환합니다.
     */
    private fun parseCachedTimeMillis(hitEvent: AdCallEvent): Long? {
        return try {
            val json = JSONObject(hitEvent.json)
            // A missing field becomes -1, and any value of 0 or less is turned into null so the
            // hit falls back to unit-order matching.
            json.optLong("cachedTimeMillis", -1L).takeIf { it > 0 }
        } catch (e: Exception) {
            null
        }
    }
}
