/*
 * Tracks total foreground time on the monotonic elapsedRealtime clock. foregroundStartedAt holds
 * the start of the current foreground span, or 0 while in background. stopForeground adds the
 * closed span to accumulatedForegroundTime, and elapsedForegroundTime adds any open span when
 * read.
 */
package com.naver.gfpsdk.internal

import android.os.SystemClock
import androidx.annotation.VisibleForTesting
import java.util.concurrent.atomic.AtomicLong

internal class ForegroundTimer(initiallyForeground: Boolean) {
    @VisibleForTesting
    fun getAccumulatedForegroundTime(): AtomicLong {
        return accumulatedForegroundTime
    }

    private val accumulatedForegroundTime = AtomicLong()

    @VisibleForTesting
    fun getForegroundStartedAt(): AtomicLong {
        return foregroundStartedAt
    }

    private val foregroundStartedAt: AtomicLong

    init {
        foregroundStartedAt =
            AtomicLong(if (initiallyForeground) SystemClock.elapsedRealtime() else 0)
    }

    val isForeground: Boolean
        get() = foregroundStartedAt.get() != 0L

    fun startForeground() {
        // Only sets the start while stopped, so a second call keeps the first start time.
        foregroundStartedAt.compareAndSet(0, SystemClock.elapsedRealtime())
    }

    fun stopForeground() {
        //getAndSet must be before getting current time.
        val startedAt = foregroundStartedAt.getAndSet(0)
        // Stopping while already stopped adds nothing.
        if (startedAt == 0L) {
            return
        }
        accumulatedForegroundTime.addAndGet(
            (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0L)
        )
    }

    val elapsedForegroundTime: Long
        get() {
            val startedAt = foregroundStartedAt.get()
            val accumulatedTime = accumulatedForegroundTime.get()
            //do not getCurrentTime every time
            return if (startedAt == 0L) {
                accumulatedTime
            } else accumulatedTime + (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0L)
        }
}
