package com.naver.gfpsdk.internal.mediation.nda.fullscreen

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Whether a full-screen video suspends its playback (keeping the last frame) and hides it once the
 * ad has ended. Off unless set.
 */
internal object SuspendFlags {
    private val suspendOnEnd = AtomicBoolean(false)

    fun get(): AtomicBoolean = suspendOnEnd
}
