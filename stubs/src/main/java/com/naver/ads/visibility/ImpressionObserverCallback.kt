// Stand-in for the base library's ImpressionObserverCallback (com.naver.ads): written from the callers in this project.
package com.naver.ads.visibility

/**
 * Callback of an impression observer with several duration criteria: after the entry callback,
 * [onFulfilled] receives the durations (ms) that were met at that check.
 */
interface ImpressionObserverCallback : ViewObserverCallback<DefaultViewObserverEntry> {
    fun onFulfilled(criteria: Set<Long>)
}
