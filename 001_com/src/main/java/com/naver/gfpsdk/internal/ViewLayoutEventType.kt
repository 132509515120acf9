package com.naver.gfpsdk.internal

/**
 * Kinds of [ViewLayoutEvent].
 */
internal enum class ViewLayoutEventType {
    /**
     * The layout and a snapshot of an ad view were captured (see [ViewHierarchyCapturer]).
     */
    CAPTURED_LAYOUT,
}
