package com.naver.gfpsdk.internal.mediation.nda.fullscreen

import java.util.concurrent.atomic.AtomicBoolean

/**
 * State shared by the views of the full-screen ad being shown.
 */
internal object FullScreenAdState {
    /**
     * Set when a companion view has selected a companion to show, cleared when that companion
     * fails; the overlay reads it to know whether an end card follows the video.
     */
    val companionAdSelected = AtomicBoolean(false)
}
