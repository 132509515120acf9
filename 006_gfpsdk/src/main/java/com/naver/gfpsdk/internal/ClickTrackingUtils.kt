package com.naver.gfpsdk.internal

/**
 * Fires the click and impression trackers of NDA ads through the core's TrackerSender.
 */
internal object ClickTrackingUtils {

    @JvmStatic
    fun trackClick(trackers: List<AdEventTracker>) {
        TrackerSender.sendAll(trackers)
    }

    @JvmStatic
    fun track(url: String) {
        TrackerSender.sendGetRequest(url)
    }

    @JvmStatic
    fun track(trackers: List<AdEventTracker>) {
        TrackerSender.sendAll(trackers)
    }
}
