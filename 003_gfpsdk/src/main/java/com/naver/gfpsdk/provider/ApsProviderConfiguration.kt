package com.naver.gfpsdk.provider

import android.content.Context

class ApsProviderConfiguration : ProviderConfiguration() {

    /**
     * Fixed string; it is not read from the bundled library.
     */
    override fun getSdkVersion(): String = "9.8.8"

    override fun getProviderType(): ProviderType = ProviderType.APS
    /**
     * Banner is the only format this provider returns an adapter for; every other getter returns
     * null.
     */
    override fun getBannerAdAdapter(): Class<out GfpBannerAdAdapter>? = ApsBannerAdapter::class.java

    override fun getVideoAdAdapter(): Class<out GfpVideoAdAdapter>? = null

    override fun getNativeAdAdapter(): Class<out GfpNativeAdAdapter>? = null

    override fun getNativeSimpleAdAdapter(): Class<out GfpNativeSimpleAdAdapter>? = null

    override fun getCombinedAdAdapter(): Class<out GfpCombinedAdAdapter>? = null

    override fun getRewardedAdAdapter(): Class<out GfpRewardedAdAdapter>? = null

    override fun getInterstitialAdAdapter(): Class<out GfpInterstitialAdAdapter>? = null

    /**
     * Reports success at once without doing any setup. This matches NOT_SUPPORT_INITIALIZATION
     * below.
     */
    override fun initialize(context: Context, initializationListener: InitializationListener?) {
        initializationListener?.onInitializationSucceeded()
    }

    override fun getCurrentInitializationStatus(): InitializationStatus =
        InitializationStatus.NOT_SUPPORT_INITIALIZATION
}
