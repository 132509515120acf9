package com.naver.gfpsdk

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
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
class GfpNativeAdSlotsTest {
    @get:Rule
    val serverRule = StandInServerRule()

    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<String>()
    private var nativeAd: GfpNativeAd? = null
    private var error: GfpError? = null

    private val listener = object : AdEventListener() {
        override fun onAdClicked(gfpAd: GfpAd) { events += "clicked" }
        override fun onAdSlotClicked(gfpAd: GfpAd, index: Int) { events += "slot $index" }
        override fun onError(gfpAd: GfpAd?, adError: GfpError, responseInfo: GfpResponseInfo) { error = adError }
    }

    private fun load(adUnit: String): GfpNativeAd? {
        initializeSdk(activity)
        GfpAdLoader.Builder(activity, AdParam.Builder().setAdUnitId(adUnit).build())
            .withNativeAd(GfpNativeAdOptions.Builder().build()) { nativeAd = it }
            .withAdListener(listener)
            .build()
            .loadAd()
        assertTrue("no answer", idleMainLooperUntil { nativeAd != null || error != null })
        return nativeAd
    }

    /** Binds the ad into an app layout (assets container, media view) shown in the activity. */
    private fun show(ad: GfpNativeAd): GfpMediaView {
        val adView = GfpNativeAdView(activity)
        val assets = FrameLayout(activity)
        val media = GfpMediaView(activity)
        assets.addView(media, FrameLayout.LayoutParams(1080, ViewGroup.LayoutParams.WRAP_CONTENT))
        adView.addView(assets)
        adView.assetsContainer = assets
        adView.mediaView = media
        adView.adChoicesView = GfpAdChoicesView(activity)
        adView.setNativeAd(ad)
        activity.setContentView(adView)
        return media
    }

    /** Slot layouts inflate on AsyncLayoutInflater's thread and post back to the main looper. */
    private fun idleUntil(done: () -> Boolean) = idleMainLooperUntil {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        done()
    }

    private fun tracked(path: String) = serverRule.server.requestsTo(path).size

    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    private fun View.find(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    @Test
    fun slotsListBindsEachSlotAndReportsSlotImpressionsAndClick() {
        val ad = assertNotNull("error: $error", load("slots-collection"))!!
        assertEquals(GfpMediaType.RICH_MEDIA, ad.mediaData.mediaType)
        val media = show(ad)

        assertTrue("slots bound: ${media.texts()}", idleUntil { media.texts().containsAll(listOf("Red shoes", "Blue hat")) })
        assertTrue("slot impressions", idleUntil { tracked("track/slot0/imp") > 0 && tracked("track/slot1/imp") > 0 })
        assertTrue("slot viewable impressions", idleUntil { tracked("track/slot0/vimp") > 0 })

        media.find("Blue hat")!!.performClick()
        assertTrue("slot click", idleUntil { tracked("track/slot1/click") > 0 })
        assertEquals(0, tracked("track/slot0/click"))
        assertEquals(listOf("slot 1"), events)
    }
}
