/*
 * Tests the other ways into the ad debugger: a three-finger hold on a banner, GfpAdInspector, the
 * cached-ads tab after a prefetch, and a view capture shown on the ad log screen. Each test loads
 * its ad from the server rule's server and drives the main looper with idleMainLooperUntil. With
 * the debugger enabled from code, the gesture, inspector and cached-ads paths first raise a
 * warning dialog, which confirmWarning accepts before the main screen starts. disable turns the
 * debugger off after each test.
 */
package com.naver.gfpsdk

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.naver.gfpsdk.caching.GfpAdCacheError
import com.naver.gfpsdk.caching.GfpAdCacheManager
import com.naver.gfpsdk.caching.GfpAdCacheType
import com.naver.gfpsdk.internal.debugger.ui.adlogs.GfpAdDebuggerAdLogActivity
import com.naver.gfpsdk.internal.debugger.ui.main.GfpAdDebuggerMainActivity
import com.naver.gfpsdk.mediation.GfpBannerAdAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** The other ways into the ad debugger: the gesture on an ad view, the deprecated inspector, a cached ad, a capture. */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class GfpAdDebuggerOpenPathsTest {
    @get:Rule
    val serverRule = StandInServerRule()

    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh host activity.
     */
    private val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /**
     * The enabled flag is set through a static call, so it is reset after every test.
     */
    @After
    fun disable() = GfpAdDebugger.setEnabled(false)

    /**
     * Takes the next activity intent the application started, or null; each call consumes the
     * intent it returns.
     */
    private fun nextStarted(): Intent? = shadowOf(host.application).nextStartedActivity

    /** Enabled from code in a release build: the warning is confirmed, then the main screen starts. */
    private fun confirmWarning(): Intent {
        // No activity may start before the warning is accepted.
        assertNull(nextStarted())
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the click's work run, so the main screen's intent is recorded.
        shadowOf(Looper.getMainLooper()).idle()
        val started = nextStarted()!!
        assertEquals(GfpAdDebuggerMainActivity::class.java.name, started.component!!.className)
        return started
    }

    /** The banner-nda ad in a view on screen; the web engine finishes the page as a device would. */
    private fun loadBanner(): GfpBannerAdView {
        initializeSdk(host)
        val view = GfpBannerAdView(host, AdParam.Builder().setAdUnitId("banner-nda").build())
        host.setContentView(view)
        var loaded = false
        view.setAdListener(object : BannerAdListener() {
            override fun onAdLoaded(bannerAd: GfpBannerAd) { loaded = true }
        })
        view.loadAd()
        // The ad's WebView, looked up through the picked banner adapter's view; null until such an
        // adapter and view exist.
        fun picked() = (view.adMediator?.adapterProcessor?.adapter as? GfpBannerAdAdapter)?.adView?.findAll(WebView::class.java)?.firstOrNull()
        // This wait's result is not checked; if no web view appeared, picked()!! throws on the
        // next line.
        idleMainLooperUntil { picked() != null }
        picked()!!.let { shadowOf(it).webViewClient.onPageFinished(it, null) }
        assertTrue("no ad", idleMainLooperUntil { loaded })
        return view
    }

    /** Moves of three held pointers at [start] + [offsetMillis]. */
    private fun View.moveThreeFingers(start: Long, offsetMillis: Long) {
        // Pointer ids 0, 1 and 2 sit at x 5, 15 and 25, all at y 5.
        val props = Array(3) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(3) { MotionEvent.PointerCoords().apply { x = 10f * it + 5; y = 5f } }
        // Down time stays at start while event time is start plus the offset, so the view sees how
        // long the three pointers have been held.
        dispatchTouchEvent(MotionEvent.obtain(start, start + offsetMillis, MotionEvent.ACTION_MOVE, 3, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    @Test
    fun threeFingersHeldOnABannerForOverTwoSecondsOpenTheDebuggerForItsAd() {
        val view = loadBanner()
        val start = SystemClock.uptimeMillis()
        // Moves at 0 and 2_001 ms span over two seconds, yet nothing opens while the debugger is
        // off.
        view.moveThreeFingers(start, 0)
        view.moveThreeFingers(start, 2_001)
        // the debugger is off: the gesture does nothing
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertNull(nextStarted())

        GfpAdDebugger.setEnabled(true)
        // After enabling, the hold counts from this move: 3_000 to 5_000 ms is exactly two seconds
        // and opens nothing, while 5_001 ms goes past it and raises the warning.
        view.moveThreeFingers(start, 3_000)
        view.moveThreeFingers(start, 5_000)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        view.moveThreeFingers(start, 5_001)
        // The confirmed intent carries the banner's ad call id as the event id.
        assertEquals(view.adCallId!!, confirmWarning().getStringExtra(GfpAdDebuggerMainActivity.EXTRA_EVENT_ID))
    }

    @Test
    fun theDeprecatedInspectorOpensTheDebuggerForTheAd() {
        val view = loadBanner()
        // Turning on the deprecated inspector flag is expected to turn on the debugger too.
        GfpAdInspector.isEnabled = true
        assertTrue(GfpAdDebugger.isEnabled())

        GfpAdInspector.show(host, view)
        assertEquals(view.adCallId!!, confirmWarning().getStringExtra(GfpAdDebuggerMainActivity.EXTRA_EVENT_ID))
    }

    @Test
    fun aPrefetchedAdOpensItsDetailFromTheCachedAdsTab() {
        GfpAdDebugger.setEnabled(true)
        initializeSdk(host)
        var answer: Any? = null
        // Unit marks success and an error object marks failure, so the next assertion tells the
        // two apart.
        GfpAdCacheManager.prefetch(host, AdParam.Builder().setAdUnitId("cache-native").build(), GfpAdCacheType.NativeAd,
            object : GfpAdCacheManager.PrefetchCallback {
                override fun onSuccess() { answer = Unit }
                override fun onFailure(error: GfpAdCacheError) { answer = error }
            })
        assertTrue(idleMainLooperUntil { answer != null })
        assertEquals(Unit, answer)

        GfpAdDebugger.show(host)
        // The main screen is built from the intent the warning released.
        val main = Robolectric.buildActivity(GfpAdDebuggerMainActivity::class.java, confirmWarning()).setup().get()
        main.findViewById<View>(R.id.gfp__ad__debugger_tab_cached_ads).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The single shown list that has rows; singleOrNull answers null when none or more than
        // one match, so the wait goes on.
        fun cachedAds() = main.window.decorView.findAll(ListView::class.java).singleOrNull { it.isShown && it.adapter.count > 0 }
        assertTrue("no cached ads", idleMainLooperUntil { cachedAds() != null })
        val list = cachedAds()!!
        // The row is built straight from the adapter so its texts can be read and it can be
        // clicked.
        val row = list.adapter.getView(0, null, list)
        assertTrue(row.shownTexts().containsAll(listOf("NDA", "cache-native")))

        row.performClick()
        val detail = nextStarted()!!
        // Only the simple class name is compared; the detail activity is then loaded by name
        // through reflection and started with the same intent.
        assertEquals("GfpAdDebuggerCachedAdDetailActivity", detail.component!!.className.substringAfterLast('.'))
        assertEquals("cache-native", detail.getStringExtra("AD_UNIT_ID"))
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(detail.component!!.className) as Class<Activity>, detail).setup().get()
        // the cached entry: its ad and its assets
        assertTrue(idleMainLooperUntil {
            screen.window.decorView.shownTexts().containsAll(listOf("cache-native", "NDA_NATIVE_NORMAL", "Cached title", "Delete"))
        })
    }

    @Test
    fun aCaptureOfTheAdViewIsShownOnTheAdsLogScreen() {
        val view = loadBanner()
        // With the debugger off, captureAdView answers null.
        assertNull(GfpAdDebugger.captureAdView(view, view.adCallId!!, host.cacheDir, "BANNER"))

        GfpAdDebugger.setEnabled(true)
        assertNotNull(GfpAdDebugger.captureAdView(view, view.adCallId!!, host.cacheDir, "BANNER"))
        // The clock moves 300 ms so delayed capture work runs, then the test waits for a non-empty
        // PNG in the cache directory.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(idleMainLooperUntil { host.cacheDir.listFiles().orEmpty().any { it.name.endsWith(".png") && it.length() > 0 } })

        val intent = Intent(host, GfpAdDebuggerAdLogActivity::class.java).putExtra(GfpAdDebuggerAdLogActivity.EXTRA_EVENT_ID, view.adCallId)
        val screen = Robolectric.buildActivity(GfpAdDebuggerAdLogActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val shot = screen.findViewById<ImageView>(R.id.gfp__ad__debugger_ad_view_screenshot)
        // the footer under the list: the capture, not the "unavailable" note
        assertEquals(View.GONE, screen.findViewById<View>(R.id.gfp__ad__debugger_ad_view_snapshot_unavailable).visibility)
        assertTrue((shot.drawable as BitmapDrawable).bitmap.width > 0)
    }

    /**
     * Collects texts of visible TextViews, depth first; a ListView's rows are built from its
     * adapter, and a hidden view ends its branch.
     */
    private fun View.shownTexts(): List<String> = when {
        visibility != View.VISIBLE -> emptyList()
        this is ListView -> (0 until adapter.count).flatMap { adapter.getView(it, null, this).shownTexts() }
        this is TextView -> listOf(text.toString())
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).shownTexts() }
        else -> emptyList()
    }

    /**
     * Every view of the type at or under this one; a match ends that branch, so a matching group's
     * children are not searched.
     */
    private fun <T : View> View.findAll(type: Class<T>): List<T> =
        if (type.isInstance(this)) listOf(type.cast(this)!!)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).findAll(type) } }.orEmpty()
}
