// Stand-in for the base library's ViewObserverCallback (com.naver.ads): written from the callers in this project.
package com.naver.ads.visibility

/** Called on the main thread with the entry before and the entry that fulfilled the condition. */
fun interface ViewObserverCallback<T : ViewObserverEntry> {
    fun onFulfilled(oldEntry: T, newEntry: T)
}
