/*
 * Tests GfpAdLoader with ads from the server rule's server. A native ad is bound into a
 * GfpNativeAdView and its impression, viewable impression, click and mute trackers are checked.
 * Two broken native ads must end in no-fill errors, and a loader that allows both banner and
 * native must get a banner. load builds and starts the loader and records the outcome in fields
 * the tests read; tracked counts the server's requests to a path.
 */
package com.naver.gfpsdk

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.naver.gfpsdk.mediation.GfpBannerAdAdapter
import com.naver.gfpsdk.mediation.nda.R as NdaR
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
class GfpAdLoaderNativeTest {
    @get:Rule
    val serverRule = StandInServerRule()

    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Listener events in arrival order, compared as a whole at the end of the first test.
     */
    private val events = mutableListOf<String>()
    /**
     * Whatever the loader delivered, a native ad or a banner view; null until then.
     */
    private var loaded: Any? = null
    private var error: GfpError? = null
    private var responseInfo: GfpResponseInfo? = null

    /**
     * The wait ends on a delivered ad, on an error, or once a banner web view exists, because that
     * banner finishes loading only after its page is finished by hand.
     */
    private fun load(adUnit: String, withBanner: Boolean = false): GfpAdLoader {
        initializeSdk(activity)
        return GfpAdLoader.Builder(activity, AdParam.Builder().setAdUnitId(adUnit).build())
            .withNativeAd(GfpNativeAdOptions.Builder().build()) { loaded = it }
            .apply { if (withBanner) withBannerAd { loaded = it } }
            .withAdListener(object : AdEventListener() {
                override fun onAdClicked(gfpAd: GfpAd) { events += "clicked" }
                override fun onAdImpression(gfpAd: GfpAd) { events += "impression" }
                override fun onAdMuted(gfpAd: GfpAd) { events += "muted" }
                override fun onError(gfpAd: GfpAd?, adError: GfpError, responseInfo: GfpResponseInfo) {
                    error = adError
                    this@GfpAdLoaderNativeTest.responseInfo = responseInfo
                }
            })
            .build()
            .also { it.loadAd() }
            .also { idleMainLooperUntil { loaded != null || error != null || it.bannerWebView() != null } }
    }

    /**
     * The banner adapter view's first child as a WebView, or null.
     */
    private fun GfpAdLoader.bannerWebView(): WebView? =
        ((unifiedAdApi.mediator?.adapterProcessor?.adapter as? GfpBannerAdAdapter)?.adView as? ViewGroup)?.getChildAt(0) as? WebView

    /**
     * The number of requests the server got for the path; the assertions expect each tracker to
     * fire once.
     */
    private fun tracked(path: String) = serverRule.server.requestsTo(path).size

    /**
     * True when this view, or any view under it, is an ImageView holding a bitmap drawable.
     */
    private fun View.hasImage(): Boolean = (this as? ImageView)?.drawable is BitmapDrawable ||
        this is ViewGroup && (0 until childCount).any { getChildAt(it).hasImage() }

    @Test
    fun nativeAdIsBoundIntoTheAppsLayoutWithItsTrackersClickAndMute() {
        load("native-nda")
        assertNull(error)
        val ad = loaded as GfpNativeAd
        assertEquals(listOf("Native title", "Native body", "Advertiser", "Open"),
            listOf(ad.title, ad.body, ad.advertiserName, ad.callToAction))
        assertEquals("native-1", ad.responseInfo.loadedCreativeId)

        val adView = GfpNativeAdView(activity)
        val assets = LinearLayout(activity).also { adView.addView(it) }
        val title = TextView(activity).apply { text = ad.title }
        val media = GfpMediaView(activity)
        assets.addView(title)
        assets.addView(media, LinearLayout.LayoutParams(400, 200))
        // The assets container and the title, media and ad choices views are set on the ad view
        // before setNativeAd binds the ad.
        adView.assetsContainer = assets
        adView.titleView = title
        adView.mediaView = media
        adView.adChoicesView = GfpAdChoicesView(activity).also { assets.addView(it) }
        adView.setNativeAd(ad)
        // The ad view is put on screen before the impression waits below.
        activity.setContentView(adView)

        assertTrue("main image shown", idleMainLooperUntil { media.hasImage() })
        assertEquals("main image", media.contentDescription)
        assertTrue(idleMainLooperUntil { tracked("track/imp") == 1 })
        // Twenty 100 ms steps move the clock two seconds before the viewable impression is
        // expected.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        assertTrue(idleMainLooperUntil { tracked("track/vimp") == 1 })

        // A click on the bound title fires the click and link trackers and opens the server's
        // landing URL.
        title.performClick()
        assertTrue(idleMainLooperUntil { tracked("track/click") == 1 && tracked("track/link") == 1 })
        assertEquals(serverRule.server.baseUrl + "landing", shadowOf(activity).nextStartedActivity.dataString)

        // Mute goes through ad choices, the confirm button, then the first feedback button, which
        // hits both the mute tracker and the mute endpoint.
        adView.adChoicesView!!.performClick()
        adView.findViewById<View>(NdaR.id.gfp__ad__ad_mute_confirm_positive_btn).performClick()
        adView.findViewById<ViewGroup>(NdaR.id.gfp__ad__ad_mute_feedback_buttons_view).getChildAt(0).performClick()
        assertTrue(idleMainLooperUntil { tracked("track/mute") == 1 && tracked("mute") == 1 })
        assertEquals(listOf("impression", "clicked", "muted"), events)
    }

    @Test
    fun aMainImageThatFailsToLoadAndAnAdWithoutMediaEndTheWaterfallInErrors() {
        // Both units must end in the same no-fill error, with the single adapter response carrying
        // GFP_FAILED_TO_RESOLVE and a message that names its cause.
        for ((adUnit, cause) in listOf("native-nda-bad-image" to "HTTP 404", "native-nda-no-media" to "MediaRenderer is required.")) {
            // The fields are reset so the second unit's outcome is not mixed with the first's.
            loaded = null; error = null
            load(adUnit)
            assertNull(loaded)
            assertEquals(GfpErrorType.LOAD_NO_FILL_ERROR, error?.errorType)
            val adapterError = responseInfo!!.adapterResponses.single().error!!
            assertEquals("GFP_FAILED_TO_RESOLVE", adapterError.errorSubCode)
            assertTrue(adapterError.errorMessage, adapterError.errorMessage!!.contains(cause))
        }
        // Each failure sent one load-error tracker, two in all.
        assertTrue(idleMainLooperUntil { tracked("track/load-error") == 2 })
    }

    @Test
    fun aLoaderWithBannerAndNativeServesTheBannerTheServerAnswers() {
        // The loader's wait stops at the web view, and the page is finished by hand so the banner
        // can complete.
        val webView = load("loader-banner", withBanner = true).bannerWebView()!!
        // the web engine finishes the page as a device would
        shadowOf(webView).webViewClient.onPageFinished(webView, null)
        assertTrue(idleMainLooperUntil { loaded != null || error != null })
        assertNull(error)
        val banner = loaded as GfpBannerAdView
        activity.setContentView(banner)
        // The page data holds the banner's text, and the web view sits inside the delivered banner
        // view.
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("Loader banner"))
        assertTrue(generateSequence(webView.parent) { it.parent }.any { it === banner })
        assertTrue(idleMainLooperUntil { tracked("track/banner-imp") == 1 })
        // Only one ad call was made, for loader-banner.
        assertEquals(listOf("loader-banner"), serverRule.server.requestsTo("gfp/v1").map { it.query["u"] })
    }
}
