/*
 * Drives GfpBannerAdView against the rule's server. load puts a banner view on screen, records
 * listener callbacks into events and error, and finishes the picked adapter's web view page by
 * hand so that the load can complete under Robolectric. The tests check the rendered HTML and its
 * size, the order of trackers and callbacks, the ad call's query, the no-fill and timeout errors,
 * and skipping an ad that no adapter serves. events and error are instance fields, so each test
 * starts empty; the no-fill test clears error by hand before its second load. pickedWebView and
 * findAll walk view trees to reach the WebView.
 */
package com.naver.gfpsdk

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.naver.gfpsdk.mediation.GfpBannerAdAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GfpBannerAdViewTest {
    @get:Rule
    val serverRule = StandInServerRule()

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Callback names in arrival order, so one assertEquals can check the whole sequence.
     */
    private val events = mutableListOf<String>()
    private var error: GfpError? = null

    /** Loads the ad unit into a banner view on screen; the web engine finishes the page as a device would. */
    private fun load(adUnitId: String): GfpBannerAdView {
        // The "section" custom param is expected to come back as "section:news" in the ad call's p
        // parameter.
        val view = GfpBannerAdView(activity, AdParam.Builder().setAdUnitId(adUnitId).addCustomParam("section", "news").build())
        activity.setContentView(view)
        view.setAdListener(object : BannerAdListener() {
            override fun onAdLoaded(bannerAd: GfpBannerAd) { events += "loaded" }
            override fun onAdClicked(bannerAd: GfpBannerAd) { events += "clicked" }
            override fun onAdRendered(bannerAd: GfpBannerAd) { events += "rendered" }
            override fun onAdImpression(bannerAd: GfpBannerAd) { events += "impression" }
            override fun onError(bannerAd: GfpBannerAd, adError: GfpError) { error = adError }
        })
        view.loadAd()
        // The adapter builds its web view before the banner view receives it. Waiting for that web
        // view, or for an error, lets the next line finish the page, which Robolectric's web view
        // does not do by itself.
        idleMainLooperUntil { view.pickedWebView() != null || error != null }
        // For a no-fill unit there is no web view, so the safe call skips this step and only the
        // error wait follows.
        view.pickedWebView()?.let { shadowOf(it).webViewClient.onPageFinished(it, null) }
        idleMainLooperUntil { "loaded" in events || error != null }
        return view
    }

    @Test
    fun ndaBannerIsShownInTheViewWithItsImpressionAndClickTracked() {
        val view = load("banner-nda")

        assertNull(error)
        val webView = view.findAll(WebView::class.java).single()
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("Stand-in banner</a>"))
        // The ad size is in dp, while the web view's layout params below are in pixels. For
        // example, a density of 2.0 gives 640 by 100.
        assertEquals(320 to 50, view.bannerAdSize.width to view.bannerAdSize.height)
        val density = activity.resources.displayMetrics.density
        assertEquals((320 * density).toInt() to (50 * density).toInt(), webView.layoutParams.width to webView.layoutParams.height)
        assertTrue(idleMainLooperUntil { serverRule.server.requestsTo("track/imp1").isNotEmpty() })
        assertEquals(1, serverRule.server.requestsTo("track/ack").size)
        // Moves the main looper two seconds on the clock so the time-based vimp tracker can be
        // posted; the wait below then drains it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(idleMainLooperUntil { serverRule.server.requestsTo("track/vimp").isNotEmpty() })

        // the user taps the ad's link
        val time = SystemClock.uptimeMillis()
        // The down/up pair at (5,5), 50 ms apart, is the tap. The link navigation itself is then
        // delivered by calling the client's shouldOverrideUrlLoading with the land URL.
        webView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        webView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, serverRule.server.baseUrl + "land")
        assertTrue(idleMainLooperUntil { serverRule.server.requestsTo("track/click").isNotEmpty() })
        // The exact list also pins the order: load, render, impression, then click.
        assertEquals(listOf("loaded", "rendered", "impression", "clicked"), events)

        view.destroy()
        // Destroying the banner view must reach the web view that it holds.
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }

    @Test
    fun userPropertiesAndAdParamReachTheAdCallQuery() {
        // User properties are set on GfpSdk, not on the view's AdParam. The ad call still has to
        // merge both sources.
        GfpSdk.setUserProperties(
            GfpSdk.getUserProperties().buildUpon().id("user-1").yob(1990).gender(GenderType.FEMALE).country("KR")
                .addCustomParam("tier", "gold").childDirectedTreatment(true).build()
        )
        load("banner-none")

        // single() also requires that exactly one ad call was made.
        val query = serverRule.server.requestsTo("gfp/v1").single().query
        assertEquals("banner-none", query["u"])
        // Each value maps to one query key. Here FEMALE is sent as "F" and
        // childDirectedTreatment(true) as "1".
        assertEquals(listOf("user-1", "1990", "F", "KR", "1"), listOf("uid", "yob", "g", "uct", "tfcd").map { query[it] })
        // p is a comma-joined list of key:value pairs and is compared as a set, so the order of
        // user and ad param entries does not matter.
        assertEquals(setOf("tier:gold", "section:news"), query["p"]!!.split(",").toSet())
    }

    @Test
    fun noFillAndAnUnansweredAdCallEndInTheirErrors() {
        load("banner-none")
        assertEquals(listOf(GfpErrorType.LOAD_NO_FILL_ERROR, "GFP_NO_FILL", "Empty render type."),
            error?.let { listOf(it.errorType, it.errorSubCode, it.errorMessage) })

        // Cleared so that the timeout checks below see only the second load's error.
        error = null
        // A 3000 ms server delay against a 1000 ms timeout guarantees that no response arrives
        // before the timeout.
        serverRule.server.responseDelayMillis = 3_000
        val view = GfpBannerAdView(activity, AdParam.Builder().setAdUnitId("banner-nda").build())
        view.setAdListener(object : BannerAdListener() {
            override fun onError(bannerAd: GfpBannerAd, adError: GfpError) { error = adError }
        })
        view.setTimeoutMillis(1_000)
        view.loadAd()
        // After 999 ms no error may exist. One more millisecond, reaching exactly 1000 ms, must
        // raise the timeout, which pins the boundary.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        assertNull(error)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(GfpErrorType.LOAD_REQUEST_TIMEOUT_ERROR to "GFP_REQUEST_TIMEOUT", error?.let { it.errorType to it.errorSubCode })
    }

    @Test
    fun anAdThatNoRegisteredAdapterServesIsSkippedForTheNextAd() {
        val view = load("banner-skip")

        assertNull(error)
        assertTrue("loaded" in events)
        val webView = view.findAll(WebView::class.java).single()
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("second ad"))
        // The skipped ad still reports its own error tracker, while the ad that was shown reports
        // none.
        assertTrue(idleMainLooperUntil { serverRule.server.requestsTo("track/err-inmobi").isNotEmpty() })
        assertEquals(emptyList<Any>(), serverRule.server.requestsTo("track/err-nda"))
    }

    /** The web view of the adapter picked for this view, before it is handed to the view. */
    private fun GfpBannerAdView.pickedWebView(): WebView? =
        (adMediator?.adapterProcessor?.adapter as? GfpBannerAdAdapter)?.adView?.findAll(WebView::class.java)?.firstOrNull()

    /**
     * Depth-first search. A view that matches is returned alone and its children are not searched;
     * a view that is neither a match nor a ViewGroup gives an empty list.
     */
    private fun <T : View> View.findAll(type: Class<T>): List<T> =
        if (type.isInstance(this)) listOf(type.cast(this)!!)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).findAll(type) } }.orEmpty()
}
