/*
 * Robolectric test of GfpSdk initialization when the server first answers with an error. The
 * failure must reach initializeSdk's result without leaving the SDK initialized. A second call
 * must succeed with a new POST to "is/v2". After that, the FAN provider configuration must hold
 * the init place id from the response and reach INITIALIZED.
 */
package com.naver.gfpsdk

import com.naver.gfpsdk.internal.AdProviderManager
import com.naver.gfpsdk.mediation.ProviderConfiguration.InitializationStatus
import com.naver.gfpsdk.mediation.ProviderType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GfpSdkInitializationTest {
    @get:Rule
    val serverRule = StandInServerRule()

    @Test
    fun serverErrorReachesTheCallbackAndTheNextInitializeSucceeds() {
        val context = RuntimeEnvironment.getApplication()
        // While this message is set, the server's answer to the initialization request carries it
        // as the error.
        serverRule.server.initErrorMessage = "Service is under maintenance."

        val failure = initializeSdk(context)

        assertFalse(failure.success)
        assertEquals("Service is under maintenance.", failure.message)
        assertFalse(GfpSdk.isInitialized())

        // Clearing the message makes the next initialization request succeed.
        serverRule.server.initErrorMessage = null
        val success = initializeSdk(context)

        assertTrue(success.success)
        assertTrue(GfpSdk.isInitialized())
        // Two requests show that the failed attempt was not cached and the second call asked the
        // server again.
        assertEquals(2, serverRule.server.requestsTo("is/v2").size)
        assertEquals("POST", serverRule.server.requestsTo("is/v2").last().method)

        // The providers of the response reach their configurations, which are then initialized.
        val fan = AdProviderManager.providerConfigurations.single { it.providerType == ProviderType.FAN }
        assertEquals("init-FAN", fan.initPlaceId)
        // The provider's initialization finishes after initializeSdk returns, so the test waits on
        // the main looper for it.
        assertTrue(idleMainLooperUntil { fan.getCurrentInitializationStatus() == InitializationStatus.INITIALIZED })
    }
}
