/*
 * Robolectric test of a non-linear video ad. GfpVideoAdManager loads "video-nda-nonlinear" with
 * the app's ContentPlayer and a container set as the activity content. The test checks the ad's
 * nonLinearAdInfo fields, shows the ad in the INNER container type, finds the single
 * RemindTextAdView in the container, clicks its text and waits for the three trackers.
 */
package com.naver.gfpsdk

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GfpVideoAdManagerNonLinearTest {
    @get:Rule
    val serverRule = StandInServerRule()

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The container is the activity content, so views the ad adds to it are attached and can be
     * found by the tree walk.
     */
    private val container = FrameLayout(activity).also { activity.setContentView(it) }

    /**
     * Pre-order list of the view and all its descendants, used to find the remind view and its
     * text.
     */
    private fun descendants(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { descendants(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun remindTextNonLinearAdLoadsAndShowsWithItsCreativeViewTracker() {
        initializeSdk(activity)
        val events = mutableListOf<String>()
        val adParam = AdParam.Builder().setAdUnitId("video-nda-nonlinear").build()
        val manager = GfpVideoAdManager(activity, adParam, ContentPlayer(activity), container).apply {
            setAdListener(object : VideoAdListener() {
                // add returns a Boolean; .let {} turns it into Unit so the override's return type
                // matches.
                override fun onAdLoaded(ad: GfpVideoAd) = events.add("loaded").let {}
            })
            loadAd()
        }
        assertTrue(idleMainLooperUntil { "loaded" in events })

        val info = manager.nonLinearAdInfo!!
        // Compared as one list so a failure shows every field at once; offset and duration are in
        // milliseconds, so the text is due 3 s into the video for 5 s.
        assertEquals(listOf("nl-1", VastApiFrameworkType.REMIND_TEXT, "Remind me", 3_000L, 5_000L, "${serverRule.server.baseUrl}landing"),
            listOf(info.id, info.apiFrameworkType, info.data, info.offsetMillis, info.durationMillis, info.clickThrough))
        manager.showNonLinearAd(GfpNonLinearAdView.ContainerType.INNER)

        // The remind text shows over the video in the ad container; a click sends its click tracker.
        val view = descendants(container).filterIsInstance<RemindTextAdView>().single()
        // Showing the ad sets the view's status to SHOWN right away, without idling the looper.
        assertEquals(NonLinearViewStatusType.SHOWN, view.viewStatusType)
        val text = descendants(view).filterIsInstance<TextView>().single()
        assertEquals("Remind me", text.text.toString())
        text.performClick()

        val trackers = listOf("track/nl-creativeView", "track/ack", "track/nl-click")
        // The wait's result is ignored; the assertion below names the trackers that never arrived.
        idleMainLooperUntil { trackers.all { serverRule.server.requestsTo(it).isNotEmpty() } }
        // Filtering keeps only the trackers that were requested, so equality holds only when all
        // three arrived.
        assertEquals(trackers, trackers.filter { serverRule.server.requestsTo(it).isNotEmpty() })
    }
}
