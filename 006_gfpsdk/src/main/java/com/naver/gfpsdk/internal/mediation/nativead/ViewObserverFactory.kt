/*
 * Registers visibility observers on RecyclerView and GridLayout containers, each with a function
 * that snapshots which children intersect right now. Both snapshot functions take the observed
 * view and the ignoreBackgroundState flag. Each checks the children through
 * ViewObserver.currentObserverEntry, keeps only the intersecting ones, and wraps them with their
 * position in a ViewGroupObserverEntry. A view of the wrong type, or a RecyclerView without a
 * layout manager, yields an empty list rather than an error.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.view.View
import android.widget.GridLayout
import androidx.annotation.VisibleForTesting
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.naver.ads.visibility.ViewObserver

internal object ViewObserverFactory {

    fun observeRecyclerView(
        recyclerView: RecyclerView, context: AdViewObserverContext
    ): ViewObserver {
        return ViewObserver.addObserverContext(recyclerView, context, ::currentRecyclerViewObserverEntry)
    }

    fun observeGridLayout(
        gridLayout: GridLayout, context: AdViewObserverContext
    ): ViewObserver {
        return ViewObserver.addObserverContext(gridLayout, context, ::currentGridLayoutObserverEntry)
    }

    @VisibleForTesting
    internal fun currentGridLayoutObserverEntry(
        view: View,
        ignoreBackgroundState: Boolean
    ): ViewGroupObserverEntry {
        // A grid child's position is its index in child order, so children that do not intersect
        // leave gaps, such as 0 and 2 with 1 missing.
        val entries = (view as? GridLayout)
            ?.children
            ?.mapIndexedNotNull { index, child ->
                ViewObserver.currentObserverEntry(child, ignoreBackgroundState)
                    .takeIf { entry -> entry.isIntersecting }
                    ?.let { entry -> ViewObserverEntryWithId(index, entry) }
            }
            ?.toList()
            ?: emptyList()
        return ViewGroupObserverEntry(entries)
    }

    @VisibleForTesting
    internal fun currentRecyclerViewObserverEntry(
        view: View,
        ignoreBackgroundState: Boolean
    ): ViewGroupObserverEntry {
        val recyclerView = (view as? RecyclerView) ?: return ViewGroupObserverEntry(emptyList())
        val layoutManager = recyclerView.layoutManager ?: return ViewGroupObserverEntry(emptyList())

        // The LinkedHashMap keeps child order. Its keys are adapter positions, so if two children
        // report the same position, the later view replaces the earlier one.
        val visible = LinkedHashMap<Int, View>()
        for (index in 0 until layoutManager.itemCount) {
            // getChildAt can return null for an index, and those indexes are skipped.
            val childView = layoutManager.getChildAt(index)
            if (childView != null) {
                val position = layoutManager.getPosition(childView)
                visible[position] = childView
            }
        }

        // Here the id is the adapter position, not the child index. For example, attached children
        // at positions 5, 6 and 7 with only 6 intersecting give one entry with position 6.
        val entries = visible
            .mapNotNull { (position, childView) ->
                ViewObserver.currentObserverEntry(childView, ignoreBackgroundState)
                    .takeIf { entry -> entry.isIntersecting }
                    ?.let { entry -> ViewObserverEntryWithId(position, entry) }
            }

        return ViewGroupObserverEntry(entries)
    }
}
