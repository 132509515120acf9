/*
 * Tracker keys for the collapse, expand, resume and pause control buttons, each one-time and
 * initially not a progress event.
 */
package com.naver.gfpsdk.internal

internal enum class ControlButtonType(override val key: String) : AdEventTracker.TrackerKey {

    /**
     * 축소 버튼 이벤트
     */
    COLLAPSE("collapse"),

    EXPAND("expand"),

    /**
     * 플레이 버튼 이벤트
     */
    RESUME_BTN("resumeBtn"),

    PAUSE_BTN("pauseBtn");

    override val oneTime = true

    override var progress: Boolean = false
}
