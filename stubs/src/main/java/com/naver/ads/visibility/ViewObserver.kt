// Stand-in for the base library's ViewObserver (com.naver.ads): written from the callers in this project.
package com.naver.ads.visibility

import android.graphics.Point
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference

/**
 * Watches how much of a view shows on screen and fires callbacks when their conditions are met.
 *
 * The visible part is measured from the view tree (attached, shown, [View.getGlobalVisibleRect];
 * window focus is not required) on every pre-draw, scroll and layout of the view's tree and on a
 * main-thread timer while observing. Unless observing is activated on background, a view of an
 * app in the background counts as not showing. Everything runs on the main thread.
 */
class ViewObserver private constructor(view: View) {

    private var viewRef = WeakReference(view)
    private val registrations = mutableListOf<Registration<*>>()
    private val handler = Handler(Looper.getMainLooper())
    private var observing = false
    private var activateOnBackground = false
    private var observedTreeObserver: ViewTreeObserver? = null

    private val tick = object : Runnable {
        override fun run() {
            check()
            if (observing) handler.postDelayed(this, CHECK_INTERVAL_MILLIS)
        }
    }
    private val preDrawListener = ViewTreeObserver.OnPreDrawListener {
        check()
        true
    }
    private val scrollChangedListener = ViewTreeObserver.OnScrollChangedListener { check() }
    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener { check() }
    private val attachStateListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            addTreeListeners(v)
            check()
        }

        override fun onViewDetachedFromWindow(v: View) {
            removeTreeListeners()
            check()
        }
    }
    private val backgroundCallback = BackgroundDetector.BackgroundStateChangeCallback { inBackground ->
        handler.post {
            if (observing) {
                registrations.forEach { it.context.reset(inBackground) }
                check()
            }
        }
    }

    /** Fires once when the view is attached to a window. */
    fun addAttachObserver(callback: ViewObserverCallback<DefaultViewObserverEntry>): ViewObserver =
        add(AttachContext(callback) { viewRef.get()?.isAttachedToWindow == true })

    /** Fires once when at least [px] pixels of the view have shown for [durationMillis] without a break. */
    fun addImpressionObserver(
        px: Int,
        durationMillis: Long,
        callback: ViewObserverCallback<DefaultViewObserverEntry>,
    ): ViewObserver = add(ImpressionContext(callback, setOf(durationMillis)) { it.intersectingPx >= px })

    /** Fires once when at least [ratio] of the view has shown for [durationMillis] without a break. */
    fun addImpressionObserver(
        ratio: Double,
        durationMillis: Long,
        callback: ViewObserverCallback<DefaultViewObserverEntry>,
    ): ViewObserver = add(ImpressionContext(callback, setOf(durationMillis)) { it.intersectingRatio >= ratio })

    /** Like the above for several durations; the callback learns which durations each firing met. */
    fun addImpressionObserver(
        ratio: Double,
        criteria: Set<Long>,
        callback: ImpressionObserverCallback,
    ): ViewObserver = add(ImpressionContext(callback, criteria, callback) { it.intersectingRatio >= ratio })

    /**
     * Fires whenever "at least [ratio] of the view shows" changes and the new state has held for
     * [durationMillis]; the new entry's isIntersecting is that state.
     */
    fun addInterestObserver(
        ratio: Double,
        durationMillis: Long,
        callback: ViewObserverCallback<DefaultViewObserverEntry>,
    ): ViewObserver = add(InterestContext(callback, ratio, durationMillis))

    /** Fires whenever the measured entry differs from the previous one. */
    fun addExposureChangeObserver(callback: ViewObserverCallback<DefaultViewObserverEntry>): ViewObserver =
        add(ExposureChangeContext(callback))

    private fun <T : ViewObserverEntry> add(
        context: AbstractViewObserverContext<T>,
        entryProvider: (View, Boolean) -> T,
    ): ViewObserver {
        registrations.add(Registration(context, entryProvider))
        return this
    }

    private fun add(context: AbstractViewObserverContext<DefaultViewObserverEntry>): ViewObserver =
        add(context, ::currentObserverEntry)

    /** Starts observing; with [activateOnBackground] the view is measured also while the app is in the background. */
    fun observe(activateOnBackground: Boolean = false) {
        val view = viewRef.get() ?: return
        this.activateOnBackground = activateOnBackground
        if (observing) {
            check()
            return
        }
        observing = true
        BackgroundDetector.register(view.context)
        BackgroundDetector.addCallback(backgroundCallback)
        view.addOnAttachStateChangeListener(attachStateListener)
        if (view.isAttachedToWindow) addTreeListeners(view)
        handler.post(tick)
    }

    /** Observes [view] instead of the current one, keeping the callbacks. */
    fun observe(view: View, activateOnBackground: Boolean) {
        if (viewRef.get() !== view) {
            unobserve()
            viewRef = WeakReference(view)
        }
        observe(activateOnBackground)
    }

    /** Stops observing and keeps the callbacks; [observe] resumes. */
    fun unobserve() {
        if (!observing) return
        observing = false
        handler.removeCallbacks(tick)
        BackgroundDetector.removeCallback(backgroundCallback)
        removeTreeListeners()
        viewRef.get()?.removeOnAttachStateChangeListener(attachStateListener)
        registrations.forEach { it.context.reset(BackgroundDetector.isInBackground()) }
    }

    /** Stops observing and drops the callbacks. */
    fun disconnect() {
        unobserve()
        registrations.clear()
    }

    private fun check() {
        if (!observing) return
        val view = viewRef.get()
        if (view == null) {
            disconnect()
            return
        }
        // Copied: a callback may add, remove or disconnect.
        val active = registrations.filter { !it.context.isInvalidated() }
        if (active.isEmpty() && registrations.isNotEmpty()) {
            unobserve()
            return
        }
        for (registration in active) {
            if (!observing) return
            registration.check(view, activateOnBackground)
        }
    }

    private fun addTreeListeners(view: View) {
        removeTreeListeners()
        val treeObserver = view.viewTreeObserver
        if (!treeObserver.isAlive) return
        treeObserver.addOnPreDrawListener(preDrawListener)
        treeObserver.addOnScrollChangedListener(scrollChangedListener)
        treeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        observedTreeObserver = treeObserver
    }

    private fun removeTreeListeners() {
        observedTreeObserver?.takeIf { it.isAlive }?.apply {
            removeOnPreDrawListener(preDrawListener)
            removeOnScrollChangedListener(scrollChangedListener)
            removeOnGlobalLayoutListener(globalLayoutListener)
        }
        observedTreeObserver = null
    }

    private class Registration<T : ViewObserverEntry>(
        val context: AbstractViewObserverContext<T>,
        private val entryProvider: (View, Boolean) -> T,
    ) {
        fun check(view: View, ignoreBackgroundState: Boolean) {
            context.check(entryProvider(view, ignoreBackgroundState))
        }
    }

    private abstract class DefaultContext(
        callback: ViewObserverCallback<DefaultViewObserverEntry>,
    ) : AbstractViewObserverContext<DefaultViewObserverEntry>(callback) {
        override var oldObserverEntry: DefaultViewObserverEntry = emptyEntry(false)
    }

    private class AttachContext(
        callback: ViewObserverCallback<DefaultViewObserverEntry>,
        private val isAttached: () -> Boolean,
    ) : DefaultContext(callback) {
        private var fired = false

        override fun internalCheck(observerEntry: DefaultViewObserverEntry) {
            if (isAttached()) {
                fired = true
                fire(observerEntry)
            }
        }

        override fun isInvalidated(): Boolean = fired
    }

    private class ImpressionContext(
        callback: ViewObserverCallback<DefaultViewObserverEntry>,
        criteria: Set<Long>,
        private val criteriaCallback: ImpressionObserverCallback? = null,
        private val isVisibleEnough: (DefaultViewObserverEntry) -> Boolean,
    ) : DefaultContext(callback) {
        private val remaining = criteria.toSortedSet()
        private var visibleSinceMillis = -1L

        override fun internalCheck(observerEntry: DefaultViewObserverEntry) {
            if (!observerEntry.isIntersecting || !isVisibleEnough(observerEntry)) {
                visibleSinceMillis = -1L
                return
            }
            val now = SystemClock.uptimeMillis()
            if (visibleSinceMillis < 0) visibleSinceMillis = now
            val met = remaining.filter { now - visibleSinceMillis >= it }.toSet()
            if (met.isNotEmpty()) {
                remaining.removeAll(met)
                fire(observerEntry)
                criteriaCallback?.onFulfilled(met)
            }
        }

        override fun isInvalidated(): Boolean = remaining.isEmpty()

        override fun reset(inBackground: Boolean) {
            super.reset(inBackground)
            visibleSinceMillis = -1L
        }
    }

    private class InterestContext(
        callback: ViewObserverCallback<DefaultViewObserverEntry>,
        private val ratio: Double,
        private val durationMillis: Long,
    ) : DefaultContext(callback) {
        private var interested = false
        private var changedSinceMillis = -1L

        override fun internalCheck(observerEntry: DefaultViewObserverEntry) {
            val candidate = observerEntry.isIntersecting && observerEntry.intersectingRatio >= ratio
            if (candidate == interested) {
                changedSinceMillis = -1L
                return
            }
            val now = SystemClock.uptimeMillis()
            if (changedSinceMillis < 0) changedSinceMillis = now
            if (now - changedSinceMillis >= durationMillis) {
                interested = candidate
                changedSinceMillis = -1L
                fire(observerEntry.withIntersecting(candidate))
            }
        }

        override fun reset(inBackground: Boolean) {
            super.reset(inBackground)
            changedSinceMillis = -1L
        }

        private fun DefaultViewObserverEntry.withIntersecting(value: Boolean) = DefaultViewObserverEntry(
            visibleRect, intersectingRatio, intersectingPx, value,
            isFullyIntersectingCenterHorizontal, isFullyIntersectingCenterVertical, inBackground,
        )
    }

    private class ExposureChangeContext(
        callback: ViewObserverCallback<DefaultViewObserverEntry>,
    ) : DefaultContext(callback) {
        override fun internalCheck(observerEntry: DefaultViewObserverEntry) {
            if (observerEntry != oldObserverEntry) fire(observerEntry)
        }
    }

    companion object {
        private const val CHECK_INTERVAL_MILLIS = 200L

        @JvmStatic
        fun addAttachObserver(view: View, callback: ViewObserverCallback<DefaultViewObserverEntry>): ViewObserver =
            ViewObserver(view).addAttachObserver(callback)

        @JvmStatic
        fun addImpressionObserver(
            view: View,
            px: Int,
            durationMillis: Long,
            callback: ViewObserverCallback<DefaultViewObserverEntry>,
        ): ViewObserver = ViewObserver(view).addImpressionObserver(px, durationMillis, callback)

        @JvmStatic
        fun addInterestObserver(
            view: View,
            ratio: Double,
            durationMillis: Long,
            callback: ViewObserverCallback<DefaultViewObserverEntry>,
        ): ViewObserver = ViewObserver(view).addInterestObserver(ratio, durationMillis, callback)

        @JvmStatic
        fun addExposureChangeObserver(
            view: View,
            callback: ViewObserverCallback<DefaultViewObserverEntry>,
        ): ViewObserver = ViewObserver(view).addExposureChangeObserver(callback)

        /** Observes [view] with a caller-made context, measured by [entryProvider] (view, ignoreBackgroundState). */
        @JvmStatic
        fun <T : ViewObserverEntry> addObserverContext(
            view: View,
            context: AbstractViewObserverContext<T>,
            entryProvider: (View, Boolean) -> T,
        ): ViewObserver = ViewObserver(view).add(context, entryProvider)

        /** Measures the visible part of [view] now. */
        @JvmStatic
        fun currentObserverEntry(view: View, ignoreBackgroundState: Boolean): DefaultViewObserverEntry {
            val inBackground = BackgroundDetector.isInBackground()
            if (inBackground && !ignoreBackgroundState) return emptyEntry(true)
            val width = view.width
            val height = view.height
            if (!view.isAttachedToWindow || !view.isShown || width <= 0 || height <= 0) {
                return emptyEntry(inBackground)
            }
            val visible = Rect()
            val offset = Point()
            if (!view.getGlobalVisibleRect(visible, offset) || visible.isEmpty) return emptyEntry(inBackground)

            val visibleArea = visible.width().toLong() * visible.height()
            val ratio = (visibleArea.toDouble() / (width.toLong() * height)).coerceAtMost(1.0)
            val whole = Rect(offset.x, offset.y, offset.x + width, offset.y + height)
            val centerX = whole.exactCenterX()
            val centerY = whole.exactCenterY()
            val fullyCenterHorizontal = visible.left <= whole.left && visible.right >= whole.right &&
                centerY >= visible.top && centerY <= visible.bottom
            val fullyCenterVertical = visible.top <= whole.top && visible.bottom >= whole.bottom &&
                centerX >= visible.left && centerX <= visible.right
            // Reported in the view's own coordinates.
            visible.offset(-offset.x, -offset.y)
            return DefaultViewObserverEntry(
                visible,
                ratio,
                visibleArea.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                true,
                fullyCenterHorizontal,
                fullyCenterVertical,
                inBackground,
            )
        }

        private fun emptyEntry(inBackground: Boolean) =
            DefaultViewObserverEntry(null, 0.0, 0, false, false, false, inBackground)
    }
}
