/*
 * Loads a Google Ad Manager native ad for GFP mediation and passes it on as a native API.
 * preRequestAd must run before doRequestAd, because doRequestAd reads the lateinit ad unit id that
 * preRequestAd sets. doRequestAd builds an AdLoader, starts the load and reports the request. A
 * loaded ad goes to DfpNativeApi.prepare with this adapter as its callback. Listener events are
 * forwarded as click, error and impression signals, and destroy releases the loaded ad.
 */
package com.naver.gfpsdk.mediation

import android.content.Context
import android.os.Bundle
import androidx.annotation.VisibleForTesting
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.naver.ads.NasLogger
import com.naver.gfpsdk.AdParam
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.internal.PickedAd
import com.naver.gfpsdk.internal.AdFormat
import com.naver.gfpsdk.internal.EventTracker
import com.naver.gfpsdk.internal.AdNetwork

@Provider(renderType = [AdNetwork.DFP], creativeType = [AdFormat.NATIVE])
internal class DfpNativeAdapter(
    context: Context,
    adParam: AdParam,
    ad: PickedAd,
    eventReporter: EventTracker,
    extraParameter: Bundle,
) : GfpNativeAdAdapter(context, adParam, ad, eventReporter, extraParameter) {

    /**
     * Reading this before preRequestAd has set it throws UninitializedPropertyAccessException.
     */
    private lateinit var adUnitId: String
    private var adLoader: AdLoader? = null
    /**
     * Holds the loaded ad so that destroy can release it; tests can read it.
     */
    @VisibleForTesting
    internal var nativeAd: NativeAd? = null

    override fun preRequestAd() {
        super.preRequestAd()
        adUnitId = DfpUtils.getAdUnitId(adInfo.sdkRequestInfo)
    }

    override fun doRequestAd() {
        val adLoader = AdLoader
            .Builder(context, adUnitId)
            .forNativeAd { loadedNativeAd ->
                NasLogger.i(LOG_TAG, "OnUnifiedNativeAdLoadedListener.onUnifiedNativeAdLoaded")
                // The ad is stored before prepare runs, so destroy can still release it if
                // preparing fails.
                nativeAd = loadedNativeAd
                DfpNativeApi.prepare(nativeAdOptions, loadedNativeAd, this@DfpNativeAdapter)
            }
            .withAdListener(DfpAdListener())
            .withNativeAdOptions(DfpUtils.getNativeAdOptions(nativeAdOptions))
            .build()
            .also {
                val adManagerAdRequest = DfpUtils.getAdManagerAdRequest(
                    context,
                    adParam,
                    adInfo.bidPrice,
                    extraParameters.getInt("gfp_no", -1),
                )
                // The load is asynchronous; its outcome arrives through forNativeAd or
                // DfpAdListener.
                it.loadAd(adManagerAdRequest)
            }
        this.adLoader = adLoader
        // Called as soon as loadAd returns, before any load result.
        adRequested()
    }

    override fun destroy() {
        super.destroy()
        // Nulling the field after destroy means a second destroy call does nothing to the ad.
        nativeAd?.destroy()
        nativeAd = null
    }

    internal inner class DfpAdListener : AdListener() {
        override fun onAdClicked() = this@DfpNativeAdapter.adClicked()
        /**
         * Every Google load failure becomes LOAD_NO_FILL_ERROR, with the numeric code as a string
         * subtype; for example, code 3 gives "3".
         */
        override fun onAdFailedToLoad(adError: LoadAdError) = adError(
            GfpError(
                errorType = GfpErrorType.LOAD_NO_FILL_ERROR,
                errorSubType = adError.code.toString(),
                errorMessage = adError.message,
                stat = DfpUtils.getStatType(adError),
            ),
        )

        /**
         * Only logs; the ad itself is delivered through the forNativeAd callback.
         */
        override fun onAdLoaded() = NasLogger.i(LOG_TAG, "onAdLoaded")
        override fun onAdImpression() = adRenderedImpression()
    }

    companion object {

        private val LOG_TAG: String = DfpNativeAdapter::class.java.simpleName

    }
}
