/*
 * Exercises GfpInterstitialAdManager. load builds a fresh host activity, initializes the SDK,
 * registers a listener that records callback names and the error, loads, and waits for the first
 * callback. showAd only asks the host to start an activity. startRequestedActivity builds that
 * activity from the recorded intent, so it must follow showAd. The video test moves the clock in
 * whole seconds through the countdown, the skip button, the end card and close, then checks the
 * full set of tracker paths. The other tests cover expiry at 60 s, a refused second show and a
 * broken VAST response.
 */
package com.naver.gfpsdk

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.naver.gfpsdk.mediation.nda.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
class GfpInterstitialAdManagerTest {
    @get:Rule
    val serverRule = StandInServerRule()

    private val events = mutableListOf<String>()
    private var error: GfpError? = null
    /**
     * Set by load; startRequestedActivity reads it, so calling that first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var host: Activity

    private fun load(adUnitId: String): GfpInterstitialAdManager {
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(initializeSdk(host.application).success)
        val manager = GfpInterstitialAdManager(host, AdParam.Builder().setAdUnitId(adUnitId).build())
        manager.setAdListener(object : InterstitialAdListener() {
            override fun onAdLoaded(ad: GfpInterstitialAd) { events += "loaded" }
            override fun onAdStarted(ad: GfpInterstitialAd) { events += "started" }
            override fun onAdClicked(ad: GfpInterstitialAd) { events += "clicked" }
            override fun onAdClosed(ad: GfpInterstitialAd) { events += "closed" }
            override fun onError(ad: GfpInterstitialAd, gfpError: GfpError) { error = gfpError; events += "error" }
        })
        manager.loadAd()
        // Any callback ends the wait, whether loaded or error, so the broken-VAST test returns
        // here too.
        assertTrue(idleMainLooperUntil { events.isNotEmpty() })
        return manager
    }

    /** Starts the activity that showAd asked for, as the system would. */
    @Suppress("UNCHECKED_CAST")
    private fun startRequestedActivity(): Activity {
        // nextStartedActivity removes the intent it returns, so a second call would not see it
        // again.
        val intent = shadowOf(host).nextStartedActivity
        assertTrue(intent.component!!.className.endsWith(".FullScreenActivity"))
        // The intent is passed to the builder so the full-screen activity starts with the extras
        // that showAd put in it.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Paths in arrival order, with duplicates kept.
     */
    private fun paths() = serverRule.server.requests.map { it.path }

    /** The top-most view with [id] that is on screen (itself and its parents visible). */
    private fun shown(view: View, id: Int): View? =
        (view as? ViewGroup)?.let { group -> (group.childCount - 1 downTo 0).firstNotNullOfOrNull { shown(group.getChildAt(it), id) } }
            ?: view.takeIf { it.id == id && it.isShown }

    @Test
    fun playsTheVastVideoWithItsOverlayAndEndCardAndReportsEachStep() {
        val manager = load("interstitial-nda")
        assertEquals(listOf("loaded"), events)

        assertTrue(manager.showAd(host))
        val fullScreen = startRequestedActivity()
        val root = fullScreen.window.decorView
        // One second in, the ad has started and the countdown has run for one second.
        idleFor(1)
        assertEquals(listOf("loaded", "started"), events)
        // Until the skip offset (3 s) the button counts down; then it skips to the end card.
        assertNull(shown(root, R.id.gfp__ad__interstitial_skip_button))
        // With a 3 s skip offset and 1 s elapsed, the countdown shows 3 minus 1, which is "2".
        assertEquals("2", root.findViewById<TextView>(R.id.gfp__ad__interstitial_count_text_button).text.toString())
        root.findViewById<View>(R.id.gfp__ad__interstitial_mute_control_button).performClick()
        root.findViewById<View>(R.id.gfp__ad__interstitial_cta_button).performClick()
        // The CTA opens the landing page through the application, not through the full-screen
        // activity.
        assertEquals("https://example.com/landing", shadowOf(host.application).nextStartedActivity.dataString)
        // Four seconds have passed in total, one past the skip offset, so the skip button must now
        // be shown.
        idleFor(3)
        assertNotNull(shown(root, R.id.gfp__ad__interstitial_skip_button))

        idleFor(7)
        // The video has ended; the end-card companion covers it, with its own close button.
        assertNotNull(shown(root, R.id.gfp__ad__interstitial_top_gradient))
        shown(root, R.id.gfp__ad__interstitial_close_icon)!!.performClick()
        idleFor(1)
        // The mute toggle adds no callback; "clicked" appears once, from the CTA.
        assertEquals(listOf("loaded", "started", "clicked", "closed"), events)
        assertTrue(fullScreen.isFinishing)
        val expected = listOf(
            "media/fullscreen-vast.xml", "media/fullscreen-card.png", "vast/impression", "vast/start", "vast/unmute",
            "vast/click", "vast/firstQuartile", "vast/midpoint", "vast/thirdQuartile", "vast/complete",
            "vast/closeLinear", "track/started", "track/click", "track/close",
        )
        // containsAll ignores order and extra requests. The message prints every path seen if the
        // wait fails.
        assertTrue(paths().toString(), idleMainLooperUntil { paths().containsAll(expected) })
    }

    @Test
    fun anAdNotShownWithinItsExpiryTimeIsInvalidated() {
        val manager = load("interstitial-nda")
        // Fifty-nine seconds after load the ad is still valid, and one more second invalidates it,
        // so expiry falls at exactly 60 s.
        idleFor(59)
        assertFalse(manager.isAdInvalidated)
        idleFor(1)
        assertTrue(manager.isAdInvalidated)
    }

    @Test
    fun aSecondShowIsRefused() {
        val manager = load("interstitial-nda")
        assertTrue(manager.showAd(host))
        // The refused show reports INTERSTITIAL_RENDERING_ERROR through the listener. The queue
        // holds one started activity and then none, so only the first show launched anything.
        assertFalse(manager.showAd(host))
        assertEquals(GfpErrorType.INTERSTITIAL_RENDERING_ERROR, error!!.errorType)
        assertNotNull(shadowOf(host).nextStartedActivity)
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun aBrokenVastEndsInOnError() {
        load("interstitial-nda-broken-vast")
        // Only an error arrives, never "loaded", and the broken VAST counts as no fill.
        assertEquals(listOf("error"), events)
        assertEquals(GfpErrorType.LOAD_NO_FILL_ERROR, error!!.errorType)
        assertTrue(idleMainLooperUntil { "track/load-error" in paths() })
    }
}
