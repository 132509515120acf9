/*
 * Hosts a single native ad layout that is inflated off the main thread with AsyncLayoutInflater,
 * or at once when an ancestor is a Compose view, and passes the resulting GfpNativeAdView to
 * listeners. inflate2 starts the inflation, and both paths end in onInflateFinished. That method
 * marks the stub as inflated, adds the view as its only child and runs then clears every queued
 * listener. addInflatedListener calls the listener at once after inflation and queues it before.
 * Both public entry points check for the main thread.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import androidx.annotation.UiThread
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import androidx.asynclayoutinflater.view.AsyncLayoutInflater.OnInflateFinishedListener
import com.naver.ads.util.Validate
import com.naver.gfpsdk.GfpNativeAdView

/**
 * AsyncLayoutInflater를 활용해 네이티브 광고 레이아웃을 비동기로 inflate할 수 있는 뷰를 제공합니다.
 *
 * addInflatedListener를 통해 inflator 완료 콜백을 받을 수 있습니다.
 */
class AsyncNativeAdViewStub @JvmOverloads internal constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), OnInflateFinishedListener {

    private val inflater: AsyncLayoutInflater
    /**
     * Listeners registered before inflation finishes; they are run once and cleared in
     * onInflateFinished.
     */
    private val pendingListeners: MutableList<OnInflatedListener> = mutableListOf()
    /**
     * Becomes true once inflation finishes and is never set back to false.
     */
    private var isInflated: Boolean = false
        get

    init {
        inflater = AsyncLayoutInflater(context)
        layoutParams = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        // Every addView overload ends here, so a second child, such as one from a second inflate2,
        // fails this state check.
        Validate.checkState(childCount == 0, "AsyncNativeAdViewStub can have only one child added.")
        super.addView(child, index, params)
    }

    @SuppressLint("RestrictedApi")
    override fun onInflateFinished(view: View, resid: Int, parent: ViewGroup?) {
        // The flag is set before the view is added and listeners run.
        isInflated = true
        (view as? GfpNativeAdView)?.isDebuggerDetectorEnabled = false
        addView(view)
        // Each listener gets getNativeAdView(), which is null when the inflated root is not a
        // GfpNativeAdView.
        pendingListeners.forEach { it.onInflated(getNativeAdView()) }
        pendingListeners.clear()
    }

    /**
     * Compose 호환 처리를 포함한 레이아웃 inflate 함수입니다.
     */
    @UiThread
    fun inflate2(viewParent: ViewGroup?, @LayoutRes layoutResId: Int) {
        Validate.checkMainThread()
        // In a Compose hierarchy the layout is inflated synchronously, with this stub supplying
        // layout params but not attaching the view. The result then goes straight to
        // onInflateFinished.
        if (isInComposeHierarchy(viewParent)) {
            val view = LayoutInflater.from(context)
                .inflate(layoutResId, this, false)
            onInflateFinished(view, layoutResId, this)
        } else {
            // This stub acts as both the parent for layout params and the completion callback.
            inflater.inflate(layoutResId, this, this)
        }
    }

    @UiThread
    fun addInflatedListener(listener: OnInflatedListener) {
        Validate.checkMainThread()
        if (isInflated) {
            listener.onInflated(getNativeAdView())
        } else {
            pendingListeners.add(listener)
        }
    }

    /**
     * 지연된(inflated) GfpNativeAdView를 반환합니다.
     * @return nullable GfpNativeAdView
     */
    fun getNativeAdView(): GfpNativeAdView? {
        // Returns null while there is no child or when the child is not a GfpNativeAdView.
        return getChildAt(0) as? GfpNativeAdView
    }

    /**
     * Compose 계층인지 여부를 확인합니다.
     * @param viewParent rootViewParent
     * @return Compose 계층 여부
     */
    private fun isInComposeHierarchy(viewParent: ViewParent?): Boolean {
        var parent = viewParent
        while (parent != null) {
            // Compose is detected by a class-name substring on each ancestor up to the root, so
            // any parent whose class name contains it counts.
            if (parent.javaClass.name.contains("AndroidComposeView")) {
                return true
            }
            parent = parent.parent
        }
        return false
    }

    /**
     * Inflation 완료 후 호출되는 리스너입니다.
     */
    fun interface OnInflatedListener {
        fun onInflated(view: GfpNativeAdView?)
    }
}
