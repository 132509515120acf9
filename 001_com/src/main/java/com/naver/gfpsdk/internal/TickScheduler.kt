package com.naver.gfpsdk.internal

import android.os.Handler
import androidx.annotation.VisibleForTesting
import com.naver.ads.NasLogger

/**
 * A tiny periodic scheduler that posts ticks on the [Handler].
 *
 * Uses [ForegroundTimer] for elapsed time and [intervalMillis] as the scheduling period.
 */
internal class TickScheduler(
    private val handler: Handler,
    private val clock: ForegroundTimer,
    private val intervalMillis: Long,
    private val onTick: () -> Unit
) {
    /**
     * True only while tickRunnable is posted.
     */
    private var scheduled = false
    private var lastTickTime: Long = 0

    @VisibleForTesting
    fun getLastTickTime(): Long = lastTickTime

    @VisibleForTesting
    fun setLastTickTime(timeMillis: Long) {
        this.lastTickTime = timeMillis
    }

    fun schedule(fireImmediately: Boolean) {
        cancelPending()
        // Backdating by one interval makes the first delay 0: elapsed 5000 with interval 1000
        // stores 4000.
        lastTickTime =
            if (fireImmediately) clock.elapsedForegroundTime - intervalMillis
            else clock.elapsedForegroundTime
        scheduleNext()
    }

    /**
     * Keeps lastTickTime, so only the rest of the current interval is waited.
     */
    fun reschedule() {
        scheduleNext()
    }

    /**
     * Does not reset lastTickTime; a later reschedule continues from the last tick.
     */
    fun cancel() {
        cancelPending()
    }

    fun stop() {
        cancelPending()
    }

    /**
     * One instance, so removeCallbacks matches the posted runnable.
     */
    private val tickRunnable = Runnable { tick() }

    private fun scheduleNext() {
        // Cancelling first keeps at most one tick pending.
        cancelPending()
        val elapsed = clock.elapsedForegroundTime - lastTickTime
        // With interval 1000 and 300 ms since the last tick, the delay is 700. Overdue ticks run
        // at once, and a backwards clock waits at most one interval.
        val delay = (intervalMillis - elapsed).coerceIn(0, intervalMillis)
        handler.postDelayed(tickRunnable, delay)
        scheduled = true
    }

    private fun tick() {
        scheduled = false
        // re-arm regardless of onTick outcome, to keep cadence
        lastTickTime = clock.elapsedForegroundTime
        // robust execution: one bad callback must not stop the loop
        try {
            onTick()
        } catch (t: Throwable) {
            NasLogger.d(LOG_TAG, "onTick failed; continuing cadence: %s", t)
        }
        scheduleNext()
    }

    private fun cancelPending() {
        if (!scheduled) return
        handler.removeCallbacks(tickRunnable)
        scheduled = false
    }

    private companion object {
        val LOG_TAG = TickScheduler::class.java.simpleName
    }
}
