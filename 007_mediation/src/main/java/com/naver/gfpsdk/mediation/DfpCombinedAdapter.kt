/*
 * Asks Google Ad Manager, in one AdLoader call, for either a banner view or a native ad, and
 * reports whichever arrives to the combined base adapter. A banner goes through
 * onAdManagerAdViewLoaded, which stores the view and calls adLoaded at once. A native ad goes
 * through onNativeAdLoaded, which stores it and hands it to DfpNativeApi.prepare with this adapter
 * as the callback, so its success is reported later from onPrepared. Failures, clicks and
 * impressions arrive through DfpCombinedAdListener. preRequestAd must run before doRequestAd, and
 * destroy releases whichever ad was kept.
 */
package com.naver.gfpsdk.mediation

import android.content.Context
import android.os.Bundle
import android.view.View

import androidx.annotation.VisibleForTesting

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.formats.AdManagerAdViewOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.naver.ads.NasLogger
import com.naver.gfpsdk.AdParam
import com.naver.gfpsdk.GfpBannerAdSize
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.internal.PickedAd
import com.naver.gfpsdk.internal.AdFormat
import com.naver.gfpsdk.internal.EventTracker
import com.naver.gfpsdk.internal.AdNetwork

@Provider(renderType = [AdNetwork.DFP], creativeType = [AdFormat.COMBINED])
internal class DfpCombinedAdapter(
    context: Context,
    adParam: AdParam,
    ad: PickedAd,
    eventReporter: EventTracker,
    extraParameter: Bundle,
) : GfpCombinedAdAdapter(context, adParam, ad, eventReporter, extraParameter), NativeNormalApi.Callback {
    /**
     * Set only in preRequestAd; reading them in doRequestAd before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adUnitId: String
    private lateinit var adSizes: Array<AdSize>
    private var adLoader: AdLoader? = null

    @VisibleForTesting
    internal var nativeAd: NativeAd? = null

    @VisibleForTesting
    internal var adManagerAdView: AdManagerAdView? = null

    override fun preRequestAd() {
        super.preRequestAd()
        val (slotParam, packageName) = adInfo.sdkRequestInfo to adInfo.requestSizes
        adUnitId = DfpUtils.getAdUnitId(slotParam)
        adSizes = DfpUtils.getAdSizes(packageName)
    }

    override fun doRequestAd() {
        // Inside these lambdas, this is the adapter, and it is passed explicitly to the companion
        // handlers. adSizes limits which banner sizes the view format may be filled with.
        this.adLoader = AdLoader.Builder(context, adUnitId)
            .forAdManagerAdView({ onAdManagerAdViewLoaded(this, it) }, *adSizes)
            .forNativeAd({ onNativeAdLoaded(this, it) })
            .withAdManagerAdViewOptions(AdManagerAdViewOptions.Builder().build())
            .withNativeAdOptions(DfpUtils.getNativeAdOptions(nativeAdOptions))
            .withAdListener(DfpCombinedAdListener())
            .build()
        // The request is built from the same parameters as the banner adapter's, with gfp_no
        // defaulting to -1 when absent.
        adLoader?.apply {
            val adManagerAdRequest = DfpUtils.getAdManagerAdRequest(
                context,
                adParam,
                adInfo.bidPrice,
                extraParameters.getInt("gfp_no", -1)
            )
            loadAd(adManagerAdRequest)
        }
        // Called right after loadAd returns, before either format has loaded.
        adRequested()
    }

    override fun destroy() {
        super.destroy()
        // Both references are destroyed and cleared because either format may have been kept, and
        // the banner getters read adManagerAdView.
        adManagerAdView?.destroy()
        adManagerAdView = null
        nativeAd?.destroy()
        nativeAd = null
    }

    override fun getBannerAdView(): View? {
        return adManagerAdView
    }

    override fun getBannerAdSize(): GfpBannerAdSize? {
        return DfpUtils.getBannerAdSize(adManagerAdView)
    }

    /**
     * Reached only through DfpNativeApi after prepare; this is where a native result finally
     * counts as loaded. The callbacks below forward tracking and errors unchanged to the base
     * adapter.
     */
    override fun onPrepared(nativeApi: NativeNormalApi) {
        adLoaded(nativeApi)
    }

    override fun onStartTrackingView() {
        startTrackingView()
    }

    override fun onTrackViewSuccess(adView: View) {
        trackViewSuccess(adView)
    }

    override fun onUntrackView() {
        untrackView()
    }

    override fun onApiError(error: GfpError) {
        adError(error)
    }

    @VisibleForTesting
    internal inner class DfpCombinedAdListener : AdListener() {
        override fun onAdLoaded() {
            // Only logs, since success is reported by the per-format handlers in the companion
            // object.
            NasLogger.i(LOG_TAG, "onAdLoaded")
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            // A load failure of either format becomes LOAD_NO_FILL_ERROR, with the numeric code
            // kept as text.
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

    companion object {
        private val LOG_TAG = DfpCombinedAdapter::class.java.simpleName

        private fun onAdManagerAdViewLoaded(adapter: DfpCombinedAdapter, adView: AdManagerAdView) {
            NasLogger.i(LOG_TAG, "OnAdManagerAdViewLoadedListener.onAdManagerAdViewLoaded")

            // The view is stored before scroll-bar removal and adLoaded, so getBannerAdView
            // already returns it when the base adapter reacts.
            adapter.adManagerAdView = adView
            DfpUtils.removeScrollBarInWebView(adapter.adManagerAdView)
            adapter.adLoaded()
        }

        private fun onNativeAdLoaded(adapter: DfpCombinedAdapter, nativeAd: NativeAd) {
            NasLogger.i(LOG_TAG, "OnNativeAdLoadedListener.onNativeAdLoaded")

            // Kept so that destroy can release it; adLoaded waits for onPrepared.
            adapter.nativeAd = nativeAd
            DfpNativeApi.prepare(adapter.nativeAdOptions, nativeAd, adapter)
        }
    }
}
