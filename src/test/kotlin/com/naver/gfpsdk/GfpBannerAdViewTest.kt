package com.naver.gfpsdk

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GfpBannerAdViewTest {
    @get:Rule
    val serverRule = StandInServerRule()

    private val events = mutableListOf<String>()
    private var error: GfpError? = null

    private fun load(adUnitId: String): GfpBannerAdView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = GfpBannerAdView(activity, AdParam.Builder().setAdUnitId(adUnitId).build())
        activity.setContentView(view)
        view.setAdListener(object : BannerAdListener() {
            override fun onAdLoaded(bannerAd: GfpBannerAd) { events += "loaded" }
            override fun onAdClicked(bannerAd: GfpBannerAd) { events += "clicked" }
            override fun onAdImpression(bannerAd: GfpBannerAd) { events += "impression" }
            override fun onError(bannerAd: GfpBannerAd, adError: GfpError) { error = adError }
        })
        view.loadAd()
        idleMainLooperUntil { "loaded" in events || error != null }
        return view
    }

    @Test
    fun ndaBannerLoadsRendersItsMarkupAndReportsImpression() {
        val view = load("banner-nda")
        assertEquals(null, error)
        assertTrue(events.contains("loaded"))
        val webView = view.findAll(WebView::class.java).single()
        println(shadowOf(webView).lastLoadDataWithBaseURL?.data)
        assertTrue(idleMainLooperUntil { serverRule.server.requestsTo("track/imp1").isNotEmpty() })
        println(serverRule.server.requests.map { it.path })
    }

    private fun <T : View> View.findAll(type: Class<T>): List<T> =
        if (type.isInstance(this)) listOf(type.cast(this)!!)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).findAll(type) } }.orEmpty()
}
