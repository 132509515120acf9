/*
 * Robolectric tests of registering a WebView with GfpSdk. In the first test, a call on the
 * registered bridge object updates the NAC, and the next ad request carries it in its "nc" query
 * parameter. isRegisteredWebView evaluates a script and passes the engine's answer to the app's
 * callback. The second test checks that registration off the main thread, or of a view that is not
 * a WebView, throws.
 */
package com.naver.gfpsdk

import android.view.View
import android.webkit.WebView
import com.naver.gfpsdk.internal.GfpJavascriptInterface
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class GfpSdkWebViewTest {
    @get:Rule
    val serverRule = StandInServerRule()

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun aPageInARegisteredWebViewSetsTheNacThatTheNextAdCallSends() {
        initializeSdk(context)
        val webView = WebView(context)
        // Registration adds the bridge under "namAppSDKBridge", which the shadow lets the test
        // read back.
        GfpSdk.registerWebView(webView)

        // Robolectric runs no JavaScript: the page's calls are made on the object the web view holds.
        val bridge = shadowOf(webView).getJavascriptInterface("namAppSDKBridge") as GfpJavascriptInterface
        assertEquals("ANDROID", JSONObject(bridge.getAppEnvironment()).getString("sdkName"))
        // The page's call carries JSON with a "nac" field; the environment read back afterwards
        // must hold the same value.
        bridge.updateNAC("""{"nac":"nac-from-page"}""")
        assertEquals("nac-from-page", JSONObject(bridge.getAppEnvironment()).getString("nac"))

        var error: GfpError? = null
        // "banner-none" ends in onError, but its request to "gfp/v1" is still sent, and that
        // request is what the test inspects.
        GfpBannerAdView(context, AdParam.Builder().setAdUnitId("banner-none").build()).apply {
            setAdListener(object : BannerAdListener() {
                override fun onError(bannerAd: GfpBannerAd, adError: GfpError) { error = adError }
            })
            loadAd()
        }
        assertTrue(idleMainLooperUntil { error != null })
        assertEquals("nac-from-page", serverRule.server.requestsTo("gfp/v1").single().query["nc"])

        // isRegisteredWebView asks the page for the bridge; the engine's answer reaches the app.
        var registered: Boolean? = null
        GfpSdk.isRegisteredWebView(webView) { registered = it }
        // The shadow records the script instead of running it; the test then answers with the
        // string "true", as an engine would.
        assertEquals("javascript:Boolean(window.namAppSDKBridge)", shadowOf(webView).lastEvaluatedJavascript)
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertEquals(true, registered)
    }

    @Test
    fun registrationIsRefusedOffTheMainThreadAndForViewsThatAreNoWebView() {
        val webView = WebView(context)
        var failure: Throwable? = null
        // The call runs on a separate thread that is joined, so failure is set before the checks;
        // runCatching keeps the exception off that thread's uncaught handler.
        thread { failure = runCatching { GfpSdk.registerWebView(webView) }.exceptionOrNull() }.join()

        assertTrue(failure is IllegalStateException)
        // The refused call must not have added the bridge.
        assertNull(shadowOf(webView).getJavascriptInterface("namAppSDKBridge"))
        assertTrue(runCatching { GfpSdk.registerNaverWebView(View(context)) }.exceptionOrNull() is IllegalArgumentException)
    }
}
