/*
 * Shares a single AppLovin SDK start-up among all callers. The first call creates the SDK instance
 * and starts initialization. Calls that arrive while it runs are queued in initListenerList.
 * onSdkInitComplete tells every queued listener the outcome and empties the list, and once the SDK
 * is ready, later calls are answered at once from maxSdk. Both entry points lock on this object,
 * so the flags and the list change under one monitor.
 */
package com.naver.gfpsdk.mediation

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkSettings
import kotlin.jvm.JvmStatic

internal object AppLovinInitializer {

    interface MaxInitializeListener {
        fun onSdkInitialized(maxSdk: AppLovinSdk)
        fun onSdkInitFailed(message: String)
    }

    private const val mediationName = "max"
    private const val initFailureMessage = "AppLovin initializing is failed internally."

    internal var isInitializing = false
    internal var isInitialized = false
    @VisibleForTesting
    internal val initListenerList = mutableListOf<MaxInitializeListener>()
    @VisibleForTesting
    internal var maxSdk: AppLovinSdk? = null

    @JvmStatic
    @Synchronized
    internal fun initialize(
        context: Context,
        sdkKey: String,
        listener: MaxInitializeListener,
    ) {
        // If isInitialized is set but maxSdk is null, the flag is cleared and this caller gets a
        // failure, so the next call starts over.
        if (isInitialized) {
            maxSdk?.apply {
                listener.onSdkInitialized(this)
            } ?: run {
                isInitialized = false
                listener.onSdkInitFailed(initFailureMessage)
            }
            return
        }

        // A caller queued here gets the outcome of the start-up already in progress; its own
        // context and sdkKey are not used.
        if (isInitializing) {
            initListenerList.add(listener)
            return
        }
        
        isInitializing = true

        initListenerList.add(listener)

        val settings = AppLovinSdkSettings(context)
        // If getInstance throws, each queued listener gets the exception's message, or
        // initFailureMessage when that message is null, and the list is cleared.
        runCatching {
            AppLovinSdk.getInstance(sdkKey, settings, context)
        }.onSuccess { sdk ->
            sdk.setMediationProvider(mediationName)
            // The completion lambda runs later through onSdkInitComplete, which takes the same
            // lock again before it touches the shared state.
            sdk.initializeSdk { configuration ->
                onSdkInitComplete(sdk, configuration)
            }
        }.onFailure { exception ->
            isInitializing = false
            initListenerList.forEach {
                it.onSdkInitFailed(exception.message ?: initFailureMessage)
            }
            initListenerList.clear()
        }
    }
    
    private fun onSdkInitComplete(
        sdk: AppLovinSdk,
        configuration: AppLovinSdkConfiguration,
    ) = synchronized(this) {
        isInitializing = false

        // When the SDK reports it is not initialized, isInitialized stays false, so a later call
        // retries the whole start-up.
        if (sdk.isInitialized) {
            isInitialized = true
            maxSdk = sdk

            initListenerList.forEach {
                it.onSdkInitialized(sdk)
            }
        } else {
            initListenerList.forEach {
                it.onSdkInitFailed(initFailureMessage) 
            }
        }

        // The list is cleared after notifying, so each listener is called once and is not kept
        // after the outcome.
        initListenerList.clear()
    }
}
