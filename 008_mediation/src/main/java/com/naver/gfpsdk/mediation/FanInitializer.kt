/*
 * Starts the Audience Network SDK through the AsyncInitializer base, as a singleton that is also
 * the SDK's init listener. The static initialize wraps the context in a Request and hands it on.
 * The overriding initialize applies the test-mode setting before delegating to the base class.
 * onInitialize is the hook that starts the SDK. The SDK answers in onInitialized, which re-applies
 * test mode and turns the result into the base class's success or failure.
 */
package com.naver.gfpsdk.mediation

import android.content.Context

import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds
import com.naver.gfpsdk.internal.AsyncInitializer
import com.naver.gfpsdk.internal.InitListener

internal object FanInitializer : AsyncInitializer<FanInitializer.Request>(), AudienceNetworkAds.InitListener {

    internal class Request(val context: Context)

    @JvmStatic
    internal fun initialize(context: Context, listener: InitListener) {
        val request = Request(context)
        initialize(request, listener)
    }

    override fun initialize(request: Request, listener: InitListener) {
        AdSettings.setTestMode(FanUtils.isTestMode())
        super.initialize(request, listener)
    }

    override fun onInitialize(request: Request) {
        AudienceNetworkAds
            .buildInitSettings(request.context)
            .withInitListener(this)
            .initialize()

        // Integration errors are set to arrive through callbacks; this runs right after the init
        // call is issued, not after initialization completes.
        AdSettings.setIntegrationErrorMode(AdSettings.IntegrationErrorMode.INTEGRATION_ERROR_CALLBACK_MODE)
    }

    // Nothing of the Audience Network SDK's own state is undone.
    override fun onReset(request: Request) = Unit

    override fun onInitialized(initResult: AudienceNetworkAds.InitResult?) {
        AdSettings.setTestMode(FanUtils.isTestMode())
        // A null result counts as failure, and its message then reads as the object's simple name
        // followed by "null".
        if (initResult != null && initResult.isSuccess) {
            setInitializationSuccess()
        } else {
            setInitializationFailure(IllegalStateException("${javaClass.simpleName} ${initResult?.message}"))
        }
    }
}
