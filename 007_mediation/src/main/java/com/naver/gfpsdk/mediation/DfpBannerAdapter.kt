/*
 * Loads one Google Ad Manager banner and reports its lifecycle to the base adapter. preRequestAd
 * reads the unit id and size list from adInfo. doRequestAd builds an AdManagerAdView with them and
 * starts the load. DfpBannerAdListener then turns the view's callbacks into adLoaded, adError,
 * adClicked and adRenderedImpression. The view is the only state that the callbacks and getters
 * share, and destroy releases it.
 */
package com.naver.gfpsdk.mediation

import android.content.Context
import android.os.Bundle
import android.view.View

import androidx.annotation.VisibleForTesting

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.naver.gfpsdk.AdParam
import com.naver.gfpsdk.GfpBannerAdSize
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.internal.PickedAd
import com.naver.gfpsdk.internal.AdFormat
import com.naver.gfpsdk.internal.EventTracker
import com.naver.gfpsdk.internal.AdNetwork

@Provider(renderType = [AdNetwork.DFP], creativeType = [AdFormat.BANNER])
internal class DfpBannerAdapter(
    context: Context,
    adParam: AdParam,
    ad: PickedAd,
    eventReporter: EventTracker,
    extraParameter: Bundle,
) : GfpBannerAdAdapter(context, adParam, ad, eventReporter, extraParameter) {
    /**
     * Both lateinit fields are set only in preRequestAd, so doRequestAd must run after it or its
     * first read throws UninitializedPropertyAccessException.
     */
    private lateinit var adUnitId: String
    private lateinit var adSizes: Array<AdSize>

    @VisibleForTesting
    internal var adManagerAdView: AdManagerAdView? = null

    override fun preRequestAd() {
        super.preRequestAd()
        // The pair is destructured so that sdkRequestInfo goes to getAdUnitId and requestSizes
        // goes to getAdSizes.
        val (slotParam, packageName) = adInfo.sdkRequestInfo to adInfo.requestSizes
        adUnitId = DfpUtils.getAdUnitId(slotParam)
        adSizes = DfpUtils.getAdSizes(packageName)
    }

    override fun doRequestAd() {
        // Sizes, unit id and listener are all set before loadAd, so every callback of this load
        // reaches DfpBannerAdListener.
        adManagerAdView = AdManagerAdView(context).apply {
            setAdSizes(*adSizes)
            adUnitId = this@DfpBannerAdapter.adUnitId
            adListener = DfpBannerAdListener()
            // gfp_no falls back to -1 when the extras lack that key.
            val adManagerAdRequest = DfpUtils.getAdManagerAdRequest(
                context,
                adParam,
                adInfo.bidPrice,
                extraParameters.getInt("gfp_no", -1)
            )
            loadAd(adManagerAdRequest)
        }
        // Reports the request as soon as loadAd returns; the outcome arrives later through the
        // listener.
        adRequested()
    }

    override fun destroy() {
        super.destroy()
        adManagerAdView?.destroy()
        // Clearing the field makes getAdView and getAdSize see null after destroy.
        adManagerAdView = null
    }

    override fun getAdView(): View? = adManagerAdView

    override fun getAdSize(): GfpBannerAdSize? = DfpUtils.getBannerAdSize(adManagerAdView)

    @VisibleForTesting
    internal inner class DfpBannerAdListener : AdListener() {
        override fun onAdLoaded() {
            DfpUtils.removeScrollBarInWebView(adManagerAdView)
            adLoaded()
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            // Every load failure becomes LOAD_NO_FILL_ERROR whatever its code. The numeric code is
            // kept as text, so code 3 becomes "3".
            val errorType = GfpErrorType.LOAD_NO_FILL_ERROR
            val errorCode = adError.code.toString()
            val errorMsg = adError.message
            adError(GfpError(errorType, errorCode, errorMsg, DfpUtils.getStatType(adError)))
        }

        override fun onAdClicked() {
            adClicked()
        }

        override fun onAdImpression() {
            adRenderedImpression()
        }
    }
}
