package com.naver.gfpsdk.internal

import android.net.Uri

/**
 * One tracker URL. A one-time tracker is sent once; any other is sent on every event.
 */
abstract class AdEventTracker {
    abstract val uri: String
    abstract val oneTime: Boolean
    abstract var fired: Boolean

    /**
     * The path of the ad the tracker was copied for (see [AdEventTrackerMap.withPostfix]); empty
     * for none.
     */
    abstract var postfixPath: String

    /**
     * The URL to send instead of [uri]: the uri with the postfix path appended, or null when there
     * is no postfix.
     */
    val label: String?
        get() = postfixPath.takeIf { it.isNotBlank() }?.let {
            Uri.parse(uri).buildUpon().appendEncodedPath(it.trim('/')).build().toString()
        }

    /**
     * A path segment to add to the sent URL: none, the postfix is already in [label].
     */
    val type: String?
        get() = null

    fun isCompleted(): Boolean = fired

    fun isReady(): Boolean = oneTime

    /**
     * Marks the tracker as sent.
     */
    fun play() {
        fired = true
    }

    /**
     * The event a tracker list is kept for.
     */
    interface TrackerKey {
        val key: String
        val oneTime: Boolean
        var progress: Boolean
    }
}
