/*
 * Process-wide singleton that starts Audience Network SDK initialization at most once at a time
 * and fans the result out to every caller. Callers arriving mid-initialization are queued in
 * `initializedListeners`. Callers arriving after success are answered at once. `onInitialized`
 * notifies and clears the queue. The two flags give a three-way status, and a failed attempt
 * leaves both false, so the next `initialize` call starts a fresh attempt.
 */
package com.naver.gfpsdk.provider

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds

object FanInitializer : AudienceNetworkAds.InitListener {

    /**
     * True from the start of an attempt until `onInitialized` runs.
     */
    @VisibleForTesting
    internal var isInitializing = false
    @VisibleForTesting
    internal var isInitialized = false
    /**
     * Listeners waiting on the current attempt; emptied after each result.
     */
    @VisibleForTesting
    internal val initializedListeners: MutableList<FanInitializedListener> = ArrayList()

    @JvmStatic
    internal fun getCurrentInitializationStatus(): ProviderConfiguration.InitializationStatus {
        // Initializing is checked first, so an in-progress attempt reports `INITIALIZING` even if
        // an earlier attempt had succeeded.
        return if (isInitializing) {
            ProviderConfiguration.InitializationStatus.INITIALIZING
        } else if (isInitialized) {
            ProviderConfiguration.InitializationStatus.INITIALIZED
        } else {
            ProviderConfiguration.InitializationStatus.NOT_INITIALIZE_YET
        }
    }

    @JvmStatic
    internal fun initialize(context: Context, listener: FanInitializedListener) {
        // We only perform initialization once. Thus, we need to invoke the callback when current
        // status is initializing or done.
        when {
            isInitializing -> {
                initializedListeners.add(listener)
            }
            isInitialized -> {
                // Test mode is reapplied on every call after success, so a change in
                // `FanUtils.isTestMode` takes effect without reinitializing.
                AdSettings.setTestMode(FanUtils.isTestMode())
                listener.onInitializeSuccess()
            }
            else -> {
                isInitializing = true
                // The first caller is queued like later ones, so `onInitialized` answers it
                // together with any callers that join during the attempt.
                initializedListeners.add(listener)

                AudienceNetworkAds.buildInitSettings(context)
                    .withInitListener(FanInitializer)
                    .initialize()
                AdSettings.setIntegrationErrorMode(AdSettings.IntegrationErrorMode.INTEGRATION_ERROR_CALLBACK_MODE)
            }
        }
    }

    override fun onInitialized(initResult: AudienceNetworkAds.InitResult?) {
        isInitializing = false
        // A null result counts as failure.
        isInitialized = initResult?.isSuccess ?: false
        AdSettings.setTestMode(FanUtils.isTestMode())

        // Each queued listener gets the same outcome, with a default message when the SDK supplies
        // none.
        for (listener in initializedListeners) {
            if (isInitialized) {
                listener.onInitializeSuccess()
            } else {
                listener.onInitializeError(
                    initResult?.message ?: "Failed to initialize."
                )
            }
        }
        // Clearing prevents listeners from being notified twice and starts the next attempt with
        // an empty queue.
        initializedListeners.clear()
    }
}
