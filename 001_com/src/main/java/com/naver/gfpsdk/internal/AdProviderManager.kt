/*
 * Builds provider configurations by reflection, keeps an active subset of them, and gathers
 * real-time bidding signals from that subset. Configurations are created once when the object is
 * initialized, from class names supplied by AdProviderType, and the per-format adapter class sets
 * are then derived from that full set. At runtime, callers disable providers, run initialize, and
 * attach server provider data to the active configurations. collectSignals then asks each matching
 * provider for a signal on a background thread, blocking the caller until all have answered or the
 * timeout ends. The answers are shared through a concurrent map, a latch and a synchronized
 * bundle.
 */
package com.naver.gfpsdk.internal

import android.content.Context
import android.os.Bundle
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import com.naver.ads.NasLogger
import com.naver.ads.deferred.Deferrer
import com.naver.ads.util.SynchronizedBundle
import com.naver.gfpsdk.mediation.GfpAdAdapter
import com.naver.gfpsdk.mediation.GfpBannerAdAdapter
import com.naver.gfpsdk.mediation.GfpCombinedAdAdapter
import com.naver.gfpsdk.mediation.GfpInterstitialAdAdapter
import com.naver.gfpsdk.mediation.GfpNativeAdAdapter
import com.naver.gfpsdk.mediation.GfpNativeSimpleAdAdapter
import com.naver.gfpsdk.mediation.GfpRewardedAdAdapter
import com.naver.gfpsdk.mediation.GfpVideoAdAdapter
import com.naver.gfpsdk.mediation.Provider
import com.naver.gfpsdk.mediation.ProviderConfiguration
import com.naver.gfpsdk.mediation.ProviderType
import com.naver.gfpsdk.mediation.RtbProviderConfiguration
import com.naver.gfpsdk.mediation.SignalData
import com.naver.gfpsdk.mediation.SignalListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object AdProviderManager {

    /**
     * Upper bound, in milliseconds, that a signal collection call blocks its caller.
     */
    private const val TIMEOUT_MILLIS = 2000L
    private val logTag = AdProviderManager::class.java.simpleName

    /**
     * Each class name is loaded and built through its no-argument constructor. An exception here,
     * such as a missing class or a failing constructor, is logged and drops only that entry. This
     * property is declared before the adapter sets because they read it during object
     * initialization.
     */
    @JvmField
    val providerConfigurations: Set<ProviderConfiguration> = AdProviderType.getClassNames()
        .mapNotNull { providerConfigurationClassName ->
            try {
                val providerConfigurationClass =
                    Class.forName(providerConfigurationClassName) as Class<out ProviderConfiguration>
                providerConfigurationClass
                    .getDeclaredConstructor()
                    .newInstance()
            } catch (e: Exception) {
                NasLogger.w(logTag, "Failed to instantiate a ProviderConfiguration. detail:${e.message}")
                null
            }
        }.toSet()

    /**
     * Starts as the full set and shrinks only through disableProviders or a test setter.
     */
    var activeProviderConfigurations: Set<ProviderConfiguration> = providerConfigurations
        @VisibleForTesting set

    /**
     * Adapter sets come from the full configuration set, not the active one, so disabling
     * providers does not shrink them. Configurations with no adapter for a format are skipped, and
     * adapter classes without a readable Provider annotation are dropped.
     */
    @JvmField
    val bannerAdapterClasses = createAdapterClassSet {
        it.bannerAdAdapter
    }

    @JvmField
    val videoAdapterClasses = createAdapterClassSet {
        it.videoAdAdapter
    }

    @JvmField
    val nativeAdapterClasses = createAdapterClassSet {
        it.nativeAdAdapter
    }

    @JvmField
    val combinedAdapterClasses = createAdapterClassSet {
        it.combinedAdAdapter
    }

    @JvmField
    val nativeSimpleAdapterClasses = createAdapterClassSet {
        it.nativeSimpleAdAdapter
    }

    @JvmField
    val rewardedAdapterClasses = createAdapterClassSet {
        it.rewardedAdAdapter
    }

    @JvmField
    val interstitialAdapterClasses = createAdapterClassSet {
        it.interstitialAdAdapter
    }

    private val lock = Any()

    @JvmStatic
    fun preload() {
        // Do nothing
    }

    /**
     * The lock stops two callers from running the configurations' initialize methods at the same
     * time.
     */
    @JvmStatic
    fun initialize(context: Context) {
        synchronized(lock) {
            for (launch in activeProviderConfigurations) {
                launch.initialize(context)
            }
        }
    }

    /**
     * Each server entry is matched by provider type against the first active configuration.
     * Entries for disabled or unknown types are ignored, and a later entry with the same type
     * overwrites the earlier providerData.
     */
    @JvmStatic
    fun applyProviderData(providers: List<InitializationResponse.Provider>) {
        for (provider in providers) {
            activeProviderConfigurations.firstOrNull { it.providerType == provider.providerType }
                ?.also {
                    it.providerData = provider
                }
        }
    }

    /**
     * Filters from the full set rather than the current active set, so each call replaces the
     * previous exclusion. For example, disabling [A] and then [B] makes A active again, and an
     * empty collection restores every provider.
     */
    @JvmStatic
    fun disableProviders(disabledProviders: Collection<ProviderType>) {
        activeProviderConfigurations = providerConfigurations.filter {
            it.providerType !in disabledProviders
        }.toSet()

        for (disabledProvider in disabledProviders) {
            NasLogger.i(logTag, "AP is disabled: $disabledProvider")
        }
    }

    /**
     * Queries only RTB configurations whose checkAdapters accepts the given adapter classes. The
     * call can block for up to TIMEOUT_MILLIS, which is why it must run off the main thread.
     */
    @JvmStatic
    @WorkerThread
    fun collectSignals(
        signalData: SignalData,
        adapterClasses: Set<Class<out GfpAdAdapter>>
    ): Bundle {
        return activeProviderConfigurations
            .filterIsInstance<RtbProviderConfiguration>()
            .filter { providerConfiguration ->
                providerConfiguration.checkAdapters(adapterClasses)
            }.let { providerConfigurations ->
                collectSignalsForProviders(signalData, providerConfigurations)
            }
    }

    /**
     * Each provider is started on a background thread and counts the latch down once, on success
     * or on failure. The returned Bundle maps a provider type name to its signal string for
     * successful providers only. An empty list returns an empty Bundle without waiting.
     */
    @JvmStatic
    @WorkerThread
    fun collectSignalsForProviders(
        signalData: SignalData,
        rtbProviderConfigurations: List<RtbProviderConfiguration>
    ): Bundle {
        val outputs = SynchronizedBundle()
        if (rtbProviderConfigurations.isNotEmpty()) {
            val signalsMap = ConcurrentHashMap<String, Map<String, Any>>()
            val countDownLatch = CountDownLatch(rtbProviderConfigurations.size)

            for (providerConfiguration in rtbProviderConfigurations) {
                Deferrer.callInBackground {
                    requestSignal(
                        providerConfiguration,
                        signalData,
                        signalsMap,
                        countDownLatch,
                        outputs
                    )
                }
            }

            // The result of await is ignored. Any provider with no entry in signalsMap afterwards
            // is recorded as a timeout without an elapsed time. For example, if two of three
            // providers answer in 300 ms and the third stays silent, the wait ends at 2000 ms and
            // the breadcrumb shows two successes and one timeout.
            countDownLatch.await(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)

            rtbProviderConfigurations.map {
                val providerType = it.providerType.name
                val signal = signalsMap[providerType]
                if (signal == null) {
                    NasLogger.w(
                        logTag,
                        "Timeout to get signals: providerType=$providerType, timeoutMillis=$TIMEOUT_MILLIS"
                    )
                    buildSignalInfo(it, "timeout", null)
                } else {
                    signal
                }
            }.also {
                // The per-provider status list goes only to the breadcrumb and is not returned.
                InternalGfpSdk.logBreadcrumb("providers.collectSignals", mapOf("providers" to it))
            }
        }
        return outputs.toBundle()
    }

    /**
     * runCatching catches exceptions thrown while collectSignals is being called. It sends them to
     * the same failure path as the listener's onFailure, so the latch still counts down and the
     * caller does not wait for the full timeout.
     */
    private fun requestSignal(
        providerConfiguration: RtbProviderConfiguration,
        signalData: SignalData,
        signalsMap: ConcurrentHashMap<String, Map<String, Any>>,
        countDownLatch: CountDownLatch,
        outputs: SynchronizedBundle
    ): Result<Unit> {
        val startTimeMillis = System.currentTimeMillis()
        val providerType = providerConfiguration.providerType.name

        return runCatching {
            providerConfiguration.collectSignals(
                signalData,
                SignalCollectionListener(
                    startTimeMillis,
                    signalsMap,
                    providerType,
                    providerConfiguration,
                    countDownLatch,
                    outputs
                )
            )
        }.onFailure { throwable ->
            reportSignalFailure(
                startTimeMillis,
                signalsMap,
                providerType,
                providerConfiguration,
                countDownLatch,
                throwable.message ?: "${throwable.javaClass.simpleName}"
            )
        }
    }

    private fun reportSignalFailure(
        startTimeMillis: Long,
        signalsMap: ConcurrentHashMap<String, Map<String, Any>>,
        providerType: String,
        providerConfiguration: RtbProviderConfiguration,
        countDownLatch: CountDownLatch,
        error: String,
    ) {
        // Elapsed time is measured from just before collectSignals was called on the background
        // thread.
        val elapsedTimeMillis = System.currentTimeMillis() - startTimeMillis
        signalsMap[providerType] = buildSignalInfo(
            providerConfig = providerConfiguration,
            status = "failure",
            elapsedTimeMillis = elapsedTimeMillis
        )
        NasLogger.w(
            logTag,
            "Failed to get signals: providerType=$providerType, elapsedTimeMillis=$elapsedTimeMillis, error=$error"
        )
        // The count drops only after the map entry is written, so once the latch reaches zero the
        // map holds an entry for every provider.
        countDownLatch.countDown()
    }

    /**
     * Binds one provider's timing, type name and shared collectors, so each provider's callbacks
     * write only under its own key.
     */
    private class SignalCollectionListener(
        private val startTimeMillis: Long,
        private val signalsMap: ConcurrentHashMap<String, Map<String, Any>>,
        private val providerType: String,
        private val providerConfiguration: RtbProviderConfiguration,
        private val countDownLatch: CountDownLatch,
        private val outputs: SynchronizedBundle
    ) : SignalListener {
        override fun onFailure(error: String) {
            reportSignalFailure(
                startTimeMillis,
                signalsMap,
                providerType,
                providerConfiguration,
                countDownLatch,
                error
            )
        }

        override fun onSuccess(signals: String) {
            val elapsedTimeMillis = System.currentTimeMillis() - startTimeMillis
            signalsMap[providerType] = buildSignalInfo(
                providerConfig = providerConfiguration,
                status = "success",
                elapsedTimeMillis = elapsedTimeMillis
            )
            // Only a success writes to outputs, so failed and timed-out providers are absent from
            // the returned Bundle.
            outputs.putString(providerType, signals)

            NasLogger.d(
                logTag,
                "Succeeded to get signals: providerType=$providerType, elapsedTimeMillis=$elapsedTimeMillis"
            )
            // Counted down after both writes so the waiting caller sees this provider's signal and
            // status together.
            countDownLatch.countDown()
        }
    }

    /**
     * Returns null when the class has no Provider annotation or reading it throws; the failure is
     * logged.
     */
    fun getAdapterProvider(clx: Class<out GfpAdAdapter>): Provider? = runCatching {
        clx.getAnnotation(Provider::class.java)
    }.onFailure { throwable ->
        NasLogger.w(logTag, "Failed to get an Adapter's Provider. detail: ${throwable.message}")
    }.getOrNull()

    private fun getProviderAnnotation(adapterClass: Class<out GfpAdAdapter>): Provider? {
        return getAdapterProvider(adapterClass)
    }

    /**
     * A timeout passes null for the elapsed time, so its map has no elapsedTimeMillis key.
     * providerData is included only when it has been set.
     */
    private fun buildSignalInfo(
        providerConfig: RtbProviderConfiguration,
        status: String,
        elapsedTimeMillis: Long?
    ): Map<String, Any> {
        return buildMap<String, Any> {
            put("providerType", providerConfig.providerType)
            providerConfig.providerData?.let { put("providerData", it) }
            put("status", status)

            if (elapsedTimeMillis != null) {
                put("elapsedTimeMillis", elapsedTimeMillis)
            }
        }
    }

    /**
     * The generic parameter lets one helper produce a typed set for each ad format from a getter
     * that may return null.
     */
    private fun <T : GfpAdAdapter> createAdapterClassSet(
        getAdapterClass: (ProviderConfiguration) -> Class<out T>?
    ): Set<Class<out T>> {
        return providerConfigurations
            .mapNotNull(getAdapterClass)
            .filter { getProviderAnnotation(it) != null }
            .toSet()
    }
}
