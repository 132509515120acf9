/*
 * Robolectric tests of GfpRewardedAdManager. loadAndShow() makes a host activity, initializes the
 * SDK, loads the ad with a listener that appends each callback's name to events, and calls showAd.
 * It then builds the FullScreenActivity from the intent Robolectric recorded and keeps its decor
 * view as root. Each test then advances the main looper's clock with idleFor, finds on-screen
 * views with shown(), and checks three things: the order of events, the error the listener kept,
 * and the request paths the server received. loadAndShow must run first, since host and root are
 * lateinit and only it sets them.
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
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class GfpRewardedAdManagerTest {
    @get:Rule
    val serverRule = StandInServerRule()

    /**
     * A CopyOnWriteArrayList lets the test iterate and compare the list while callbacks append to
     * it, without a ConcurrentModificationException.
     */
    private val events: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()
    /**
     * Kept by both onError and onFailedServerRewardVerification, so after a rejection it holds the
     * verification error.
     */
    private var error: GfpError? = null
    /**
     * Set by loadAndShow; reading either property before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var host: Activity
    private lateinit var root: View

    /** Loads the ad unit's rewarded ad, shows it and starts the activity that showAd asked for, as the system would. */
    @Suppress("UNCHECKED_CAST")
    private fun loadAndShow(adUnitId: String): GfpRewardedAdManager {
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(initializeSdk(host.application).success)
        val manager = GfpRewardedAdManager(host, AdParam.Builder().setAdUnitId(adUnitId).build())
        manager.setRewardedAdOptions(GfpRewardedAdOptions.Builder().build())
        manager.setAdListener(object : RewardedAdListener {
            // The ad knows whether the server verifies its reward by the time the app hears of the load.
            override fun onAdLoaded(ad: GfpRewardedAd) { events += if (ad.isUseServerVerification()) "loaded" else "loaded unverified" }
            override fun onAdStarted(ad: GfpRewardedAd) { events += "started" }
            override fun onAdCompleted(ad: GfpRewardedAd) { events += "completed" }
            override fun onAdClosed(ad: GfpRewardedAd) { events += "closed" }
            override fun onError(ad: GfpRewardedAd, error: GfpError) { this@GfpRewardedAdManagerTest.error = error; events += "error" }
            override fun onSuccessServerRewardVerification(ad: GfpRewardedAd) { events += "verified" }
            override fun onFailedServerRewardVerification(ad: GfpRewardedAd, error: GfpError) { this@GfpRewardedAdManagerTest.error = error; events += "rejected" }
            override fun onReceiveErrorServerRewardVerification(ad: GfpRewardedAd) { events += "verification error" }
        })
        manager.loadAd()
        // The first callback must be the only one and must be "loaded", not "loaded unverified",
        // before showing is attempted.
        assertTrue(idleMainLooperUntil { events.isNotEmpty() })
        assertEquals(listOf("loaded"), events)
        assertTrue(manager.isUseServerVerification())

        // Under Robolectric, startActivity only records the intent, so the test builds the
        // activity itself from the component's class name and passes the same intent, as the
        // system would.
        assertTrue(manager.showAd(host))
        val intent = shadowOf(host).nextStartedActivity
        assertTrue(intent.component!!.className.endsWith(".FullScreenActivity"))
        root = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get().window.decorView
        // One second in, the counter reads 4; with the 5 s threshold used below that is 5 − 1
        // seconds left.
        idleFor(1)
        assertEquals(listOf("loaded", "started"), events)
        assertEquals(host.getString(R.string.gfp__ad__reward_video_count_text, 4), rewardText())
        return manager
    }

    /**
     * Moves the main looper's clock forward and runs every task that falls due in that time.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun paths() = serverRule.server.requests.map { it.path }

    /**
     * Null when no view with the reward-text id is on screen.
     */
    private fun rewardText() = shown(root, R.id.gfp__ad__reward_video_reward_text)?.let { (it as TextView).text.toString() }

    /** The top-most view with [id] that is on screen (itself and its parents visible). */
    private fun shown(view: View, id: Int): View? =
        (view as? ViewGroup)?.let { group -> (group.childCount - 1 downTo 0).firstNotNullOfOrNull { shown(group.getChildAt(it), id) } }
            ?: view.takeIf { it.id == id && it.isShown }

    @Test
    fun playsTheRewardedVideoAndGrantsTheRewardTheServerVerifies() {
        val manager = loadAndShow("rewarded-nda")

        // 1 s from loadAndShow plus these 4 s reaches the 5 s threshold.
        idleFor(4)
        // The reward threshold (5 s) is reached: the reward, then the server's verification of it.
        val verified = host.getString(R.string.gfp__ad__reward_video_reward_verified_text)
        assertTrue(idleMainLooperUntil { rewardText() == verified })
        assertEquals(listOf("loaded", "started", "completed", "verified"), events)
        // The grant request carries a URL-safe Base64 value in "k"; decoded, it must start with
        // this response's request id as the "rid" parameter.
        val callback = String(Base64.getUrlDecoder().decode(serverRule.server.requestsTo("reward/grant").single().query["k"]))
        assertTrue(callback, callback.startsWith("rid=${manager.responseInfo.requestId}&"))

        // 11 s after the start, the end card must show the close icon.
        idleFor(6)
        // The video has ended: the end card, with the reward status and a close button.
        shown(root, R.id.gfp__ad__reward_video_close_icon)!!.performClick()
        assertEquals(listOf("loaded", "started", "completed", "verified", "closed"), events)
        val expected = listOf(
            "media/fullscreen-card.png", "vast/impression", "vast/start", "vast/firstQuartile", "vast/midpoint",
            "vast/thirdQuartile", "vast/complete", "vast/closeLinear", "track/started", "track/completed", "track/close",
        )
        // containsAll ignores order and extra requests; the path list is the failure message.
        assertTrue(paths().toString(), idleMainLooperUntil { paths().containsAll(expected) })
    }

    @Test
    fun aRewardTheServerRejectsIsReportedAndClosingNoLongerAsksToStay() {
        loadAndShow("rewarded-nda-rejected")

        idleFor(4)
        val failed = host.getString(R.string.gfp__ad__reward_video_reward_failed_text)
        // The rejection shows the failed text and reaches onFailedServerRewardVerification, not
        // the success callback.
        assertTrue(idleMainLooperUntil { rewardText() == failed })
        assertEquals(listOf("loaded", "started", "completed", "rejected"), events)
        assertEquals(GfpErrorType.REWARDED_ERROR, error!!.errorType)

        shown(root, R.id.gfp__ad__reward_video_close_icon)!!.performClick()
        // No dialog is recorded, so the close goes straight to onAdClosed.
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(listOf("loaded", "started", "completed", "rejected", "closed"), events)
    }

    @Test
    fun closingBeforeTheRewardAsksToStayThenGrantsNothing() {
        val manager = loadAndShow("rewarded-nda")

        // The close comes 1 s in, before the reward threshold, so a dialog appears instead of
        // closing.
        shown(root, R.id.gfp__ad__reward_video_close_icon)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(listOf("loaded", "started"), events)
        // The positive button closes the ad; only then does "closed" reach the listener.
        dialog.findViewById<View>(R.id.gfp__ad__reward_video_prevent_leave_positive_btn).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(listOf("loaded", "started", "closed"), events)

        // No reward was earned, so there is nothing to verify.
        manager.requestServerVerification()
        // Waiting for the close tracker first gives any reward request time to arrive before the
        // check that none did.
        assertTrue(idleMainLooperUntil { "track/close" in paths() })
        assertTrue(paths().toString(), paths().none { it.startsWith("reward/") || it == "track/completed" })
    }
}
