/*
 * Tells mediation which DFP adapter classes to use: banner, native, combined, rewarded and
 * interstitial. The video and native-simple slots are null, so DFP offers neither. Initialization
 * is not supported. The status reports NOT_SUPPORT_INITIALIZATION, and initialize reports success
 * straight away without using the context.
 */
package com.naver.gfpsdk.mediation

import android.content.Context

class DfpProviderConfiguration : ProviderConfiguration() {

    override val sdkVersion: String = "24.7.0.0"
    override val providerType = ProviderType.DFP
    override val bannerAdAdapter: Class<out GfpBannerAdAdapter> = DfpBannerAdapter::class.java
    override val videoAdAdapter: Class<out GfpVideoAdAdapter>? = null
    override val nativeAdAdapter: Class<out GfpNativeAdAdapter> = DfpNativeAdapter::class.java
    override val nativeSimpleAdAdapter: Class<out GfpNativeSimpleAdAdapter>? = null
    override val combinedAdAdapter: Class<out GfpCombinedAdAdapter> = DfpCombinedAdapter::class.java
    override val rewardedAdAdapter: Class<out GfpRewardedAdAdapter> = DfpRewardedAdapter::class.java
    override val interstitialAdAdapter: Class<out GfpInterstitialAdAdapter> = DfpInterstitialAdapter::class.java
    override fun getCurrentInitializationStatus(): InitializationStatus = InitializationStatus.NOT_SUPPORT_INITIALIZATION
    override fun initialize(context: Context, initializationListener: InitializationListener?) {
        // With a null listener, initialize does nothing.
        initializationListener?.onInitializationSucceeded()
    }
}
