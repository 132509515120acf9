/*
 * Shows an APS banner through the GFP banner adapter flow. preRequestAd must run first: it fixes
 * the banner size from the first request size and reads the bid info. doRequestAd then builds a
 * DTBAdView, starts the fetch with that bid info, and wraps the view in a FrameLayout sized in
 * device pixels; getAdView hands out that container. The SDK's listener callbacks are posted to
 * the UI thread and mapped to loaded, error, click and impression events, while open, close and
 * leave-application are only logged.
 */
package com.naver.gfpsdk.mediation

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.VisibleForTesting
import com.amazon.device.ads.DTBAdBannerListener
import com.amazon.device.ads.DTBAdUtil
import com.amazon.device.ads.DTBAdView
import com.naver.ads.NasLogger
import com.naver.ads.deferred.Deferred
import com.naver.ads.deferred.DeferredExecutors
import com.naver.ads.deferred.Deferrer
import com.naver.ads.util.Validate
import com.naver.gfpsdk.AdParam
import com.naver.gfpsdk.GfpBannerAdSize
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.internal.PickedAd
import com.naver.gfpsdk.internal.AdFormat
import com.naver.gfpsdk.internal.EventTracker
import com.naver.gfpsdk.internal.AdNetwork

@Provider(
    renderType = [AdNetwork.CUSTOM],
    creativeType = [AdFormat.BANNER_EXTERNAL]
)
class ApsBannerAdapter(
    context: Context,
    adParam: AdParam,
    ad: PickedAd,
    eventReporter: EventTracker,
    extraParameter: Bundle
) : GfpBannerAdAdapter(context, adParam, ad, eventReporter, extraParameter), DTBAdBannerListener {

    /**
     * Set in preRequestAd; because it is lateinit, reading it earlier (for example through
     * getAdSize) throws.
     */
    @VisibleForTesting
    internal lateinit var size: GfpBannerAdSize

    @VisibleForTesting
    internal lateinit var bidInfo: String

    @VisibleForTesting
    internal var dtbAdView: DTBAdView? = null

    @VisibleForTesting
    internal var dtbAdViewContainer: FrameLayout? = null

    override fun preRequestAd() {
        super.preRequestAd()
        size = Validate.checkCollectionNotEmpty(adInfo.requestSizes, "Empty requestSizes.")
            .first()
            .let { requestSize ->
                GfpBannerAdSize(requestSize.width, requestSize.height)
            }
        // When the ad param has no APS param, null is passed here and is checked the same way as a
        // blank bid info.
        bidInfo = Validate.checkStringNotBlank(adParam.getApsParam()?.bidInfo, "Empty bidInfo.")
    }

    override fun doRequestAd() {
        try {
            // The fetch starts before the view is stored. A throw from the constructor or from
            // fetchAd goes to the catch below and is reported as a load error.
            DTBAdView(context, this@ApsBannerAdapter).apply {
                fetchAd(bidInfo)
                dtbAdView = this
            }

            FrameLayout(context).apply {
                addView(
                    dtbAdView,
                    DTBAdUtil.sizeToDevicePixels(size.width),
                    DTBAdUtil.sizeToDevicePixels(size.height)
                )
                dtbAdViewContainer = this
            }

            // This only marks the request as sent; the load result arrives later through
            // onAdLoaded or onAdFailed.
            adRequested()
        } catch (exception: Exception) {
            NasLogger.e(TAG, "Failed to construct AdView: %s", exception.message)
            adError(
                GfpError(
                    GfpErrorType.LOAD_ERROR,
                    "GFP_THIRD_PARTY_INIT_ERROR",
                    exception.message
                )
            )
        }
    }

    override fun getAdView(): View? = dtbAdViewContainer

    override fun getAdSize(): GfpBannerAdSize = size

    /**
     * Both view references are cleared after the SDK view is destroyed, so getAdView returns null
     * from then on.
     */
    override fun destroy() {
        super.destroy()
        dtbAdView?.destroy()
        dtbAdView = null
        dtbAdViewContainer = null
    }

    /**
     * Always true, since impressions are reported through onImpressionFired below.
     */
    fun hasImpressionCallback(): Boolean = true

    /**
     * Every SDK failure is reported as no fill, and the view argument is ignored.
     */
    override fun onAdFailed(dtbAdView: View?) {
        callDeferred {
            adError(GfpError(GfpErrorType.LOAD_NO_FILL_ERROR, "GFP_NO_FILL"))
        }
    }

    override fun onAdLoaded(dtbAdView: View?) {
        callDeferred { adLoaded() }
    }

    override fun onAdOpen(dtbAdView: View?) {
        NasLogger.d(TAG, "onAdOpen")
    }

    override fun onAdClicked(dtbAdView: View?) {
        callDeferred { adClicked() }
    }

    /**
     * Each firing forwards one rendered impression; repeated firings are not filtered here.
     */
    override fun onImpressionFired(dtbAdView: View?) {
        callDeferred { adRenderedImpression() }
    }

    override fun onAdClosed(dtbAdView: View?) {
        NasLogger.d(TAG, "onAdClosed")
    }

    override fun onAdLeftApplication(dtbAdView: View?) {
        NasLogger.d(TAG, "onAdLeftApplication")
    }

    // Runs the given call on the UI thread.
    private fun <T> callDeferred(call: () -> T): Deferred<T> =
        Deferrer.call({ call() }, DeferredExecutors.UI_THREAD_EXECUTOR)

    companion object {
        private const val TAG = "ApsBannerAdapter"
    }
}
