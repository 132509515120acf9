/*
 * Observes a group of views and forwards updates to a list of exposure contexts. The single-list
 * constructor builds a callback that hands each new entry to every context not yet invalidated.
 * internalCheck reduces an entry to its intersecting items and calls fire only when some remain.
 * The observer counts as invalidated once all contexts are.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import com.naver.ads.visibility.ViewObserverCallback

internal class ViewGroupImpressionObserver : AdViewObserverContext {

    private val viewGroupImpressionContexts: List<ExposureObserverContext>
    override var oldObserverEntry: ViewGroupObserverEntry = ViewGroupObserverEntry(emptyList())

    constructor(viewGroupImpressionContexts: List<ExposureObserverContext>) : this(
        ViewObserverCallback<ViewGroupObserverEntry> { oldEntry, newEntry ->
            checkViewGroupContexts(viewGroupImpressionContexts, oldEntry, newEntry)
        },
        viewGroupImpressionContexts,
    )

    constructor(
        callback: ViewObserverCallback<ViewGroupObserverEntry>,
        viewGroupImpressionContexts: List<ExposureObserverContext>,
    ) : super(callback) {
        this.viewGroupImpressionContexts = viewGroupImpressionContexts
    }

    override fun internalCheck(observerEntry: ViewGroupObserverEntry) {
        observerEntry.filter(IntersectingPredicate)
            .takeIf { it.hasItems() }
            ?.let { fire(it) }
    }

    /**
     * An empty list makes all() true, so an observer built with no contexts is invalidated at
     * once.
     */
    override fun isInvalidated(): Boolean = viewGroupImpressionContexts.all { it.isInvalidated() }

    internal object IntersectingPredicate : (ViewObserverEntryWithId) -> Boolean {
        override fun invoke(indexedEntry: ViewObserverEntryWithId): Boolean = indexedEntry.entry.isIntersecting
    }

    companion object {
        private fun checkViewGroupContexts(
            list: List<ExposureObserverContext>,
            oldEntry: ViewGroupObserverEntry,
            newEntry: ViewGroupObserverEntry,
        ) {
            // oldEntry is not used; each context sees only the new entry, and invalidated contexts
            // are skipped.
            list.forEach {
                if (!it.isInvalidated()) {
                    it.check(newEntry)
                }
            }
        }
    }
}
