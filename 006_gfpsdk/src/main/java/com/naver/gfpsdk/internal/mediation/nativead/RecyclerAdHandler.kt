/*
 * Defines recycler ad hooks with default behaviour: no-op callbacks, no items, not prerenderable
 * and slot index 0. Implementers override only what they need.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import androidx.recyclerview.widget.RecyclerView

internal interface RecyclerAdHandler {
    fun onRecycle() {
        // Does nothing by default
    }
    fun onAttach() {
        // Does nothing by default
    }

    fun getItems(): Collection<SlotItem> {
        return emptyList()
    }

    fun isPrerenderable(): Boolean = false
    fun findSlotIndex(parent: RecyclerView, slots: List<SlotResolvedAd>): Int = 0
}
