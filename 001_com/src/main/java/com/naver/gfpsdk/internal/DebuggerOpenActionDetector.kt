/*
 * Turns multi-finger gestures on an ad view into an ad debugger launch, only while the debugger is
 * enabled. onTouch sends move events to handleMotionEvent and clears the timer on up or cancel.
 * Timing is kept in patternStartTime, where -1 means no gesture is running. When the gesture
 * qualifies, onPatternDetected shows the debugger with the id from findAdCallId, and
 * cancelTouchEvent then ends the gesture.
 */
package com.naver.gfpsdk.internal

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import com.naver.ads.NasLogger
import com.naver.gfpsdk.GfpAd
import com.naver.gfpsdk.GfpAdDebugger

/**
 * Opens the ad debugger when at least three pointers are held on the ad view
 * and moved for longer than two seconds.
 */
open class DebuggerOpenActionDetector(private val adView: View) : View.OnTouchListener {
    companion object {
        private const val TAG = "GfpAdDebuggerOpenActionDetector"
        private const val PATTERN_DURATION_MS = 2000
        private const val REQUIRED_POINTER_COUNT = 3
    }

    /**
     * Set to -1 whenever the gesture is broken or completed.
     */
    private var patternStartTime = -1L

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        try {
            if (GfpAdDebugger.isEnabled()) {
                when (event.actionMasked) {
                    MotionEvent.ACTION_MOVE -> {
                        handleMotionEvent(event)
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        patternStartTime = -1L
                    }
                }
            }
        } catch (t: Throwable) {
            // Errors are logged and swallowed, so the event is still consumed.
            NasLogger.d(TAG, "exception in onTouch: %s", t)
        }
        // do not click on the ad
        return true
    }

    open fun onPatternDetected() {
        val adCallId = findAdCallId(adView)
        GfpAdDebugger.show(adView.context, adCallId)
    }

    internal fun handleMotionEvent(event: MotionEvent) {
        // The gap must be strictly greater: starting at 1000, an event at 3000 does nothing, while
        // one at 3001 fires. Dropping below three pointers restarts the timer.
        if (REQUIRED_POINTER_COUNT <= event.pointerCount) {
            if (patternStartTime < 0) {
                patternStartTime = event.eventTime
            }
            if (PATTERN_DURATION_MS < event.eventTime - patternStartTime) {
                onPatternDetected()
                // The cancel is dispatched before the reset, so the next launch needs another full
                // two seconds.
                cancelTouchEvent()
                patternStartTime = -1L
            }
        } else {
            patternStartTime = -1L
        }
    }

    internal fun findAdCallId(view: View): String? {
        // AdDebugInfoProvider is checked first, so it wins when the view implements both types.
        if (view is AdDebugInfoProvider) {
            return view.getAdCallIdForDebugger()
        }
        if (view is GfpAd) {
            return view.adCallId
        }
        return null
    }

    internal fun cancelTouchEvent(view: View = adView) {
        val motionEvent = MotionEvent.obtain(
            System.currentTimeMillis(),
            System.currentTimeMillis(),
            MotionEvent.ACTION_CANCEL,
            0F,
            0F,
            0,
        )
        // The pooled event is recycled only after dispatch has finished.
        view.dispatchTouchEvent(motionEvent)
        motionEvent.recycle()
    }
}
