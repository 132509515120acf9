package com.naver.gfpsdk.internal

/**
 * The tracker lists of one ad, by event.
 */
open class EventTrackerContainer {
    internal val trackers = AdEventTrackerMap()

    /**
     * An event without trackers gives an empty list.
     */
    fun getTrackers(type: AdEventTracker.TrackerKey): List<AdEventTracker> = trackers.getOrEmpty(type)
}

/**
 * The tracker lists of an [EventTracking], by event.
 */
class TrackersByType : EventTrackerContainer() {

    fun addTrackers(type: AdEventTracker.TrackerKey, eventTrackers: List<AdEventTracker>) {
        trackers.addAll(type, eventTrackers)
    }

    /**
     * Copies of these trackers, not yet fired, for the ad with the given tracker key: each is sent
     * with the key as a path added to its URL (none for an empty key).
     */
    fun trackersFor(trackerKey: String): EventTrackerContainer = EventTrackerContainer().also { container ->
        trackers.forEach { (key, eventTrackers) -> container.trackers.addAll(key, eventTrackers) }
        container.trackers.withPostfix(trackerKey)
    }
}
