/*
 * Groups ad event trackers by key in insertion order, each key holding a growable list; add and
 * addAll create the list on first use, getOrEmpty reads without inserting, and withPostfix
 * rewrites the stored lists in place and returns the same map.
 */
package com.naver.gfpsdk.internal

import com.naver.gfpsdk.internal.AdEventTracker.TrackerKey

internal class AdEventTrackerMap :
    MutableMap<TrackerKey, MutableList<AdEventTracker>> by linkedMapOf<TrackerKey, MutableList<AdEventTracker>>() {

    fun add(key: TrackerKey, eventTracker: AdEventTracker): MutableList<AdEventTracker> {
        return getOrPut(key) { mutableListOf() }.also {
            it.add(eventTracker)
        }
    }

    fun addAll(key: TrackerKey, eventTrackers: List<AdEventTracker>): MutableList<AdEventTracker> {
        return getOrPut(key) { mutableListOf() }.also {
            it.addAll(eventTrackers)
        }
    }

    /**
     * A missing key gets a fresh list that is not stored, so adding to it leaves the map
     * unchanged.
     */
    fun getOrEmpty(key: TrackerKey): MutableList<AdEventTracker> {
        return get(key) ?: mutableListOf()
    }

    fun withPostfix(postfix: String): AdEventTrackerMap {
        for ((key, eventTrackers) in this) {
            this[key] = eventTrackers.map { tracker ->
                when (tracker) {
                    is NativeVideoTracker -> tracker.copy(fired = false, postfixPath = postfix)
                    is NativeImageTracker -> tracker.copy(fired = false, postfixPath = postfix)
                    else -> tracker
                }
            }.toMutableList()
        }
        return this
    }
}
