/*
 * Reports to a native template ad view whether it is showing interest, according to a visibility
 * observer using a 0.5 threshold and a 1000 ms duration. Attaching the view creates and starts
 * that observer, while detaching or release disconnects it. Release also stops listening for
 * attach changes. The view is held weakly.
 */
package com.naver.gfpsdk.mediation

import android.view.View
import com.naver.ads.visibility.DefaultViewObserverEntry
import com.naver.ads.visibility.ViewObserver
import java.lang.ref.WeakReference

internal class NativeTemplateInterestObserver(
    templateAdView: View,
    private val assetProvider: NativeAssetProvider,
    private val renderingOptions: NativeTemplateAdView.RenderingOptions,
) : View.OnAttachStateChangeListener {

    private val templateAdViewRef = WeakReference(templateAdView)
    private var interestObserver: ViewObserver? = null

    init {
        templateAdView.addOnAttachStateChangeListener(this)
        // The listener only reacts to later attaches, so a view that is already attached gets its
        // observer started here.
        if (templateAdView.isAttachedToWindow) {
            onViewAttachedToWindow(templateAdView)
        }
    }

    override fun onViewAttachedToWindow(v: View) {
        // This guard keeps repeated attach callbacks from creating a second observer.
        if (interestObserver != null) return
        interestObserver = ViewObserver.addInterestObserver(
            v,
            VISIBILITY_THRESHOLD,
            INTEREST_DURATION_MILLIS
        ) { previousEntry, entry ->
            dispatchInterest(previousEntry, entry)
        }.apply { observe() }
    }

    override fun onViewDetachedFromWindow(v: View) {
        disconnectObserver()
    }

    fun release() {
        // Removing the listener first means a later attach cannot start a new observer.
        templateAdViewRef.get()?.removeOnAttachStateChangeListener(this)
        disconnectObserver()
    }

    private fun disconnectObserver() {
        interestObserver?.disconnect()
        interestObserver = null
    }

    /**
     * The change is dropped if the view was collected or is not a NativeTemplateAdView.
     */
    private fun dispatchInterest(previousEntry: DefaultViewObserverEntry, entry: DefaultViewObserverEntry) {
        (templateAdViewRef.get() as? NativeTemplateAdView)?.onUserShowInterestChanged(
            entry.isIntersecting,
            assetProvider,
            renderingOptions
        )
    }

    companion object {
        private const val INTEREST_DURATION_MILLIS = 1000L
        private const val VISIBILITY_THRESHOLD = 0.5
    }
}
