/*
 * Checks that the query from AdParam.fetchAdCallQuery matches the one the SDK sends when a banner
 * loads with the same AdParam. The query is fetched first; then a banner load makes the server
 * record the real ad call, and the two parameter maps are compared, without t and, for the query
 * lacking async parameters, without aap.
 */
package com.naver.gfpsdk

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdParamAdCallQueryTest {
    @get:Rule
    val serverRule = StandInServerRule()

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun fetchedQueryIsTheQueryOfTheSdksOwnAdCall() {
        initializeSdk(context)
        // User id and custom param are set globally, and the user's tier is expected ahead of the
        // ad's section in p.
        GfpSdk.setUserProperties(GfpSdk.getUserProperties().buildUpon().id("user-1").addCustomParam("tier", "gold").build())
        val adParam = AdParam.Builder().setAdUnitId("banner-none").addCustomParam("section", "news")
            .setCurrentPageUrl("https://example.com/page").setSequence(3).setUserToken("token-1").build()

        var fetched: String? = null
        var failure: String? = null
        adParam.fetchAdCallQuery(context, object : AdParam.Callback {
            override fun onSuccess(result: String) { fetched = result }
            override fun onFailure(error: String) { failure = error }
        })
        assertTrue(idleMainLooperUntil { fetched != null || failure != null })
        assertNull(failure)

        var error: GfpError? = null
        // Only an error ends this wait; by then the server has recorded the banner's ad call.
        GfpBannerAdView(context, adParam).apply {
            setAdListener(object : BannerAdListener() {
                override fun onError(bannerAd: GfpBannerAd, adError: GfpError) { error = adError }
            })
            loadAd()
        }
        assertTrue(idleMainLooperUntil { error != null })
        // The values set above land under these keys: u the ad unit, p the user and ad custom
        // params joined as tier:gold,section:news, c the page URL, pp seq:3, and utn the user
        // token.
        val query = parse(fetched!!)
        assertEquals(
            listOf("banner-none", "tier:gold,section:news", "https://example.com/page", "seq:3", "token-1"),
            listOf("u", "p", "c", "pp", "utn").map { query[it] }
        )
        // the same query as the ad call's but for its time stamp; without the async parameters, no provider signals
        val sent = serverRule.server.requestsTo("gfp/v1").single().query
        assertEquals(sent - "t", query - "t")
        assertEquals(sent - "t" - "aap", parse(adParam.adCallQueryWithoutAsyncParams) - "t" - "aap")
    }

    /**
     * A dummy host is prefixed so Uri can parse the bare query; for a repeated key,
     * getQueryParameter keeps the first value.
     */
    private fun parse(query: String): Map<String, String> =
        Uri.parse("http://h/?$query").let { uri -> uri.queryParameterNames.associateWith { uri.getQueryParameter(it)!! } }
}
