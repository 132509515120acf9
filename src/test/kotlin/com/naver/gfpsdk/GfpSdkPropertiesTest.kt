/*
 * Robolectric tests of GfpSdk's global properties. The first test sets SDK properties and checks
 * that they appear in the "configs" object of the initialization request body. The second sets
 * user properties through buildUpon. Each test also checks that the matching reset call brings
 * back the defaults.
 */
package com.naver.gfpsdk

import com.naver.gfpsdk.properties.SdkPropertiesBuilder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GfpSdkPropertiesTest {
    @get:Rule
    val serverRule = StandInServerRule()

    @Test
    fun sdkPropertiesReachTheInitializationRequestAndResetRestoresTheDefaults() {
        // Only the banner and video timeouts are set; the rewarded timeout is left at its default,
        // to be checked below.
        GfpSdk.setSdkProperties(SdkPropertiesBuilder().bannerAdRequestTimeout(3_000L).videoAdRequestTimeout(4_000L).build())

        assertTrue(initializeSdk(RuntimeEnvironment.getApplication()).success)

        // The request body is parsed as JSON; exactly one initialization request is expected.
        val configs = JSONObject(serverRule.server.requestsTo("is/v2").single().body).getJSONObject("configs")
        // The configs hold the timeouts as strings in milliseconds, so 3_000L is sent as "3000".
        assertEquals("3000", configs.getString("bannerAdRequestTimeout"))
        assertEquals("4000", configs.getString("videoAdRequestTimeout"))
        // The timeout left unset is sent at its default of 60000.
        assertEquals("60000", configs.getString("rewardedAdRequestTimeout"))

        GfpSdk.resetSdkProperties()
        // After the reset, both timeouts set above are back at 60_000.
        assertEquals(60_000L, GfpSdk.getSdkProperties().bannerAdRequestTimeout)
        assertEquals(60_000L, GfpSdk.getSdkProperties().videoAdRequestTimeout)
    }

    @Test
    fun userPropertiesAreKeptUntilReset() {
        GfpSdk.setUserProperties(
            GfpSdk.getUserProperties().buildUpon().id("user-1").yob(1990).addCustomParam("k", "v").build()
        )

        assertEquals("user-1", GfpSdk.getUserProperties().id)
        assertEquals(1990, GfpSdk.getUserProperties().yob)
        assertEquals(mapOf("k" to "v"), GfpSdk.getUserProperties().customParameter)

        GfpSdk.resetUserProperties()
        assertNull(GfpSdk.getUserProperties().id)
        // The reset also clears custom parameters to an empty map, not to null.
        assertEquals(emptyMap<String, String>(), GfpSdk.getUserProperties().customParameter)
    }
}
