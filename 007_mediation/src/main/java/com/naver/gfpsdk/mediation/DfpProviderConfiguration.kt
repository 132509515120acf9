package com.naver.gfpsdk.mediation

import android.content.Context

class DfpProviderConfiguration : ProviderConfiguration() {

    override fun getSdkVersion(): String = "24.7.0.0"
    override fun getProviderType() = ProviderType.DFP
    override fun getBannerAdAdapter(): Class<out GfpBannerAdAdapter> = DfpBannerAdapter::class.java
    /**
     * Video and simple native formats return null because no DFP adapter exists for them.
     */
    override fun getVideoAdAdapter(): Class<out GfpVideoAdAdapter>? = null
    override fun getNativeAdAdapter(): Class<out GfpNativeAdAdapter> = DfpNativeAdapter::class.java
    override fun getNativeSimpleAdAdapter(): Class<out GfpNativeSimpleAdAdapter>? = null
    override fun getCombinedAdAdapter(): Class<out GfpCombinedAdAdapter> = DfpCombinedAdapter::class.java
    override fun getRewardedAdAdapter(): Class<out GfpRewardedAdAdapter> = DfpRewardedAdapter::class.java
    override fun getInterstitialAdAdapter(): Class<out GfpInterstitialAdAdapter> = DfpInterstitialAdapter::class.java
    override fun getCurrentInitializationStatus(): InitializationStatus = InitializationStatus.NOT_SUPPORT_INITIALIZATION
    /**
     * Nothing is set up here. A given listener always succeeds at once, matching
     * NOT_SUPPORT_INITIALIZATION.
     */
    override fun initialize(context: Context, initializationListener: InitializationListener?) {
        initializationListener?.onInitializationSucceeded()
    }
}
