/*
 * Tells mediation which NDA adapter class serves each ad format; video and combined ads return
 * null, so no NDA adapter is offered for them. Initialization does no work: the status is
 * NOT_SUPPORT_INITIALIZATION and initialize reports success at once.
 */
package com.naver.gfpsdk.mediation

import android.content.Context

class NdaProviderConfiguration : ProviderConfiguration() {

    override val providerType: ProviderType
        get() = ProviderType.NDA

    /**
     * Nothing here assigns it, so it stays null unless a subclass sets it.
     */
    override var sdkVersion: String? = null
        protected set


    override val bannerAdAdapter: Class<out GfpBannerAdAdapter>
        get() = NdaBannerAdapter::class.java
    override val videoAdAdapter: Class<out GfpVideoAdAdapter>?
        get() = null
    override val nativeAdAdapter: Class<out GfpNativeAdAdapter>
        get() = NdaNativeNormalAdapter::class.java
    override val nativeSimpleAdAdapter: Class<out GfpNativeSimpleAdAdapter>
        get() = NdaNativeSimpleAdapter::class.java

    override val combinedAdAdapter: Class<out GfpCombinedAdAdapter>?
        get() = null
    override val rewardedAdAdapter: Class<out GfpRewardedAdAdapter>
        get() = NdaRewardedAdapter::class.java
    override val interstitialAdAdapter: Class<out GfpInterstitialAdAdapter>
        get() = NdaInterstitialAdapter::class.java

    override fun getCurrentInitializationStatus(): InitializationStatus {
        return InitializationStatus.NOT_SUPPORT_INITIALIZATION
    }

    override fun initialize(context: Context, initializationListener: InitializationListener?) {
        // Succeeds synchronously; a null listener is simply skipped.
        initializationListener?.onInitializationSucceeded()
    }

    companion object {
        private val LOG_TAG: String = NdaProviderConfiguration::class.java.simpleName
    }
}
