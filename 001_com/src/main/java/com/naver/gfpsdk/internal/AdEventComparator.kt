package com.naver.gfpsdk.internal

/**
 * Orders ad call events by time, and events of the same time by their sequence.
 */
internal class AdEventComparator : Comparator<AdCallEvent> {
    override fun compare(left: AdCallEvent, right: AdCallEvent): Int =
        compareValuesBy(left, right, { it.timeMillis }, { it.sequence })
}
