package com.naver.gfpsdk.internal

/**
 * Kinds of events logged across ad loading, waterfall, mediation adapters, video playback, image
 * loading and caching.
 */
enum class EventType {
    /**
     * 광고로드 시작
     */
    ON_LOAD,

    /**
     * 광고 요청
     */
    REQUEST,

    WATERFALL_REQUEST,

    WATERFALL_RECEIVED,

    /**
     * 성공응답
     */
    RECEIVED_VALID_RESPONSE,

    /**
     * 미디에이션 어댑터의 상태변경
     */
    ADAPTER_STATE_CHANGED,

    /**
     * 미디에이션 어댑터 이벤트
     */
    ADAPTER_EVENT_FIRED,

    /**
     * 미디에이션 어댑터 에러
     */
    ADAPTER_ERROR_FIRED,

    /**
     * 미디에이션 에러
     */
    MEDIATION_ERROR,

    /**
     * 광고소진
     */
    REACHED_EMPTY,

    VIDEO_VAST_REQUESTED,

    VIDEO_VAST_RECEIVED,

    VIDEO_MEDIA_PLAYED,

    /**
     * Image Url 로딩 에러 로그
     */
    IMAGE_LOAD_ERROR,

    /**
     * VAST 파싱 에러
     */
    VAST_PARSE_ERROR,

    /**
     * 광고 캐시 시도(로드)
     */
    CACHE_LOAD_ATTEMPT,

    /**
     * 광고 캐시 HIT
     */
    CACHE_HIT,

    /**
     * 광고 캐시 MISS
     */
    CACHE_MISS,

    /**
     * 광고 캐시 프리페치 시작
     */
    CACHE_PREFETCH_STARTED,
    CACHE_PREFETCH_TRIGGERED,
    CACHE_PREFETCH_SUCCESS,
    CACHE_PREFETCH_FAILED,

    EVENT_TRACKING_FIRED;
}
