package com.naver.gfpsdk

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GfpAdLoaderNativeTest {
    @get:Rule
    val serverRule = StandInServerRule()

    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<String>()
    private var nativeAd: GfpNativeAd? = null
    private var error: GfpError? = null

    private val listener = object : AdEventListener() {
        override fun onAdClicked(gfpAd: GfpAd) { events += "clicked" }
        override fun onAdImpression(gfpAd: GfpAd) { events += "impression" }
        override fun onAdMuted(gfpAd: GfpAd) { events += "muted" }
        override fun onError(gfpAd: GfpAd?, adError: GfpError, responseInfo: GfpResponseInfo) { error = adError }
    }

    private fun loadNative(adUnit: String) {
        initializeSdk(activity)
        GfpAdLoader.Builder(activity, AdParam.Builder().setAdUnitId(adUnit).build())
            .withNativeAd(GfpNativeAdOptions.Builder().build()) { nativeAd = it }
            .withAdListener(listener)
            .build()
            .loadAd()
        assertTrue("no answer", idleMainLooperUntil { nativeAd != null || error != null })
    }

    private fun tracked(path: String) = serverRule.server.requestsTo(path).size

    @Test
    fun nativeAdIsBoundIntoTheAppsLayoutAndReportsImpressionAndClick() {
        loadNative("native-nda")
        val ad = assertNotNull("error: $error", nativeAd).let { nativeAd!! }
        assertEquals("Native title", ad.title)

        val adView = GfpNativeAdView(activity)
        val assets = LinearLayout(activity)
        val title = TextView(activity).apply { text = ad.title }
        val body = TextView(activity).apply { text = ad.body }
        val media = GfpMediaView(activity)
        assets.addView(title)
        assets.addView(body)
        assets.addView(media, LinearLayout.LayoutParams(400, 200))
        adView.addView(assets)
        adView.assetsContainer = assets
        adView.titleView = title
        adView.bodyView = body
        adView.mediaView = media
        adView.setNativeAd(ad)
        activity.setContentView(adView)

        assertTrue("image shown", idleMainLooperUntil { media.findImage()?.drawable != null })
        assertTrue("impression", idleMainLooperUntil { tracked("track/imp") > 0 && "impression" in events })

        title.performClick()
        assertTrue("click", idleMainLooperUntil { tracked("track/click") > 0 })
        assertEquals(listOf("impression", "clicked"), events)
    }

    private fun View.findImage(): ImageView? = when (this) {
        is ImageView -> this
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findImage() }
        else -> null
    }
}
