/*
 * Registers the Meta Audience Network provider with the RTB framework. It names the adapter
 * classes for banner, native, rewarded and interstitial ads, and gives null for video, native
 * simple and combined. Initialization and its status are delegated to FanInitializer, whose
 * success or error result is relayed to the optional listener. For bidding, collectSignals fetches
 * a bidder token on a worker thread and returns it URL-encoded behind a fixed prefix.
 */
package com.naver.gfpsdk.provider

import android.content.Context
import android.net.Uri
import androidx.annotation.WorkerThread
import com.facebook.ads.BidderTokenProvider

internal class FanProviderConfiguration : RtbProviderConfiguration() {
    override val sdkVersion: String = "6.13.7"
    override val providerType: ProviderType = ProviderType.FAN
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
        initializationListener: InitializationListener?
    ) {
        FanInitializer.initialize(context, object : FanInitializedListener {
            override fun onInitializeSuccess() {
                initializationListener?.onInitializationSucceeded()
            }

            override fun onInitializeError(message: String) {
                initializationListener?.onInitializationFailed(message)
            }
        })
    }

    override val currentInitializationStatus
        get() = FanInitializer.currentInitializationStatus

    @WorkerThread
    override fun collectSignals(context: Context, signalListener: SignalListener) {
        // An exception from the token call is caught and sent to onFailure, with a fixed message
        // when the exception has none. For example, the token a/b+c becomes tokenid:a%2Fb%2Bc.
        runCatching { BidderTokenProvider.getBidderToken(context) }
            .onSuccess { token ->
                signalListener.onSuccess(TOKEN_ID_PREFIX + Uri.encode(token))
            }
            .onFailure { error ->
                signalListener.onFailure(
                    error.message ?: "Failed to get signals from Meta Audience Network."
                )
            }
    }

    companion object {
        const val TOKEN_ID_PREFIX = "tokenid:"
    }
}
