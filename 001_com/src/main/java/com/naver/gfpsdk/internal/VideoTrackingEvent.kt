package com.naver.gfpsdk.internal

/**
 * The events of a video ad that are reported to its OMID session (see
 * [OmidVisibilityTracker.onVideoEvent]).
 */
enum class VideoTrackingEvent {
    IMPRESSION,
    CLICK,
    ERROR,
    VD_1Q,
    VD_MID,
    VD_3Q,
    VD_COMPLETE,
    VD_PAUSE,
    VD_RESUME,
    VD_SKIP,
    VD_BUFFER_START,
    VD_BUFFER_END,
    VD_VOLUME_CHANGE,
    VD_FULLSCREEN,
    VD_NORMAL
}
