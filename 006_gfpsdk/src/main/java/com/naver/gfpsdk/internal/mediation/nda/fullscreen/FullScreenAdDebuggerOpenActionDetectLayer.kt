/*
 * Wraps full-screen ad content in a frame that watches every touch for the gesture that opens the
 * ad debugger, and supplies the debugger with the ad call id of the linked FullScreenAd.
 * dispatchTouchEvent passes each event to the detector before normal dispatch, so children still
 * get their touches.
 */
package com.naver.gfpsdk.internal.mediation.nda.fullscreen

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.naver.gfpsdk.GfpAdDebugger
import com.naver.gfpsdk.internal.AdDebugInfoProvider
import com.naver.gfpsdk.internal.DebuggerOpenActionDetector
import java.lang.ref.WeakReference

internal class FullScreenAdDebuggerOpenActionDetectLayer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), AdDebugInfoProvider {
    val touchDetector = DebuggerOpenActionDetector(this)

    /**
     * Held weakly so that this view does not keep the FullScreenAd alive.
     */
    private var listenerRef: WeakReference<FullScreenAd>? = null

    fun getListener(): FullScreenAd? {
        return listenerRef?.get()
    }

    fun setListener(listener: FullScreenAd?) {
        listenerRef = listener?.let { WeakReference(it) }
    }

    /**
     * The debugger opened by the gesture shows the ad call of the full-screen ad set as listener.
     */
    override fun getAdCallIdForDebugger(): String? = getListener()?.adCallId

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // While the debugger is enabled, consuming the event here keeps the rest of the gesture
        // coming to this layer even when no child handled the down event.
        return if (GfpAdDebugger.isEnabled()) {
            true
        } else {
            super.onTouchEvent(ev)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        touchDetector.onTouch(this, ev)
        return super.dispatchTouchEvent(ev)
    }
}
