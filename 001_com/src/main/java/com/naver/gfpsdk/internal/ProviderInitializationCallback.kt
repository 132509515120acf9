/*
 * Forwards provider initialization results to an optional listener, building a failure message
 * from the provider name and the error.
 */
package com.naver.gfpsdk.internal

import com.naver.ads.NasLogger
import com.naver.gfpsdk.mediation.ProviderConfiguration
import com.naver.gfpsdk.mediation.ProviderType

internal open class ProviderInitializationCallback(
    val listener: ProviderConfiguration.InitializationListener?,
    val provider: ProviderType
) : InitListener {

    override fun onSucceeded() {
        listener?.onInitializationSucceeded()
    }

    override fun onFailed(error: Throwable) {
        val errorDescription = "Failed to initialize ${provider.name}: ${error.message}"
        listener?.onInitializationFailed(errorDescription)
        // Logged even when there is no listener; a null error message appears as "null" in the
        // text.
        NasLogger.e(provider.name, errorDescription)
    }
}
