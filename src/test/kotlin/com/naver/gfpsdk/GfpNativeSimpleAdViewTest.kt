/*
 * Robolectric tests that load native simple ads through GfpAdLoader from the rule's server and
 * check what the SDK builds inside a GfpNativeSimpleAdView. load() clears the last result, starts
 * the request and idles the main looper until onAdLoaded's ad or onError's error arrives. It then
 * sets the view as the activity content and hands it the ad. Each test finds the template view it
 * expects inside mediaView with the all(), named(), text() and showsImage() helpers. It then waits
 * for the impression request and ends with one click checked by
 * assertClickReachesTheAppAndTheServer.
 */
package com.naver.gfpsdk

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GfpNativeSimpleAdViewTest {
    @get:Rule
    val serverRule = StandInServerRule()

    /**
     * JUnit makes a new instance for each test, so each test gets its own activity, event list and
     * results.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Only onAdClicked adds to this list, and the click check expects exactly one "clicked", so a
     * test may click only once.
     */
    private val events = mutableListOf<String>()
    private var loaded: GfpNativeSimpleAd? = null
    private var error: GfpError? = null
    /**
     * Set only by onError and never cleared by load(), so after a successful load it still holds
     * an earlier failure's info.
     */
    private var responseInfo: GfpResponseInfo? = null

    /** Loads the ad unit and, when an ad comes, shows it in a simple ad view on screen. */
    private fun load(adUnit: String, templateOptions: GfpNativeTemplateOptions? = null): GfpNativeSimpleAdView? {
        initializeSdk(activity)
        // Both results are cleared so the wait below sees this load's outcome; the last test calls
        // load() several times and would otherwise pass on the previous ad.
        loaded = null
        error = null
        val options = GfpNativeSimpleAdOptions.Builder().setNativeTemplateOptions(templateOptions).build()
        GfpAdLoader.Builder(activity, AdParam.Builder().setAdUnitId(adUnit).build())
            .withNativeSimpleAd(options) { loaded = it }
            .withAdListener(object : AdEventListener() {
                override fun onAdClicked(gfpAd: GfpAd) { events += "clicked" }
                override fun onError(gfpAd: GfpAd?, adError: GfpError, responseInfo: GfpResponseInfo) {
                    error = adError
                    this@GfpNativeSimpleAdViewTest.responseInfo = responseInfo
                }
            })
            .build()
            .loadAd()
        // idleMainLooperUntil returns false when neither callback arrives, and the assertion then
        // fails with "no answer".
        assertTrue("no answer", idleMainLooperUntil { loaded != null || error != null })
        // On an error there is no ad and no view, so callers either use !! or assert null, as the
        // unknown-key case does.
        val ad = loaded ?: return null
        return GfpNativeSimpleAdView(activity).also {
            // The view is made the activity content before it gets the ad, so later checks on
            // width and isLaidOut look at an attached tree.
            activity.setContentView(it)
            it.setNativeSimpleAd(ad)
        }
    }


    /**
     * Counts the requests the server received for a path; tests compare with 1, so a duplicate
     * impression or click also fails.
     */
    private fun tracked(path: String) = serverRule.server.requestsTo(path).size

    /**
     * Pre-order list of this view and every descendant; a FrameLayout holding a TextView and a
     * LinearLayout with an ImageView gives [FrameLayout, TextView, LinearLayout, ImageView].
     */
    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /**
     * single() throws when no view or more than one view has this class simple name, so a lookup
     * also asserts that exactly one such view exists, whatever its package.
     */
    private fun View.named(simpleName: String) = all().single { it.javaClass.simpleName == simpleName }

    /**
     * Matches TextViews, subclasses included, by exact text; single() makes a missing or repeated
     * text fail, which is why the forEach calls below work as assertions.
     */
    private fun View.text(text: String) = all().single { (it as? TextView)?.text?.toString() == text }

    /**
     * True once any ImageView in the tree holds a BitmapDrawable; an empty ImageView or one with
     * another drawable type does not count.
     */
    private fun View.showsImage() = all().any { (it as? ImageView)?.drawable is BitmapDrawable }

    /**
     * Clicks, waits for exactly one request to the tracker path, then checks the app's callback
     * and that the activity Robolectric recorded opens a URI under the server's "landing". The
     * smart-channel test passes its slot's own tracker path.
     */
    private fun assertClickReachesTheAppAndTheServer(view: View, tracker: String = "track/click") {
        view.performClick()
        assertTrue(idleMainLooperUntil { tracked(tracker) == 1 })
        assertEquals(listOf("clicked"), events)
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.startsWith(serverRule.server.baseUrl + "landing"))
    }

    @Test
    fun bannerImageAdIsDrawnAtTheImagesAspectRatio() {
        val adView = load("simple-banner-image")!!
        val image = adView.mediaView.named("AspectRatioImageView2")
        // Waiting for a non-zero width as well matters: a 0 by 0 view would pass the ratio check
        // below, because 0 * 2 == 0.
        assertTrue(idleMainLooperUntil { adView.mediaView.showsImage() && image.width > 0 })
        // Expects width twice the height; a 400-pixel-wide image must be 200 pixels high.
        assertEquals(image.height * 2, image.width)
        assertTrue(idleMainLooperUntil { tracked("track/imp") == 1 })
        assertClickReachesTheAppAndTheServer(adView.mediaView)
    }

    @Test
    fun shoppingLabelTemplateShowsTheAdsAssets() {
        val adView = load("simple-shopping-label")!!
        val template = adView.mediaView.named("ShoppingLabelView")
        assertTrue(idleMainLooperUntil { template.showsImage() })
        // text() throws on a missing label, so this line fails the test unless both texts are
        // shown exactly once.
        listOf("Shop", "12,000").forEach { template.text(it) }
        assertTrue(idleMainLooperUntil { tracked("track/imp") == 1 })
        assertClickReachesTheAppAndTheServer(template.text("Buy"))
    }

    @Test
    fun smartChannelSlotsAreDrawnBySlot() {
        val adView = load("simple-smart-channel")!!
        val slots = adView.mediaView.named("SmartChannelSlotsView")
        // The flicking views may be added after the slots view exists, so the test waits until
        // exactly two are in the tree.
        assertTrue(idleMainLooperUntil { slots.all().count { it.javaClass.simpleName == "SmartChannelFlickingView" } == 2 })
        assertClickReachesTheAppAndTheServer(slots.text("First slot"), "track/slot0/click")
    }

    @Test
    fun nativeTemplateOptionsHandTheNativeAdToTheDefaultTemplateView() {
        val adView = load("native-nda", GfpNativeTemplateOptions())!!
        // With template options set, the loaded ad is a GfpNativeTemplateAd and not a plain simple
        // ad.
        assertTrue(loaded is GfpNativeTemplateAd)
        val template = adView.mediaView.named("DefaultNativeTemplateAdView")
        assertTrue(idleMainLooperUntil { template.showsImage() })
        listOf("Native body", "Open").forEach { template.text(it) }
        assertTrue(idleMainLooperUntil { tracked("track/imp") == 1 })
        assertClickReachesTheAppAndTheServer(template.text("Native title"))
    }

    @Test
    fun theVisualKeyPicksTheTemplateAndAnUnknownKeyEndsInAnError() {
        assertTrue(load("simple-shopping-h84")!!.mediaView.all().any { it.javaClass.simpleName == "SpecialShoppingNdaView" })
        assertTrue(load("simple-travel")!!.mediaView.all().any { it.javaClass.simpleName == "SpecialTravellingNdaView" })
        // Without a price (nor discount, label or star) the shopping template has no row to lay out.
        val noPrice = load("simple-shopping-h84-no-price")!!
        // One idle pass lets layout run, so isLaidOut below reflects whether the template could be
        // laid out without a price row.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(noPrice.mediaView.all().any { it.javaClass.simpleName == "SpecialShoppingNdaView" && it.isLaidOut })

        // The unknown key ends in onError, so load() returns null and error and responseInfo hold
        // the failure.
        assertNull(load("simple-unknown-key"))
        assertEquals(GfpErrorType.LOAD_NO_FILL_ERROR, error?.errorType)
        // Exactly one adapter response is expected, and its message must end with the rejected
        // visual key.
        val adapterError = responseInfo!!.adapterResponses.single().error!!
        assertTrue(adapterError.errorMessage, adapterError.errorMessage!!.endsWith("Invalid visual key: NORMAL_IMAGE_UNKNOWN"))
    }
}
