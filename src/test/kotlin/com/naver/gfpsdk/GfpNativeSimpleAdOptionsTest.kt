/*
 * Loads a GfpNativeSimpleAd with the given options, binds it into a GfpNativeSimpleAdView set as
 * the activity's content, and inspects the view tree by class simple name. The first test checks
 * the background style's margin, the badge drawn in the overlay container and where AdChoices are
 * placed. The second checks that a rich media type the SDK cannot build falls back to an image and
 * is reported through the event tracker. load sets the content view before binding, so the view is
 * already attached when the ad is set.
 */
package com.naver.gfpsdk

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GfpNativeSimpleAdOptionsTest {
    @get:Rule
    val serverRule = StandInServerRule()

    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun load(adUnit: String, options: GfpNativeSimpleAdOptions): GfpNativeSimpleAdView {
        initializeSdk(activity)
        var loaded: GfpNativeSimpleAd? = null
        GfpAdLoader.Builder(activity, AdParam.Builder().setAdUnitId(adUnit).build())
            .withNativeSimpleAd(options) { loaded = it }
            .build()
            .loadAd()
        // Only a loaded ad ends the wait, so a failed load idles to the helper's limit and then
        // fails with "no ad".
        assertTrue("no ad", idleMainLooperUntil { loaded != null })
        return GfpNativeSimpleAdView(activity).also {
            activity.setContentView(it)
            it.setNativeSimpleAd(loaded!!)
        }
    }

    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /**
     * single throws when no view, or more than one, has this name, so each lookup also requires
     * that the view is unique.
     */
    private fun View.named(simpleName: String) = all().single { it.javaClass.simpleName == simpleName }

    /**
     * Only a BitmapDrawable counts, so an image view holding some other drawable type does not
     * pass.
     */
    private fun View.showsImage() = all().any { (it as? ImageView)?.drawable is BitmapDrawable }

    @Test
    fun backgroundStyleBadgesAndAdMuteFollowTheOptions() {
        val options = GfpNativeSimpleAdOptions.Builder()
            .setBackgroundStyle(GfpNativeSimpleBackgroundStyle(leftMargin = 12))
            .setAdChoicesPlacement(GfpNativeSimpleAdOptions.ADCHOICES_TOP_LEFT)
            .build()
        val adView = load("simple-options", options)
        // The background sits behind the media, with the style's margin.
        val background = (adView.getChildAt(0) as ViewGroup).getChildAt(0)
        assertEquals("BottomGradientView", background.javaClass.simpleName)
        // The 12 dp margin converted to pixels; for example, a density of 2.0 gives 24.
        assertEquals((12 * activity.resources.displayMetrics.density).toInt(), (background.layoutParams as FrameLayout.LayoutParams).leftMargin)
        // The media extension's badge is drawn over the ad.
        val badge = adView.overlayContainer.all().single { it.contentDescription == "Badge" }
        assertTrue(badge.showsImage())
        // AdChoices go where the options place them.
        val adChoices = adView.additionalContainer.named("AdMuteView").named("GfpAdChoicesView")
        // ADCHOICES_TOP_LEFT must become LEFT or TOP gravity in the AdChoices view's frame params.
        assertEquals(Gravity.LEFT or Gravity.TOP, (adChoices.layoutParams as FrameLayout.LayoutParams).gravity)
    }

    @Test
    fun aRichMediaTypeWithoutItsClassIsReportedAndTheAdFallsBackToTheImage() {
        val adView = load("simple-rich-media", GfpNativeSimpleAdOptions.Builder().build())
        assertTrue(idleMainLooperUntil { adView.mediaView.named("AspectRatioImageView2").showsImage() })
        // The waterfall's tracker (event, keyed "k") carries the caught failure.
        assertTrue(idleMainLooperUntil { serverRule.server.requestsTo("event/k").size == 1 })
        assertEquals("PREMIUM_BUT_FAILED", serverRule.server.requestsTo("event/k").single().query["prm"])
    }
}
