/*
 * Loads one AppLovin MAX banner for the mediation layer. preRequestAd reads the unit ID, app key
 * and banner format and size from the request info. doRequestAd then waits for AppLovinInitializer
 * to report a ready SDK, and only then builds and loads a MaxAdView. MaxBannerListener turns MAX
 * callbacks into the base adapter's loaded, impression, click and error calls, and records the
 * served size along the way. destroy releases the view and clears the stored size.
 */
package com.naver.gfpsdk.mediation

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.VisibleForTesting
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdk
import com.naver.ads.NasLogger
import com.naver.ads.util.DeviceUtils
import com.naver.gfpsdk.AdParam
import com.naver.gfpsdk.EventTrackingStatType
import com.naver.gfpsdk.GfpBannerAdSize
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.internal.PickedAd
import com.naver.gfpsdk.internal.AdSize
import com.naver.gfpsdk.internal.AdFormat
import com.naver.gfpsdk.internal.EventTracker
import com.naver.gfpsdk.internal.AdNetwork

@Provider(renderType = [AdNetwork.APPLOVIN], creativeType = [AdFormat.BANNER])
class AppLovinBannerAdapter(
    context: Context,
    adParam: AdParam,
    ad: PickedAd,
    eventReporter: EventTracker,
    extraParameter: Bundle,
) : GfpBannerAdAdapter(context, adParam, ad, eventReporter, extraParameter) {

    @VisibleForTesting
    internal lateinit var unitId: String
    @VisibleForTesting
    internal lateinit var appKey: String
    @VisibleForTesting
    internal lateinit var bannerSize: Pair<MaxAdFormat, AdSize>
    @VisibleForTesting
    internal var adView: MaxAdView? = null
    @VisibleForTesting
    internal var gfpAdSize: GfpBannerAdSize? = null

    /**
     * These lateinit fields must be filled here before doRequestAd runs, because the init callback
     * reads them and reading one that is unset throws.
     */
    override fun preRequestAd() {
        super.preRequestAd()
        unitId = AppLovinUtils.getUnitID(adInfo.sdkRequestInfo)
        appKey = AppLovinUtils.getAppKey(adInfo.sdkRequestInfo)
        bannerSize = AppLovinUtils.getBannerSize(adInfo.requestSizes)
    }

    override fun doRequestAd() {
        AppLovinInitializer.initialize(
            context, 
            appKey, 
            object : AppLovinInitializer.MaxInitializeListener {
                override fun onSdkInitialized(maxSdk: AppLovinSdk) {
                    // When isActive() is false, no view is built and no error is reported. Only a warning
                    // is logged.
                    if (isActive()) {
                        // The MAX format comes from the first half of bannerSize. The view's
                        // layout width and height come from the second half, passed through
                        // DeviceUtils.dpToPixels.
                        adView = MaxAdView(unitId, bannerSize.first, maxSdk, context).also { adView ->
                            adView.setListener(MaxBannerListener())
                            val size = bannerSize.second
                            adView.layoutParams = FrameLayout.LayoutParams(
                                DeviceUtils.dpToPixels(context, size.width),
                                DeviceUtils.dpToPixels(context, size.height),
                            )
                            // The bid price taken from adInfo is handed to MAX as an extra
                            // parameter under this key.
                            adView.setExtraParameter("jC7Fp", AppLovinUtils.getBidPrice(adInfo))
                            adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true")
                            adView.setExtraParameter("disable_precache", "true")
                            // Auto refresh is stopped before loadAd, so the view loads a single ad
                            // and does not load new ones on its own.
                            adView.stopAutoRefresh()
                            adView.loadAd()
                        }
                        // adRequested is reported as soon as loading starts, before any
                        // MaxBannerListener callback arrives.
                        adRequested()
                    } else {
                        NasLogger.w(TAG, "Not activated but calling request is success")
                    }
                }

                // An SDK start-up failure is reported as LOAD_ERROR, carrying the initializer's
                // message.
                override fun onSdkInitFailed(message: String) {
                    adError(
                        GfpError(GfpErrorType.LOAD_ERROR, "GFP_THIRD_PARTY_INIT_ERROR", message)
                    )
                }
            }
        )
    }

    override fun getAdView(): View? {
        return adView
    }

    /**
     * This stays null until onAdLoaded receives an ad that has a size, and destroy resets it to
     * null.
     */
    override fun getAdSize(): GfpBannerAdSize? {
        return gfpAdSize
    }

    fun hasImpressionCallback(): Boolean {
        return true
    }

    override fun destroy() {
        super.destroy()
        // The view is set to null after it is destroyed, so getAdView returns null from then on.
        adView?.destroy()
        adView = null
        gfpAdSize = null
    }

    @VisibleForTesting
    inner class MaxBannerListener : MaxAdViewAdListener {
        override fun onAdLoaded(ad: MaxAd?) {
            // If the ad or its size is null, gfpAdSize keeps its old value, but adLoaded is still
            // reported.
            ad?.size?.let { adSize ->
                gfpAdSize = GfpBannerAdSize(adSize.width, adSize.height)
            }
            adLoaded()
        }

        /**
         * A failed load counts as no fill. If error is null, the code string becomes "null",
         * because Kotlin's toString on a null receiver gives "null".
         */
        override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
            adError(
                GfpError(
                    GfpErrorType.LOAD_NO_FILL_ERROR, 
                    error?.code.toString(), 
                    "[Unit] $adUnitId [MSG] ${error?.message}",
                    EventTrackingStatType.NO_FILL,
                )
            )
        }

        /**
         * MAX's displayed callback is used as the rendered impression.
         */
        override fun onAdDisplayed(ad: MaxAd?) {
            adRenderedImpression()
        }

        override fun onAdHidden(ad: MaxAd?) {
        }

        override fun onAdClicked(ad: MaxAd?) {
            adClicked()
        }

        override fun onAdExpanded(ad: MaxAd?) {
        }

        override fun onAdCollapsed(ad: MaxAd?) {
        }

        /**
         * A display failure is reported with the ERROR stat type, not NO_FILL, which keeps it
         * apart from a load with no fill.
         */
        override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
            adError(
                GfpError(
                    GfpErrorType.LOAD_ERROR, 
                    error?.code.toString(), 
                    "[Unit] ${ad?.adUnitId} [MSG] ${error?.message}",
                    EventTrackingStatType.ERROR,
                )
            )
        }
    }
    
    companion object {
        private val TAG = AppLovinBannerAdapter::class.java.simpleName
    }
}
