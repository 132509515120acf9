/*
 * Connects a MAX interstitial ad to the base interstitial adapter's lifecycle. preRequestAd reads
 * the unit ID and app key from the request info and checks that an activity can be found, so it
 * must run before doRequestAd uses those values. doRequestAd initializes the SDK with the app key.
 * If the adapter is still active, it then builds the interstitial, attaches a listener and starts
 * loading. The listener turns load, display, hide, click and failure events into base-class calls,
 * while showAd and destroy act on the single stored ad.
 */
package com.naver.gfpsdk.mediation

import android.app.Activity
import android.content.Context
import android.os.Bundle

import androidx.annotation.VisibleForTesting

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.sdk.AppLovinSdk
import com.naver.ads.NasLogger
import com.naver.ads.util.Validate
import com.naver.gfpsdk.AdParam
import com.naver.gfpsdk.EventTrackingStatType
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.internal.PickedAd
import com.naver.gfpsdk.internal.AdFormat
import com.naver.gfpsdk.internal.EventTracker
import com.naver.gfpsdk.internal.AdType
import com.naver.gfpsdk.internal.AdNetwork

@Provider(
    renderType = [AdNetwork.APPLOVIN],
    creativeType = [AdFormat.BANNER, AdFormat.VIDEO, AdFormat.NATIVE],
    productType = AdType.INTERSTITIAL
)
internal class AppLovinInterstitialAdapter(
    context: Context,
    adParam: AdParam,
    ad: PickedAd,
    eventReporter: EventTracker,
    extraParameter: Bundle
) : GfpInterstitialAdAdapter(context, adParam, ad, eventReporter, extraParameter) {
    companion object {
        private val TAG: String = AppLovinInterstitialAdapter::class.java.simpleName
    }

    /**
     * Set in preRequestAd, so reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    @VisibleForTesting
    internal lateinit var unitId: String

    @VisibleForTesting
    internal lateinit var appKey: String

    /**
     * Null until SDK initialization succeeds while the adapter is active, and null again after
     * destroy.
     */
    @VisibleForTesting
    internal var interstitialAd: MaxInterstitialAd? = null

    override fun preRequestAd() {
        super.preRequestAd()
        unitId = AppLovinUtils.getUnitID(adInfo.sdkRequestInfo)
        appKey = AppLovinUtils.getAppKey(adInfo.sdkRequestInfo)
        val activity = AppLovinUtils.getActivity(context)
        // An activity is required because doRequestAd builds the interstitial with the activity
        // found from this context.
        Validate.checkNotNull(activity, "Please use an activity context.")
    }

    override fun doRequestAd() {
        AppLovinInitializer.initialize(
            context,
            appKey,
            object : AppLovinInitializer.MaxInitializeListener {
                // Runs after the SDK is ready. The adapter may have been deactivated while
                // initialization was in progress.
                override fun onSdkInitialized(maxSdk: AppLovinSdk) {
                    // The adapter is no longer active, so the request is dropped
                    if (!this@AppLovinInterstitialAdapter.isActive()) {
                        NasLogger.w(TAG, "Not activated but calling request is success")
                        return
                    }

                    // Loaded ads play with sound enabled.
                    maxSdk.settings.setMuted(false)
                    interstitialAd = MaxInterstitialAd(unitId, maxSdk, AppLovinUtils.getActivity(context)).apply {
                        setExtraParameter("jC7Fp", AppLovinUtils.getBidPrice(adInfo))
                        setExtraParameter("disable_b2b_ad_unit_ids", unitId)
                        setListener(MaxInterstitialListener())
                        loadAd()
                    }

                    // Reported as soon as loading starts, so it comes before onAdLoaded from the
                    // listener.
                    adRequested()
                }

                // An initialization failure becomes a load error with a fixed error code, and no
                // ad object is created.
                override fun onSdkInitFailed(message: String) {
                    adError(
                        GfpError(
                            GfpErrorType.LOAD_ERROR,
                            "GFP_THIRD_PARTY_INIT_ERROR",
                            message
                        )
                    )
                }
            }
        )
    }

    override fun isLoaded(): Boolean {
        // A null ad compares as not equal to true, so it counts as not loaded.
        return interstitialAd?.isReady == true
    }

    override fun getExpirationDelay(): Long {
        return INVALID_EXPIRE_TIME
    }

    override fun isAdInvalidated(): Boolean {
        return false
    }

    override fun destroy() {
        // The base class is torn down before the SDK ad is released, and the field is cleared so
        // later isLoaded and showAd calls see no ad.
        super.destroy()
        interstitialAd?.destroy()
        interstitialAd = null
    }

    /**
     * Returns true only when the base check passes and a ready ad exists. For example, if the base
     * check passes but the ad is still loading, the elvis falls through to false and the SDK show
     * is never called.
     */
    override fun showAd(activity: Activity) =
        if (super.showAd(activity)) interstitialAd?.takeIf { it.isReady }?.run {
            showAd()
            true
        } ?: false else false

    @VisibleForTesting
    inner class MaxInterstitialListener : MaxAdListener {

        override fun onAdLoaded(ad: MaxAd?) {
            adLoaded()
        }

        override fun onAdDisplayed(ad: MaxAd?) {
            // A single display callback counts as both the start and the viewable impression.
            adStarted()
            adViewableImpression()
        }

        override fun onAdHidden(ad: MaxAd?) {
            // The SDK gives no display duration, so the invalid elapsed-time marker is passed.
            adClosed(INVALID_ELAPSED_TIME)
        }

        override fun onAdClicked(ad: MaxAd?) {
            adClicked()
        }

        override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
            // Every load failure is reported as no-fill. A null error gives the code string
            // "null", because toString on a null Int returns that text.
            val e = GfpError(
                GfpErrorType.LOAD_NO_FILL_ERROR,
                error?.code.toString(),
                "[Unit] $adUnitId [MSG] ${error?.message}",
                EventTrackingStatType.NO_FILL
            )
            adError(e)
        }

        override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
            // A failure while showing becomes a rendering error rather than a no-fill error.
            val e = GfpError(
                GfpErrorType.INTERSTITIAL_RENDERING_ERROR,
                error?.code.toString(),
                "[Unit] ${ad?.adUnitId} [MSG] ${error?.message}",
                EventTrackingStatType.ERROR
            )
            adError(e)
        }
    }
}
