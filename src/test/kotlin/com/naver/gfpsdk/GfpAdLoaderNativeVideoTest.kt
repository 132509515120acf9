/*
 * Loads a native ad for a video ad unit through GfpAdLoader, binds it into a GfpNativeAdView with
 * a media view, and counts the tracker requests that the rule's server receives. The loader
 * callbacks only store the ad or the error. The main looper is then idled until one of them is
 * set, so the checks run after the load has ended. Once the view is on screen, the ad impression,
 * VAST impression and start trackers are awaited before the clock is moved to reach the first
 * quartile.
 */
package com.naver.gfpsdk

import android.app.Activity
import android.os.Looper
import android.widget.LinearLayout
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
class GfpAdLoaderNativeVideoTest {
    @get:Rule
    val serverRule = StandInServerRule()

    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Number of requests the rule's server has seen on this path, so each check can require a
     * tracker to have fired exactly once.
     */
    private fun tracked(path: String) = serverRule.server.requestsTo(path).size

    @Test
    fun aVideoMainAssetPlaysThroughTheVideoPlayerAndSendsItsVastTrackers() {
        initializeSdk(activity)
        var loaded: GfpNativeAd? = null
        var error: GfpError? = null
        GfpAdLoader.Builder(activity, AdParam.Builder().setAdUnitId("native-nda-video").build())
            .withNativeAd(GfpNativeAdOptions.Builder().build()) { loaded = it }
            .withAdListener(object : AdEventListener() {
                override fun onError(gfpAd: GfpAd?, adError: GfpError, responseInfo: GfpResponseInfo) { error = adError }
            })
            .build().loadAd()
        // Both outcomes end the wait, so a failed load stops idling at once and is then reported
        // by the assertNull below.
        idleMainLooperUntil { loaded != null || error != null }
        assertNull(error)
        val ad = loaded!!
        assertEquals(GfpMediaType.VIDEO, ad.mediaData.mediaType)

        val adView = GfpNativeAdView(activity)
        val assets = LinearLayout(activity).also { adView.addView(it) }
        val media = GfpMediaView(activity)
        // A fixed 400 by 200 size gives the media view a nonzero area to lay out the video in.
        assets.addView(media, LinearLayout.LayoutParams(400, 200))
        adView.assetsContainer = assets
        adView.mediaView = media
        adView.adChoicesView = GfpAdChoicesView(activity).also { assets.addView(it) }
        adView.setNativeAd(ad)
        // Setting the content view attaches the ad view to the window, and the impression waits
        // below depend on that.
        activity.setContentView(adView)

        assertTrue(idleMainLooperUntil { tracked("track/imp") == 1 })
        assertTrue("impression", idleMainLooperUntil { tracked("vast/nv-impression") == 1 })
        assertTrue("start", idleMainLooperUntil { tracked("vast/nv-start") == 1 })
        // Checked before the clock moves, so a first-quartile tracker sent together with start
        // fails here rather than passing the later wait.
        assertEquals(0, tracked("vast/nv-q1"))
        // 3 s of a 10 s video passes its first quartile
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        assertTrue("first quartile", idleMainLooperUntil { tracked("vast/nv-q1") == 1 })
    }
}
