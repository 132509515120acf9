/*
 * Declares the in-house video provider to mediation. NdaVideoAdapter is its one adapter class, and
 * every other format getter answers null. It reports that it does not support initialization, and
 * initialize reports success to the listener at once.
 */
package com.naver.gfpsdk.mediation

import android.content.Context

/**
 * The in-house network's in-stream video provider: it serves only video ads, through [NdaVideoAdapter].
 */
class NdaVideoProviderConfiguration : ProviderConfiguration() {

    override val providerType: ProviderType
        get() = ProviderType.NDA_VIDEO

    /**
     * No SDK version is reported, and only subclasses may set one.
     */
    override var sdkVersion: String? = null
        protected set

    override val bannerAdAdapter: Class<out GfpBannerAdAdapter>?
        get() = null
    override val videoAdAdapter: Class<out GfpVideoAdAdapter>
        get() = NdaVideoAdapter::class.java
    override val nativeAdAdapter: Class<out GfpNativeAdAdapter>?
        get() = null
    override val nativeSimpleAdAdapter: Class<out GfpNativeSimpleAdAdapter>?
        get() = null
    override val combinedAdAdapter: Class<out GfpCombinedAdAdapter>?
        get() = null
    override val rewardedAdAdapter: Class<out GfpRewardedAdAdapter>?
        get() = null
    override val interstitialAdAdapter: Class<out GfpInterstitialAdAdapter>?
        get() = null

    override fun getCurrentInitializationStatus(): InitializationStatus {
        // Like the other in-house provider, there is nothing to initialize.
        return InitializationStatus.NOT_SUPPORT_INITIALIZATION
    }

    override fun initialize(context: Context, initializationListener: InitializationListener?) {
        // Succeeds with no work done; a null listener is simply skipped.
        initializationListener?.onInitializationSucceeded()
    }
}
