package com.naver.gfpsdk

/**
 * The stat attached to an error or a tracked event: sent as the `st` query of the trackers.
 */
enum class EventTrackingStatType {
    NORMAL,
    ERROR,
    NO_FILL,
    TIMEOUT
}
