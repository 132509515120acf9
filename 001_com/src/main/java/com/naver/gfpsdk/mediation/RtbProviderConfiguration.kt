/*
 * Base class for providers that gather bidding signals. Subclasses implement collectSignals, meant
 * for a worker thread, and report through the listener. checkAdapters tells whether a set of
 * adapter classes includes any of this configuration's adapter types. getErrorMessage builds
 * failure text that names the provider type.
 */
package com.naver.gfpsdk.mediation

import androidx.annotation.WorkerThread

abstract class RtbProviderConfiguration : ProviderConfiguration() {
    @WorkerThread
    abstract fun collectSignals(signalData: SignalData, signalListener: SignalListener)

    /**
     * Returns true at the first match; an empty set gives false.
     */
    internal fun checkAdapters(adapterClasses: Set<Class<out GfpAdAdapter>>): Boolean {
        for (adapterClass in adapterClasses) {
            if (when (adapterClass) {
                    bannerAdAdapter,
                    videoAdAdapter,
                    nativeAdAdapter,
                    nativeSimpleAdAdapter,
                    combinedAdAdapter,
                    rewardedAdAdapter,
                    interstitialAdAdapter
                    -> true
                    else -> false
                }
            ) {
                return true
            }
        }
        return false
    }

    fun getErrorMessage(errorMessage: String?, bidToken: String? = null): String =
        mutableListOf<String>().also { results ->
            errorMessage?.let { results.add("error: $errorMessage") }
            bidToken?.let { results.add("bidToken: $bidToken") }
        }.let {
            // With both values null, only the bare message is returned; with both present it ends
            // "(error: x, bidToken: y)".
            if (it.isEmpty()) {
                "Failed to get BiddingToken from $providerType"
            } else {
                "Failed to get BiddingToken from $providerType (${it.joinToString(", ")})"
            }
        }
}
