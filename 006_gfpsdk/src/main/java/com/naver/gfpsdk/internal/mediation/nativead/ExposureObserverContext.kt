/*
 * Tracks how long each child position of an observed view group has been visible enough, and
 * passes the children that reach the required time to the callback. On each internalCheck, the
 * time since the previous check is added only to children that pass the pixel or ratio test.
 * Exposure time therefore builds up across checks and is not cleared when a child drops below the
 * test. The callback fires only when the set of qualifying children changes. In oneTime mode a
 * fired position is excluded from later checks, and the context reports itself invalidated once
 * all childViewCount positions have fired.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.os.SystemClock
import androidx.annotation.FloatRange
import androidx.annotation.VisibleForTesting
import com.naver.ads.visibility.ViewObserverCallback

internal class ExposureObserverContext(
    callback: ViewObserverCallback<ViewGroupObserverEntry>,
    private val childViewCount: Int,
    private val visibilityTimeMillis: Long,
    private val visibilityPx: Int = VisibilityParameter.UNSET,
    @FloatRange(from = 0.0, to = 1.0)
    private val visibilityRatio: Double = VisibilityParameter.DEFAULT_RATIO,
    private val oneTime: Boolean = true
) : AdViewObserverContext(callback) {

    @VisibleForTesting
    internal val visibleTimeMap: MutableMap<Int, Long> = HashMap(childViewCount)
    @VisibleForTesting
    internal val firedMap: MutableMap<Int, Boolean> = HashMap(childViewCount)
    override var oldObserverEntry: ViewGroupObserverEntry = ViewGroupObserverEntry(emptyList<ViewObserverEntryWithId>())

    private var lastCount: Int = 0

    override fun internalCheck(observerEntry: ViewGroupObserverEntry) {
        val currentTime = SystemClock.uptimeMillis()
        // No time is added when previousTimeMillis is not positive, as on a first check.
        val elapsedTime = if (previousTimeMillis > 0) {
            currentTime - previousTimeMillis
        } else {
            0L
        }

        val visibleEntry = observerEntry.filter {
            // accumulateTime runs only for entries that pass isVisibleEnough, because && stops at
            // the first false.
            isVisibleEnough(it) && accumulateTime(it, elapsedTime)
        }

        previousTimeMillis = currentTime

        // Firing is skipped for an empty set and for a set whose id hash equals the last fired
        // one, so the same children staying visible fire once.
        if (visibleEntry.hasItems() && visibleEntry.getItemIdsHash() != lastCount) {
            lastCount = visibleEntry.getItemIdsHash()

            fire(visibleEntry)
        }
    }

    @VisibleForTesting
    internal fun isVisibleEnough(entry: ViewObserverEntryWithId): Boolean {
        // UNSET selects the ratio test; any other visibilityPx switches to a pixel test, and the
        // ratio is ignored.
        val visibilityCondition = if (visibilityPx == VisibilityParameter.UNSET) {
            entry.entry.intersectingRatio >= visibilityRatio
        } else {
            entry.entry.intersectingPx >= visibilityPx
        }

        // In oneTime mode an already fired position never passes again.
        return visibilityCondition && !(oneTime && firedMap[entry.position] ?: false)
    }

    @VisibleForTesting
    internal fun accumulateTime(entry: ViewObserverEntryWithId, timeDiff: Long): Boolean {
        visibleTimeMap[entry.position] = (visibleTimeMap[entry.position] ?: 0L) + timeDiff

        // With a 1000 ms threshold and checks 400 ms apart starting from a first check, totals run
        // 0, 400, 800, 1200, so the entry qualifies on the fourth check and is marked fired.
        return if (visibleTimeMap[entry.position] ?: 0L >= visibilityTimeMillis) {
            firedMap[entry.position] = true
            true
        } else {
            false
        }
    }

    override fun isInvalidated(): Boolean {
        // Never true when oneTime is false, so repeated exposures keep being tracked.
        return oneTime && firedMap.values.size == childViewCount && firedMap.values.all { it }
    }

    override fun reset(inBackground: Boolean) {
        super.reset(inBackground)

        // This override clears only the previous entry; visibleTimeMap, firedMap and lastCount
        // keep their values.
        oldObserverEntry = ViewGroupObserverEntry(emptyList())
    }

    private object VisibilityParameter {
        const val UNSET = Int.MIN_VALUE
        const val DEFAULT_RATIO = 0.0
    }
}
