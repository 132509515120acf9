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

    abstract fun getSdkVersion(): String?

    abstract fun getProviderType(): ProviderType

    abstract fun getBannerAdAdapter(): Class<out GfpBannerAdAdapter>?

    abstract fun getVideoAdAdapter(): Class<out GfpVideoAdAdapter>?

    abstract fun getNativeAdAdapter(): Class<out GfpNativeAdAdapter>?

    abstract fun getNativeSimpleAdAdapter(): Class<out GfpNativeSimpleAdAdapter>?

    abstract fun getCombinedAdAdapter(): Class<out GfpCombinedAdAdapter>?

    abstract fun getRewardedAdAdapter(): Class<out GfpRewardedAdAdapter>?

    abstract fun getInterstitialAdAdapter(): Class<out GfpInterstitialAdAdapter>?

    abstract fun initialize(context: Context, initializationListener: InitializationListener? = null)

    abstract fun getCurrentInitializationStatus(): InitializationStatus

    val initPlaceId: String?
        get() {
            val initId = providerData?.initPlaceId
            // A blank id counts as absent, the same as null.
            return if (initId.isNullOrBlank()) null else initId
        }

    /**
     * Among the members here, only onEmptyInitPlaceId sets it.
     */
    private var lastErrorMessage: String? = null

    var providerData: InitializationResponse.Provider2? = null

    open fun getLastErrorMessage(): String? = lastErrorMessage

    /**
     * Reports the failure to the optional listener, stores it for getLastErrorMessage and logs a
     * warning.
     */
    fun onEmptyInitPlaceId(initializationListener: InitializationListener?) {
        val errorMessage = "Failed to initialize ${getProviderType().name} SDK due to empty InitPlaceId."
        initializationListener?.onInitializationFailed(errorMessage)
        lastErrorMessage = errorMessage
        NasLogger.w(javaClass.simpleName, errorMessage)
    }
}
