/*
 * Registers the APS provider with the mediation layer, offering only a banner adapter and null for
 * every other ad format. initialize reports success at once without any setup, and the status call
 * returns NOT_SUPPORT_INITIALIZATION.
 */
package com.naver.gfpsdk.mediation

import android.content.Context

class ApsProviderConfiguration : ProviderConfiguration() {

    override val sdkVersion: String = "9.8.8"

    override val providerType: ProviderType = ProviderType.APS
    override val bannerAdAdapter: Class<out GfpBannerAdAdapter>? = ApsBannerAdapter::class.java

    override val videoAdAdapter: Class<out GfpVideoAdAdapter>? = null

    override val nativeAdAdapter: Class<out GfpNativeAdAdapter>? = null

    override val nativeSimpleAdAdapter: Class<out GfpNativeSimpleAdAdapter>? = null

    override val combinedAdAdapter: Class<out GfpCombinedAdAdapter>? = null

    override val rewardedAdAdapter: Class<out GfpRewardedAdAdapter>? = null

    override val interstitialAdAdapter: Class<out GfpInterstitialAdAdapter>? = null

    /**
     * The context is unused. A null listener simply gets no callback.
     */
    override fun initialize(context: Context, initializationListener: InitializationListener?) {
        initializationListener?.onInitializationSucceeded()
    }

    override fun getCurrentInitializationStatus(): InitializationStatus =
        InitializationStatus.NOT_SUPPORT_INITIALIZATION
}
