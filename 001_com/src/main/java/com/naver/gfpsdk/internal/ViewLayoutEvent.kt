package com.naver.gfpsdk.internal

/**
 * Represents a view layout tracking event.
 */
internal data class ViewLayoutEvent(
    val adCallId: String,
    val viewId: String,
    val timeMillis: Long,
    val type: ViewLayoutEventType,
    val json: String,
    val adType: String? = null,
)
