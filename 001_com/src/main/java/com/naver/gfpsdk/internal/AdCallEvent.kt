/*
 * Immutable ad call event record; unit id, error flag and sequence are optional.
 */
package com.naver.gfpsdk.internal

data class AdCallEvent(
    val adCallId: String,
    val timeMillis: Long,
    val type: EventType,
    val json: String,
    val unitId: String? = null,
    val isError: Boolean = false,
    val sequence: Int = 0
)
