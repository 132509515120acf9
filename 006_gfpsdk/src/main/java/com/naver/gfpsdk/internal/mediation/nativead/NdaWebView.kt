/*
 * An ad web view that records real user taps and uses them to gate navigation. A gesture detector
 * sets a flag on a single tap, and each URL load is routed by its scheme. A load goes to the
 * listener as an ad command, to the click handler as a user click, or back to the WebView. The
 * view also owns an optional OMID visibility session, started on request and finished when the
 * view is destroyed.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.annotation.VisibleForTesting
import com.naver.ads.NasLogger
import com.naver.ads.webview.AdWebView
import com.naver.ads.webview.AdWebViewRenderingOptions
import com.naver.gfpsdk.internal.OmidVisibilityTracker
import com.naver.gfpsdk.internal.OmidManager
import com.naver.gfpsdk.internal.mediation.nativead.AdContentType.DATA_URL
import com.naver.gfpsdk.internal.mediation.nativead.AdContentType.GFP_TAG
import com.naver.gfpsdk.internal.mediation.nativead.AdContentType.GLAD_AD_MUTE
import com.naver.gfpsdk.internal.mediation.nativead.AdContentType.GLAD_MEDIATOR
import com.naver.gfpsdk.internal.mediation.nativead.AdContentType.MRAID
import com.naver.gfpsdk.internal.mediation.nativead.AdContentType.NOT_SUPPORTED

@SuppressLint("ClickableViewAccessibility", "ViewConstructor")
internal class NdaWebView(
    context: Context,
    renderingOptions: AdWebViewRenderingOptions
) : AdWebView(context, renderingOptions) {

    init {
        // Lets ad media start playing without a user gesture.
        settings.setMediaPlaybackRequiresUserGesture(false)
    }

    private val gestureListener: GestureDetector.OnGestureListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            tapped = true
            return super.onSingleTapUp(e)
        }
    }
    private val gestureDetector = GestureDetector(context, gestureListener).apply {
        setIsLongpressEnabled(false)
    }

    // Set by a user tap; gates click handling and the MRAID "open" command.
    private var tapped = false

    @VisibleForTesting
    var omidSession: OmidVisibilityTracker? = null

    init {
        // The detector sees every event, but the listener returns false, so the WebView still gets
        // and handles the touch itself.
        setOnTouchListener { v, event ->
            gestureDetector.onTouchEvent(event)
            when (event.action) {
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_OUTSIDE -> {
                    // When a gesture ends, the parent may intercept touches again, which undoes
                    // any earlier disallow request.
                    parent?.requestDisallowInterceptTouchEvent(false)
                }
            }
            return@setOnTouchListener false
        }
    }

    /**
     * Finishes and drops the OMID session before the base teardown runs.
     */
    override fun destroyInternal() {
        omidSession?.finishTracking()
        omidSession = null
        super.destroyInternal()
    }

    /**
     * Returns true to block blank URLs and every handled scheme; only DATA_URL returns false and
     * is loaded by the WebView.
     */
    override fun shouldOverrideUrlLoading(url: String?): Boolean {
        return if (!url.isNullOrBlank()) {
            when (AdContentType.findByKey(Uri.parse(url)?.scheme)) {
                GFP_TAG,
                GLAD_MEDIATOR,
                GLAD_AD_MUTE -> adWebViewListener?.onAdCommanded(Uri.parse(url))
                // An MRAID open goes out once per tap, and the flag is cleared after it is sent;
                // an open with no tap is dropped. Other MRAID hosts are always passed on.
                MRAID -> if (Uri.parse(url).host == "open") {
                    if (tapped) {
                        adWebViewListener?.onAdCommanded(Uri.parse(url))
                        tapped = false
                    }
                } else {
                    adWebViewListener?.onAdCommanded(Uri.parse(url))
                }
                // Any other scheme counts as a click. With a tap first, the click handler runs,
                // and onAdClicked fires only if the handler returns true. The flag is reset either
                // way, so a later scripted redirect needs a new tap.
                NOT_SUPPORTED -> {
                    if (tapped) {
                        if (clickHandler.handleClick(context, url)) {
                            adWebViewListener?.onAdClicked()
                        }
                    }
                    tapped = false
                }
                DATA_URL -> {
                    return false
                }
            }
            true
        } else {
            true
        }
    }

    /**
     * Creates a tracker only when OMID is enabled.
     */
    fun startOmidMeasurement() {
        NasLogger.d(LOG_TAG, "[OMID] invokeOmidStartMeasurement")
        if (OmidManager.isEnabled()) {
            omidSession = OmidVisibilityTracker.createHtmlDisplayTracker(this)
            omidSession?.startTracking()
        }
    }

    /**
     * Keeps the session reference; destroyInternal finishes and clears it later.
     */
    fun finishOmidMeasurement() {
        omidSession?.finishTracking()
    }

    companion object {
        private val LOG_TAG = NdaWebView::class.java.simpleName
    }
}
