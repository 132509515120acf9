/*
 * Describes a mediation provider: its SDK version, its adapter class for each ad format, how it
 * initializes and its current initialization status. Subclasses implement `initialize` and
 * `getCurrentInitializationStatus`. The base class keeps the provider data assigned from outside,
 * derives `initPlaceId` from it, and records the last error message that `onEmptyInitPlaceId`
 * produces.
 */
package com.naver.gfpsdk.mediation

import android.content.Context
import com.naver.ads.NasLogger
import com.naver.gfpsdk.internal.InitializationResponse

abstract class ProviderConfiguration {

    enum class InitializationStatus {
        NOT_INITIALIZE_YET,
        INITIALIZING,
        INITIALIZED,
        NOT_SUPPORT_INITIALIZATION,
    }

    interface InitializationListener {

        fun onInitializationSucceeded()

        fun onInitializationFailed(error: String)
    }

    abstract val sdkVersion: String?

    abstract val providerType: ProviderType

    abstract val bannerAdAdapter: Class<out GfpBannerAdAdapter>?

    abstract val videoAdAdapter: Class<out GfpVideoAdAdapter>?

    abstract val nativeAdAdapter: Class<out GfpNativeAdAdapter>?

    abstract val nativeSimpleAdAdapter: Class<out GfpNativeSimpleAdAdapter>?

    abstract val combinedAdAdapter: Class<out GfpCombinedAdAdapter>?

    abstract val rewardedAdAdapter: Class<out GfpRewardedAdAdapter>?

    abstract val interstitialAdAdapter: Class<out GfpInterstitialAdAdapter>?

    abstract fun initialize(context: Context, initializationListener: InitializationListener? = null)

    abstract fun getCurrentInitializationStatus(): InitializationStatus

    /**
     * Read fresh from `providerData` on every access: null data gives null, "  " gives null, and
     * "abc" gives "abc".
     */
    val initPlaceId: String?
        get() {
            val initId = providerData?.initPlaceId
            return if (initId.isNullOrBlank()) null else initId
        }

    /**
     * In this class it is written only by `onEmptyInitPlaceId`; subclasses may override the
     * getter.
     */
    private var lastErrorMessage: String? = null

    var providerData: InitializationResponse.Provider? = null

    open fun getLastErrorMessage(): String? = lastErrorMessage

    fun onEmptyInitPlaceId(initializationListener: InitializationListener?) {
        val errorMessage = "Failed to initialize ${providerType.name} SDK due to empty InitPlaceId."
        // The listener is called before the message is stored, so a listener that reads
        // `getLastErrorMessage` at this point still gets the previous value.
        initializationListener?.onInitializationFailed(errorMessage)
        lastErrorMessage = errorMessage
        NasLogger.w(javaClass.simpleName, errorMessage)
    }
}
