/*
 * Registers the AppLovin adapters for banner, native, rewarded and interstitial ads, with no
 * video, simple native or combined adapter. initialize starts the shared AppLovinInitializer,
 * using initPlaceId as the SDK key, and passes the result to the optional listener. The reported
 * status is read from the same initializer.
 */
package com.naver.gfpsdk.mediation

import android.content.Context
import com.applovin.sdk.AppLovinSdk

class AppLovinProviderConfiguration : ProviderConfiguration() {
    override val sdkVersion: String
        get() = "11.7.1"
    override val providerType: ProviderType
        get() = ProviderType.APPLOVIN
    override val bannerAdAdapter: Class<out GfpBannerAdAdapter>
        get() = AppLovinBannerAdapter::class.java
    override val videoAdAdapter: Class<out GfpVideoAdAdapter>?
        get() = null
    override val nativeAdAdapter: Class<out GfpNativeAdAdapter>
        get() = AppLovinNativeAdapter::class.java
    override val nativeSimpleAdAdapter: Class<out GfpNativeSimpleAdAdapter>?
        get() = null
    override val combinedAdAdapter: Class<out GfpCombinedAdAdapter>?
        get() = null
    override val rewardedAdAdapter: Class<out GfpRewardedAdAdapter>
        get() = AppLovinRewardedAdapter::class.java
    override val interstitialAdAdapter: Class<out GfpInterstitialAdAdapter>
        get() = AppLovinInterstitialAdapter::class.java

    override fun initialize(context: Context, initializationListener: InitializationListener?) {
        // With no initPlaceId the method returns at once, and the listener gets neither a success
        // call nor a failure call.
        val sdkKey: String = initPlaceId ?: return
        AppLovinInitializer.initialize(
            context,
            sdkKey,
            object : AppLovinInitializer.MaxInitializeListener {
                override fun onSdkInitialized(maxSdk: AppLovinSdk) {
                    initializationListener?.onInitializationSucceeded()
                }

                override fun onSdkInitFailed(message: String) {
                    initializationListener?.onInitializationFailed(message)
                }
            }
        )
    }

    override fun getCurrentInitializationStatus(): InitializationStatus {
        // isInitialized is checked first, so it wins if both flags are set. If neither flag is
        // set, the status is NOT_INITIALIZE_YET.
        return if (AppLovinInitializer.isInitialized) {
            InitializationStatus.INITIALIZED
        } else if (AppLovinInitializer.isInitializing) {
            InitializationStatus.INITIALIZING
        } else {
            InitializationStatus.NOT_INITIALIZE_YET
        }
    }
}
