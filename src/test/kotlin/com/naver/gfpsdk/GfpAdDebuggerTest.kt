/*
 * Tests GfpAdDebugger.show in two modes. When enabled from code, a warning dialog comes before the
 * main screen; when not, the server's adDebugger/v1 answer decides. The first test follows one ad
 * call from the ad log list into its log screen and reads every pager page. The second checks how
 * often the server is asked, and that an ad loaded while the debugger was off leaves no log.
 */
package com.naver.gfpsdk

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.naver.gfpsdk.internal.debugger.ui.adlogs.GfpAdDebuggerAdLogActivity
import com.naver.gfpsdk.internal.debugger.ui.main.GfpAdDebuggerMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GfpAdDebuggerTest {
    @get:Rule
    val serverRule = StandInServerRule()

    /**
     * JUnit makes a new instance per test, so each test gets its own host activity.
     */
    private val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /**
     * The enabled flag is global, so it is turned off after each test.
     */
    @After
    fun disable() = GfpAdDebugger.setEnabled(false)

    /**
     * Loads a native ad for cache-native and drives the main looper until the loader delivers it.
     */
    private fun loadNativeAd(): GfpNativeAd {
        initializeSdk(host)
        var ad: GfpNativeAd? = null
        GfpAdLoader.Builder(host, AdParam.Builder().setAdUnitId("cache-native").build()).withNativeAd { ad = it }.build().loadAd()
        assertTrue("no ad", idleMainLooperUntil { ad != null })
        return ad!!
    }

    private fun nextStarted(): Intent? = shadowOf(host.application).nextStartedActivity

    /** Runs the main looper's clock too (the permission answer is shown after a delay). */
    private fun waitForStart(): Intent? {
        var started: Intent? = null
        // Each check moves the looper clock 50 ms so delayed posts run, stopping once an intent
        // appears or the 3_000 limit given to the helper runs out.
        idleMainLooperUntil(3_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            started = nextStarted()
            started != null
        }
        return started
    }

    /**
     * Texts of visible TextViews under a view, with a ListView's rows built from its adapter.
     */
    private fun View.shownTexts(): List<String> = when {
        visibility != View.VISIBLE -> emptyList()
        this is ListView -> (0 until adapter.count).flatMap { adapter.getView(it, null, this).shownTexts() }
        this is TextView -> listOf(text.toString())
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).shownTexts() }
        else -> emptyList()
    }

    @Test
    fun showOpensTheAdLogsWhoseEntryListsTheAdCallsEvents() {
        GfpAdDebugger.setEnabled(true)
        val ad = loadNativeAd()

        GfpAdDebugger.show(host)
        // enabled from code in a release build: the warning comes first
        assertNull(nextStarted())
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The intent the warning released starts the main screen.
        val main = Robolectric.buildActivity(GfpAdDebuggerMainActivity::class.java, nextStarted()).setup().get()
        val adLogs = main.findViewById<ListView>(R.id.gfp__ad__debugger_list)
        // Exactly one ad was loaded with the debugger on, so the list holds one entry.
        assertEquals(1, adLogs.adapter.count)
        val entry = adLogs.adapter.getView(0, null, adLogs)
        assertTrue(entry.shownTexts().containsAll(listOf("NATIVE", "NDA", "cache-native")))

        // Clicking the entry starts the ad log screen with that ad's call id.
        entry.performClick()
        val adLog = nextStarted()!!
        assertEquals(ad.adCallId, adLog.getStringExtra(GfpAdDebuggerAdLogActivity.EXTRA_EVENT_ID))
        val screen = Robolectric.buildActivity(GfpAdDebuggerAdLogActivity::class.java, adLog).setup().get()
        val pager = screen.findViewById<ViewPager>(R.id.gfp__ad__debugger_view_pager)
        // Each pager page is made current in turn and the window's visible texts are gathered
        // after idling, so texts of all pages are checked together.
        val shown = (0 until pager.adapter!!.count).flatMap {
            pager.currentItem = it
            shadowOf(Looper.getMainLooper()).idle()
            screen.window.decorView.shownTexts()
        }
        // the ad call, the picked ad and its adapter, the load
        assertTrue(shown.containsAll(listOf("127.0.0.1/gfp/v1", "NDA_NATIVE_NORMAL", "NdaNativeNormalAdapter", "Request", "Loaded")))
    }

    @Test
    fun withoutActivationInCodeTheServerDecides() {
        val ad = loadNativeAd()

        // When the server refuses, nothing starts, the server is asked once, and the debugger
        // stays off.
        serverRule.server.adDebuggerAllowed = false
        GfpAdDebugger.show(host)
        assertNull(waitForStart())
        assertEquals(1, serverRule.server.requestsTo("adDebugger/v1").size)
        assertFalse(GfpAdDebugger.isEnabled())

        // When the server allows, the main screen starts at once with no warning and carries the
        // ad call id passed to show.
        serverRule.server.adDebuggerAllowed = true
        GfpAdDebugger.show(host, ad.adCallId)
        val started = waitForStart()!!
        assertEquals(GfpAdDebuggerMainActivity::class.java.name, started.component!!.className)
        assertEquals(ad.adCallId, started.getStringExtra(GfpAdDebuggerMainActivity.EXTRA_EVENT_ID))
        // the permission holds for its TTL: no second question, and no warning
        GfpAdDebugger.show(host)
        assertEquals(GfpAdDebuggerMainActivity::class.java.name, nextStarted()!!.component!!.className)
        // The total is two questions: the third show reuses the allowed answer.
        assertEquals(2, serverRule.server.requestsTo("adDebugger/v1").size)

        // the ad was loaded while the debugger was off: it left no log
        val main = Robolectric.buildActivity(GfpAdDebuggerMainActivity::class.java, started).setup().get()
        assertEquals(0, main.findViewById<ListView>(R.id.gfp__ad__debugger_list).adapter.count)
    }
}
