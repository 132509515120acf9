/*
 * Base class for a mediated native ad: it hands one GfpNativeAdView to an abstract tracker and
 * reports each outcome through Callback. trackView and untrackView pass the view, clickable views
 * and registered obstruction views to getTracker(), and turn any exception into a
 * NATIVE_RENDERING_ERROR sent to onApiError. The tracked view and the obstruction views are held
 * only through weak references, so views that have been garbage-collected drop out silently. The
 * WithOption asset getters wrap the plain text getters in DefaultLabelOption, and the other
 * optional assets default to null.
 */
package com.naver.gfpsdk.mediation

import android.view.View
import android.view.ViewGroup
import com.naver.ads.NasLogger
import com.naver.gfpsdk.AdMuteFeedback
import com.naver.gfpsdk.AdStyleOption
import com.naver.gfpsdk.GfpAdChoicesData
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.GfpMediaData
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.GfpNativeAdView
import com.naver.gfpsdk.Image
import com.naver.gfpsdk.LabelOption
import com.naver.gfpsdk.internal.AdNetwork
import com.naver.gfpsdk.internal.DefaultLabelOption
import java.lang.ref.WeakReference

abstract class NativeNormalApi(
    val nativeAdOptions: GfpNativeAdOptions,
    internal val callback: Callback
) : NativeAssetProvider {

    companion object {
        private val logTag = NativeNormalApi::class.java.simpleName
    }

    interface Callback {
        fun onStartTrackingView()
        fun onTrackViewSuccess(adView: View)
        fun onUntrackView()
        fun onApiError(error: GfpError)
        fun onPrepared(nativeApi: NativeNormalApi)
    }

    /**
     * Held weakly so this object does not keep the ad view alive; read it through trackedAdView,
     * which yields null once the view has been collected.
     */
    private var trackedAdViewRef: WeakReference<GfpNativeAdView>? = null
    /**
     * Filled by registerFriendlyObstructionView; it may hold duplicates, which collapse in
     * getObstructionViews.
     */
    private val friendlyObstructionViews = mutableListOf<WeakReference<View>>()

    abstract fun getRenderType(): AdNetwork
    abstract fun isAdInvalidated(): Boolean
    abstract fun getTracker(): NativeNormalAdTracker<out ViewGroup>

    val innerAdViewClass: Class<out View>
        get() = getTracker().getInnerAdViewClass()

    /**
     * A second call replaces the earlier tracked view and only logs a warning. onStartTrackingView
     * fires before the tracker call; onTrackViewSuccess fires only if the tracker returns
     * normally, otherwise onApiError fires instead.
     */
    fun trackView(adView: GfpNativeAdView, clickableViews: Map<String, View>) {
        try {
            if (trackedAdView != null) {
                NasLogger.w(logTag, "A 'GfpNativeAdView' already exists that has been tracked.")
            }
            trackedAdViewRef = WeakReference(adView)
            callback.onStartTrackingView()
            getTracker().trackView(adView, clickableViews, getObstructionViews())
            callback.onTrackViewSuccess(adView)
        } catch (e: Exception) {
            callback.onApiError(
                GfpError(
                    GfpErrorType.NATIVE_RENDERING_ERROR,
                    "GFP_FAILED_TO_RENDER_NATIVE_AD",
                    e.message
                )
            )
        }
    }

    fun untrackView(adView: GfpNativeAdView, removeInnerAdView: Boolean) {
        try {
            // A tracked view that has since been collected reads as null here, so it also triggers
            // the warning.
            if (trackedAdView != adView) {
                NasLogger.w(logTag, "Attempt to 'untrackView' with a different View than previously tracked.")
            }
            // Cleared before the tracker call, so the view counts as untracked even if the tracker
            // throws.
            trackedAdViewRef = null
            getTracker().untrackView(adView, removeInnerAdView)
            callback.onUntrackView()
        } catch (e: Exception) {
            callback.onApiError(
                GfpError(
                    GfpErrorType.NATIVE_RENDERING_ERROR,
                    "GFP_FAILED_TO_UNTRACK",
                    e.message
                )
            )
        }
        // Outside the try, so registered obstruction views are dropped whether or not untracking
        // succeeded.
        friendlyObstructionViews.clear()
    }

    abstract fun getMediaData(): GfpMediaData
    abstract fun getIconAltText(): String?
    abstract fun getMediaAltText(): String?

    open fun getAdChoicesData(): GfpAdChoicesData? {
        return null
    }

    open fun isCustomAdChoicesEnabled(): Boolean = false
    open fun muteAd(feedback: AdMuteFeedback) = Unit
    open fun getVisualKey(): String? = null

    fun registerFriendlyObstructionView(view: View) {
        friendlyObstructionViews.add(WeakReference(view))
    }

    internal val trackedAdView: GfpNativeAdView?
        get() = trackedAdViewRef?.get()

    /**
     * Builds a new set on each call and skips collected references; for example, one live view
     * registered three times plus one collected view gives a set of one.
     */
    internal fun getObstructionViews(): Set<View> {
        val views = mutableSetOf<View>()
        friendlyObstructionViews.forEach { weak ->
            weak.get()?.let { view ->
                views.add(view)
            }
        }
        return views
    }

    internal fun toLabelOption(string: String?): LabelOption? {
        // Null input gives null, not an empty label.
        return string?.let(::DefaultLabelOption)
    }

    override fun getAdvertiserNameWithOption(): LabelOption? = toLabelOption(getAdvertiserName())

    override fun getTitleWithOption(): LabelOption? = toLabelOption(getTitle())

    override fun getBodyWithOption(): LabelOption? = toLabelOption(getBody())

    override fun getNotice(): String? = null

    override fun getNoticeWithOption(): LabelOption? = null

    override fun getExtraTextWithOption(key: String): LabelOption? = null

    override fun getExtraText(key: String): String? = null

    override fun getCallToActionWithOption(): LabelOption? = toLabelOption(getCallToAction())

    override fun getSocialContextWithOption(): LabelOption? = toLabelOption(getSocialContext())

    override fun getExtraImage(key: String): Image? = null

    override fun getAdStyleOption(): AdStyleOption? = null
}
