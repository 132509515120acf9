/*
 * Groups the visibility entries of a view group's items and derives summaries from them. filter
 * returns a new instance and leaves this one unchanged.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import com.naver.ads.visibility.ViewObserverEntry

internal data class ViewGroupObserverEntry(
    val itemObserverEntries: List<ViewObserverEntryWithId>,
) : ViewObserverEntry {

    fun filter(predicate: (ViewObserverEntryWithId) -> Boolean): ViewGroupObserverEntry =
        ViewGroupObserverEntry(itemObserverEntries.filter(predicate))

    fun hasItems(): Boolean = itemObserverEntries.isNotEmpty()

    /**
     * Sorting first makes the hash independent of order: positions 3,1 and 1,3 both hash the
     * string "1,3".
     */
    fun getItemIdsHash(): Int =
        itemObserverEntries
            .map { it.position }
            .sorted()
            .joinToString(",")
            .hashCode()

    /**
     * Gives the positions of items whose entry intersects, with duplicates collapsed.
     */
    fun getVisibleItemIds(): Set<Int> =
        itemObserverEntries
            .filter { it.entry.isIntersecting() }
            .map { it.position }
            .toSet()
}
