/*
 * Four feedback states, with ordinals in declared order starting from IDLE.
 */
package com.naver.gfpsdk.internal.mediation.nativead

internal enum class FeedbackStatus {
    IDLE,
    CONFIRM,
    FEEDBACK,
    BLOCKED;
}
