/*
 * Adapts the AppLovin MAX native loader to the GFP native adapter lifecycle. preRequestAd reads
 * the unit ID and app key from the request info. doRequestAd then initializes the AppLovin SDK
 * with that key and, if the adapter is still active, builds a loader that reports back through
 * MaxNativeListener. A loaded ad is wrapped by AppLovinNativeApi.prepare, revenue events become
 * rendered impressions, and destroy releases the loader.
 */
package com.naver.gfpsdk.mediation

import android.content.Context
import android.os.Bundle
import androidx.annotation.VisibleForTesting
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.sdk.AppLovinSdk
import com.naver.ads.NasLogger
import com.naver.gfpsdk.AdParam
import com.naver.gfpsdk.EventTrackingStatType
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.internal.PickedAd
import com.naver.gfpsdk.internal.AdFormat
import com.naver.gfpsdk.internal.EventTracker
import com.naver.gfpsdk.internal.AdNetwork

@Provider(renderType = [AdNetwork.APPLOVIN], creativeType = [AdFormat.NATIVE_AD])
internal class AppLovinNativeAdapter(
    context: Context,
    adParam: AdParam,
    ad: PickedAd,
    eventReporter: EventTracker,
    extraParameter: Bundle
) : GfpNativeAdAdapter(context, adParam, ad, eventReporter, extraParameter) {

    @VisibleForTesting
    internal lateinit var unitId: String

    @VisibleForTesting
    internal lateinit var appKey: String

    /**
     * Set only once the SDK has initialized while the adapter is active. It stays null after an
     * init failure or on an inactive adapter, so the listener and destroy treat it as optional.
     */
    @VisibleForTesting
    internal var nativeAdLoader: MaxNativeAdLoader? = null

    override fun preRequestAd() {
        super.preRequestAd()

        unitId = AppLovinUtils.getUnitID(adInfo.sdkRequestInfo)
        appKey = AppLovinUtils.getAppKey(adInfo.sdkRequestInfo)
    }

    /**
     * Reads unitId and appKey, which are lateinit, so preRequestAd must have run first or the
     * access throws UninitializedPropertyAccessException.
     */
    override fun doRequestAd() {
        val context = context
        AppLovinInitializer.initialize(
            context,
            appKey,
            object : AppLovinInitializer.MaxInitializeListener {
                override fun onSdkInitialized(maxSdk: AppLovinSdk) {
                    // The adapter may have stopped while initialization ran. In that case no
                    // loader is built and adRequested is not reported; only a warning is logged.
                    if (isActive()) {
                        nativeAdLoader = MaxNativeAdLoader(unitId, maxSdk, context).apply {
                            setExtraParameter(
                                "jC7Fp",
                                AppLovinUtils.getBidPrice(adInfo)
                            )
                            setNativeAdListener(MaxNativeListener())
                            // Each revenue event goes to notifyRenderedImpression, which decides
                            // from the revenue value whether to report a rendered impression.
                            setRevenueListener { notifyRenderedImpression(it) }
                            loadAd()
                        }
                        // Reported as soon as loadAd has started, before any load result arrives.
                        adRequested()
                    } else {
                        NasLogger.w(TAG, "Not activated but calling request is success")
                    }
                }

                override fun onSdkInitFailed(message: String) {
                    adError(GfpError(GfpErrorType.LOAD_ERROR, "GFP_THIRD_PARTY_INIT_ERROR", message))
                }
            })
    }

    @VisibleForTesting
    inner class MaxNativeListener : MaxNativeAdListener() {

        /**
         * The view AppLovin supplies is ignored. The loader and ad go to
         * AppLovinNativeApi.prepare, which calls onPrepared or onApiError on this adapter; if the
         * loader is null, nothing is reported.
         */
        override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd?) {
            nativeAdLoader?.let {
                AppLovinNativeApi.prepare(nativeAdOptions, this@AppLovinNativeAdapter, it, ad)
            }
        }

        override fun onNativeAdLoadFailed(adUnitId: String?, error: MaxError?) {
            NasLogger.w(TAG, "onAdLoadFailed ${error?.code} ${error?.message} ${error?.waterfall}")
            // A null error still yields a no-fill error: the code becomes the text "null" and the
            // message reads "[Unit] <id> [MSG] null".
            adError(
                GfpError(
                    GfpErrorType.LOAD_NO_FILL_ERROR,
                    error?.code.toString(),
                    "[Unit] $adUnitId [MSG] ${error?.message}",
                    EventTrackingStatType.NO_FILL
                )
            )
        }

        override fun onNativeAdClicked(ad: MaxAd?) {
            adClicked()
        }
    }

    private fun notifyRenderedImpression(ad: MaxAd) {
        // Zero revenue still counts. Only a negative value such as -1.0 suppresses the impression.
        if (ad.revenue >= 0) {
            adRenderedImpression()
        }
    }

    override fun destroy() {
        super.destroy()
        nativeAdLoader?.destroy()
    }

    companion object {
        private val TAG = AppLovinNativeAdapter::class.java.simpleName
    }
}
