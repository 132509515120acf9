// Stand-in for the base library's AbstractViewObserverContext (com.naver.ads): written from the callers in this project.
package com.naver.ads.visibility

/**
 * A condition checked by a [ViewObserver] on every measurement of its view. Subclasses decide in
 * [internalCheck] when to [fire] the callback. A context that reports [isInvalidated] is no
 * longer checked.
 */
abstract class AbstractViewObserverContext<T : ViewObserverEntry>(
    private val callback: ViewObserverCallback<T>,
) {
    /** The entry passed as "old" to the next callback; [fire] replaces it. */
    abstract var oldObserverEntry: T

    /** Time of the previous check, for subclasses that count visible time; 0 after [reset]. */
    protected var previousTimeMillis: Long = 0L

    abstract fun internalCheck(observerEntry: T)

    fun check(observerEntry: T) {
        internalCheck(observerEntry)
    }

    protected fun fire(observerEntry: T) {
        val old = oldObserverEntry
        oldObserverEntry = observerEntry
        callback.onFulfilled(old, observerEntry)
    }

    open fun isInvalidated(): Boolean = false

    /** Called when observing pauses or the app changes between foreground and background. */
    open fun reset(inBackground: Boolean) {
        previousTimeMillis = 0L
    }
}
