/*
 * Describes the Audience Network provider. It names an adapter class per ad format, with null
 * where a format has none, hands initialization to FanInitializer and maps that initializer's
 * state to the public status. For real-time bidding, collectSignals first initializes if needed
 * and then fetches a bidder token off the main thread. The token is URI-encoded, given a fixed
 * prefix and passed to the signal listener's onSuccess, while every failure path ends in
 * onFailure.
 */
package com.naver.gfpsdk.mediation

import android.content.Context
import android.net.Uri
import android.os.Looper

import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread

import com.facebook.ads.BidderTokenProvider
import com.naver.ads.deferred.Deferrer
import com.naver.gfpsdk.internal.InitState
import com.naver.gfpsdk.internal.ProviderInitializationCallback

public class FanProviderConfiguration : RtbProviderConfiguration() {

    override val providerType: ProviderType = ProviderType.FAN
    override val sdkVersion: String = "6.21.0.1"
    override val bannerAdAdapter: Class<out GfpBannerAdAdapter> = FanBannerAdapter::class.java
    override val videoAdAdapter: Class<out GfpVideoAdAdapter>? = null
    override val nativeAdAdapter: Class<out GfpNativeAdAdapter> = FanNativeAdapter::class.java
    override val nativeSimpleAdAdapter: Class<out GfpNativeSimpleAdAdapter>? = null
    override val combinedAdAdapter: Class<out GfpCombinedAdAdapter>? = null
    override val rewardedAdAdapter: Class<out GfpRewardedAdAdapter> =
        FanRewardedAdapter::class.java
    override val interstitialAdAdapter: Class<out GfpInterstitialAdAdapter> =
        FanInterstitialAdapter::class.java

    override fun initialize(
        context: Context,
        initializationListener: InitializationListener?,
    ) {
        // Wraps the caller's listener, which may be null, together with the provider type before
        // handing it to FanInitializer.
        val listener = ProviderInitializationCallback(initializationListener, providerType)
        FanInitializer.initialize(context, listener)
    }

    override fun getCurrentInitializationStatus(): InitializationStatus {
        // Only SUCCESS and INITIALIZING map directly. Every other state, including a failed one,
        // reads as NOT_INITIALIZE_YET.
        return when (FanInitializer.state) {
            InitState.SUCCESS -> InitializationStatus.INITIALIZED
            InitState.INITIALIZING -> InitializationStatus.INITIALIZING
            else -> InitializationStatus.NOT_INITIALIZE_YET
        }
    }

    override fun getLastErrorMessage(): String? {
        // Prefers the message of FanInitializer's stored error, falling back to the base class
        // when there is no error or its message is null.
        return FanInitializer.error?.message ?: super.getLastErrorMessage()
    }

    @WorkerThread
    override fun collectSignals(signalData: SignalData, signalListener: SignalListener) {
        val context: Context = signalData.context
        // Anything short of INITIALIZED, including a call made while initialization is already
        // running, starts initialize again with a listener that continues to the token fetch.
        if (getCurrentInitializationStatus() !== InitializationStatus.INITIALIZED) {
            initialize(
                context,
                object : InitializationListener {
                    override fun onInitializationSucceeded() {
                        // The success callback may arrive on the main thread, where the token must
                        // not be fetched, so in that case the fetch is moved to a background
                        // thread through Deferrer.
                        if (Looper.getMainLooper() == Looper.myLooper()) {
                            Deferrer.callInBackground {
                                getBidderToken(
                                    context,
                                    signalListener
                                )
                            }
                        } else {
                            // Already off the main thread, so the token is fetched on the calling
                            // thread.
                            getBidderToken(context, signalListener)
                        }
                    }

                    override fun onInitializationFailed(error: String) {
                        // Initialization failure ends signal collection. The error string goes
                        // through getErrorMessage before reaching onFailure.
                        signalListener.onFailure(
                            getErrorMessage(error)
                        )
                    }
                })
        } else {
            // Already initialized, and this method is marked for worker threads, so the token is
            // fetched inline.
            getBidderToken(context, signalListener)
        }
    }

    /**
     * This method must be called on worker thread because [com.facebook.ads.BidderTokenProvider.getBidderToken]
     * must not be called on the main thread.
     */
    @VisibleForTesting
    internal fun getBidderToken(context: Context, signalListener: SignalListener) {
        // The privacy policy is applied before every token fetch. An exception from either step is
        // caught and sent to onFailure instead of escaping.
        runCatching {
            FanUtils.setGlobalPrivacyPolicy()
            BidderTokenProvider.getBidderToken(context)
        }.onSuccess { token ->
            val id = Uri.encode(FAN_TOKEN_ID_PREFIX) + ":" + Uri.encode(token)
            signalListener.onSuccess(id)
        }.onFailure { error ->
            signalListener.onFailure(getErrorMessage(error.message))
        }
    }

    public companion object {
        @VisibleForTesting
        internal const val FAN_TOKEN_ID_PREFIX = "tokenid"
    }
}
