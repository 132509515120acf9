/*
 * Runs each third-party adapter through the SDK's banner, native, combined-loader, interstitial
 * and rewarded entry points under Robolectric. Each test class gets a fresh server from
 * StandInServerRule and an initialized SDK before anything loads. The shared helpers start a load,
 * append every listener callback to a per-test list, and pump the main looper with until before
 * any assertion on that list. A failed load is checked in two places. The listener sees only the
 * final NO_ADS_LEFT, while responseInfo.errors also holds the adapter's own error ahead of it.
 * Trackers are checked afterwards by polling the paths the server recorded.
 */
package com.naver.gfpsdk

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.facebook.ads.BidderTokenProvider
import com.naver.gfpsdk.ext.aps.ApsUtils
import com.naver.gfpsdk.internal.AdNetwork
import com.naver.gfpsdk.mediation.AppLovinInitializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

// The third-party adapters (DFP 007, FAN 008, AppLovin 002, APS 003) run from the SDK's public entry
// points against the stand-in ad server (inventory standin/ads/<network>-*.json) and the network
// stand-ins. Events reach a log as "loaded", "rendered", "clicked", "started", "completed",
// "closed" or "error <type> <sub code> <message>"; trackers are recorded at {{server}}track/<event>.

private typealias Log = MutableList<String>

/**
 * Turning the error into a single string lets log entries and responseInfo errors be compared with
 * plain list equality.
 */
private fun errorOf(e: GfpError) = "error ${e.errorType} ${e.errorSubCode} ${e.errorMessage}"

/** The errors of a failed load as the app reads them: the adapter's, then the mediation's end of the waterfall. */
private fun GfpBannerAdView.errors() = responseInfo.errors.map(::errorOf)

/**
 * The end-of-waterfall error the listener gets once no ad in the response could be served. In
 * responseInfo.errors it always comes last, after the adapter's error.
 */
private const val NO_ADS_LEFT = "error LOAD_NO_FILL_ERROR GFP_NO_FILL Ads is empty."

/**
 * Fails the test with the event and the whole log if no entry starting with event appears within
 * idleMainLooperUntil's default 10 s. The match is by prefix, so "error" matches any error line
 * and "loaded" also matches "loaded banner".
 */
private fun until(log: Log, event: String) =
    assertTrue("$event in $log", idleMainLooperUntil { log.any { it.startsWith(event) } })

/** Waits until the trackers recorded are [events] (sent in the background, in any order). */
private fun StandInServerRule.assertTracked(vararg events: String) {
    // Only paths under track/ count; the prefix is stripped and the list sorted, so ad calls are
    // ignored and arrival order does not matter. Duplicates still count: two "imp" requests fail
    // against one expected.
    val tracked = { server.requests.map { it.path }.filter { it.startsWith("track/") }.map { it.removePrefix("track/") }.sorted() }
    // The wait gives up after 2 s without failing the test, leaving the assertEquals below to
    // report the actual list. It stops as soon as the lists match, so a tracker arriving after
    // that point goes unchecked.
    idleMainLooperUntil(2000) { tracked() == events.sorted() }
    assertEquals(events.sorted(), tracked())
}

/**
 * Returns the builder, not an AdParam, so a test can add a page URL, a keyword or an APS param
 * before build().
 */
private fun params(unit: String) = AdParam.Builder().setAdUnitId(unit)

/**
 * setup() takes the activity through create, start and resume, so it can hold content views and
 * show dialogs.
 */
private fun newActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** Loads a banner into a GfpBannerAdView on screen. */
private fun loadBanner(activity: Activity, adParam: AdParam, log: Log): GfpBannerAdView =
    GfpBannerAdView(activity, adParam).apply {
        // Each callback appends one fixed word, so the list's order is the order in which the SDK
        // called the listener.
        setAdListener(object : BannerAdListener() {
            override fun onAdLoaded(bannerAd: GfpBannerAd) { log += "loaded" }
            override fun onAdRendered(bannerAd: GfpBannerAd) { log += "rendered" }
            override fun onAdClicked(bannerAd: GfpBannerAd) { log += "clicked" }
            override fun onError(bannerAd: GfpBannerAd, adError: GfpError) { log += errorOf(adError) }
        })
        // The view is made the activity's content before loadAd, so it is already in a window when
        // the ad arrives.
        activity.setContentView(this)
        loadAd()
    }

/** Loads through GfpAdLoader (native, and banner too when [banner] is given). */
private fun loadWithLoader(activity: Activity, adParam: AdParam, log: Log, banner: ((GfpBannerAdView) -> Unit)? = null): () -> GfpNativeAd? {
    // The native ad arrives later on the main thread, so it is kept in this local and read through
    // the returned closure. Calling that closure before "loaded" yields null.
    var nativeAd: GfpNativeAd? = null
    // withBannerAd is registered only when a banner handler is given; the handler runs after
    // "loaded banner" is logged. The loader never attaches a banner itself, so the handler must
    // place it.
    GfpAdLoader.Builder(activity, adParam)
        .withNativeAd { nativeAd = it; log += "loaded" }
        .apply { if (banner != null) withBannerAd { log += "loaded banner"; banner(it) } }
        .withAdListener(object : AdEventListener() {
            override fun onAdRendered(gfpAd: GfpAd) { log += "rendered" }
            override fun onAdClicked(gfpAd: GfpAd) { log += "clicked" }
            // Unlike the banner listener, gfpAd may be null here; only the error is logged either
            // way.
            override fun onError(gfpAd: GfpAd?, adError: GfpError, responseInfo: GfpResponseInfo?) { log += errorOf(adError) }
        })
        .build().loadAd()
    return { nativeAd }
}

/** The app's native layout: assets in a GfpNativeAdView (views with ids, as from a layout). */
private class NativeLayout(activity: Activity) {
    val adView = GfpNativeAdView(activity)
    val title = TextView(activity).apply { id = View.generateViewId() }
    val icon = ImageView(activity).apply { id = View.generateViewId() }
    val media = GfpMediaView(activity).apply { id = View.generateViewId() }

    init {
        val assets = FrameLayout(activity).apply { addView(title); addView(icon); addView(media) }
        adView.addView(assets)
        adView.assetsContainer = assets
        adView.titleView = title
        adView.iconView = icon
        adView.mediaView = media
        // The AdChoices view is handed to the ad view but not added to the assets FrameLayout
        // here.
        adView.adChoicesView = GfpAdChoicesView(activity)
        activity.setContentView(adView)
    }

    /**
     * apply returns the layout, so a test can chain show(...) and then inspect title, icon or
     * media.
     */
    fun show(ad: GfpNativeAd) = apply { adView.setNativeAd(ad) }
}

private fun textIn(view: View): String? = when (view) {
    is TextView -> view.text.toString()
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { textIn(view.getChildAt(it)) }
    else -> null
}

/**
 * Clicks every TextView in the tree, not just the first, so a click handler on any text view
 * fires; ViewGroups themselves are never clicked.
 */
private fun clickText(view: View) {
    if (view is TextView) view.performClick()
    if (view is ViewGroup) (0 until view.childCount).forEach { clickText(view.getChildAt(it)) }
}

/** Starts loading an interstitial through a manager made with [context]. */
private fun loadInterstitial(context: Context, unit: String, log: Log) =
    GfpInterstitialAdManager(context, params(unit).build()).apply {
        // The listener is set before loadAd, so no early callback is lost. The manager is returned
        // through apply, so the caller can show it or read responseInfo.
        setAdListener(object : InterstitialAdListener() {
            override fun onAdLoaded(ad: GfpInterstitialAd) { log += "loaded" }
            override fun onAdStarted(ad: GfpInterstitialAd) { log += "started" }
            override fun onAdClicked(ad: GfpInterstitialAd) { log += "clicked" }
            override fun onAdClosed(ad: GfpInterstitialAd) { log += "closed" }
            override fun onError(ad: GfpInterstitialAd, gfpError: GfpError) { log += errorOf(gfpError) }
        })
        loadAd()
    }

/** Loads an interstitial, shows it, clicks it (a dialog over the activity where the network has one) and closes it. */
private fun showInterstitial(unit: String, log: Log) {
    val activity = newActivity()
    val manager = loadInterstitial(activity, unit, log)
    until(log, "loaded")
    // showAd's result is asserted so a test fails here rather than waiting for a "started" that
    // will not come.
    assertTrue(manager.showAd(activity))
    until(log, "started")
    // Only a dialog that is still showing is clicked and dismissed. When none is showing this step
    // does nothing and logs no "clicked", as in the FAN interstitial test.
    ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { clickText(it.window!!.decorView); it.dismiss() }
    until(log, "closed")
}

/** Loads a rewarded ad, shows it and closes it. */
private fun showRewarded(unit: String, log: Log) {
    val activity = newActivity()
    val manager = GfpRewardedAdManager(activity, params(unit).build())
    manager.setAdListener(object : RewardedAdListener {
        override fun onAdLoaded(ad: GfpRewardedAd) { log += "loaded" }
        override fun onAdStarted(ad: GfpRewardedAd) { log += "started" }
        override fun onAdClicked(ad: GfpRewardedAd) { log += "clicked" }
        override fun onAdCompleted(ad: GfpRewardedAd) { log += "completed" }
        override fun onAdClosed(ad: GfpRewardedAd) { log += "closed" }
        override fun onError(ad: GfpRewardedAd, error: GfpError) { log += errorOf(error) }
    })
    manager.loadAd()
    until(log, "loaded")
    assertTrue(manager.showAd(activity))
    // Waits for "completed" before dismissing, so the reward event comes ahead of "closed" in the
    // log.
    until(log, "completed")
    ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.dismiss()
    until(log, "closed")
}

/**
 * Each test method runs on a new instance, so log starts empty and the rule starts a new server
 * per test.
 */
@RunWith(RobolectricTestRunner::class)
class DfpMediationTest {
    @get:Rule
    val serverRule = StandInServerRule()
    private val log: Log = mutableListOf()

    @Before
    fun initialize() {
        initializeSdk(newActivity())
    }

    @Test
    fun bannerIsAnAdManagerViewOfTheRequestSizeBuiltFromTheAdParam() {
        // The expected text carries the ad unit path and the page URL given through
        // setCurrentPageUrl, showing that the adapter built its request from the AdParam.
        val view = loadBanner(newActivity(), params("dfp-banner").setCurrentPageUrl("https://example.com/a").build(), log)
        until(log, "rendered")

        assertEquals("320x50", view.bannerAdSize.toString())
        assertEquals("/123/home\nhttps://example.com/a", textIn(view))
        clickText(view)
        assertEquals(listOf("loaded", "rendered", "clicked"), log)
        serverRule.assertTracked("imp", "click")
    }

    @Test
    fun nativeAssetsReachTheNativeAdView() {
        val activity = newActivity()
        // The keyword "shoes" comes back as the ad's body at 192.
        val ad = loadWithLoader(activity, params("dfp-native").addKeyword("shoes").build(), log)
        until(log, "loaded")

        val layout = NativeLayout(activity).show(ad()!!)
        assertEquals("/123/native-home", ad()!!.title)
        assertEquals("shoes", ad()!!.body)
        // The adapter places exactly one view inside the app's GfpMediaView.
        assertEquals(1, layout.media.childCount)
        until(log, "rendered")
        layout.title.performClick()
        assertEquals(listOf("loaded", "rendered", "clicked"), log)
        serverRule.assertTracked("imp", "click")
    }

    @Test
    fun combinedLoaderTakesWhicheverFormatTheNetworkReturns() {
        val activity = newActivity()
        var banner: GfpBannerAdView? = null
        // The banner handler makes the view the content itself, since loadWithLoader does not
        // attach banners.
        loadWithLoader(activity, params("dfp-combined").build(), log) { banner = it; activity.setContentView(it) }
        until(log, "rendered")
        assertEquals("/123/home", textIn(banner!!))
        assertEquals("320x50", banner!!.bannerAdSize.toString())

        // Clearing the log means the order check at 214 covers only the second load.
        log.clear()
        // A banner result would log "loaded banner" and "unexpected banner"; native() would then
        // stay null, and 212 fails.
        val native = loadWithLoader(activity, params("dfp-combined-native").build(), log) { log += "unexpected banner" }
        until(log, "loaded")
        NativeLayout(activity).show(native()!!)
        until(log, "rendered")
        assertEquals(listOf("loaded", "rendered"), log)
        assertEquals("/123/native-home", native()!!.title)
    }

    @Test
    fun interstitialLoadsShowsAndCloses() {
        showInterstitial("dfp-interstitial", log)
        assertEquals(listOf("loaded", "started", "clicked", "closed"), log)
        // Interstitial and rewarded ads report "vimp" rather than "imp".
        serverRule.assertTracked("vimp", "click", "close")
    }

    @Test
    fun rewardedGrantsTheRewardAndCloses() {
        showRewarded("dfp-rewarded", log)
        assertEquals(listOf("loaded", "started", "completed", "closed"), log)
        serverRule.assertTracked("vimp", "done", "close")
    }

    @Test
    fun blankAdUnitCodeIsAParamErrorBeforeTheNetworkIsAsked() {
        val view = loadBanner(newActivity(), params("dfp-blank").build(), log)
        until(log, "error")
        assertEquals(listOf(NO_ADS_LEFT), log)
        // The adapter's own param error is visible only through responseInfo; the listener got
        // NO_ADS_LEFT alone, and the server still records an "err" tracker.
        assertEquals(listOf("error LOAD_PARAM_ERROR GFP_RECEIVED_INVALID_PROPERTY Ad unit code is blank.", NO_ADS_LEFT), view.errors())
        serverRule.assertTracked("err")
    }
}

/** A provider that the init response disables is refused: its ads are not rendered. */
@RunWith(RobolectricTestRunner::class)
class DfpDisabledProviderTest {
    @get:Rule
    val serverRule = StandInServerRule()

    @Test
    fun adOfADisabledProviderIsRefused() {
        // Set before initializeSdk so the init response carries it, which is why this class
        // initializes inside the test rather than in @Before.
        serverRule.server.invalidRenderTypes = listOf("DFP")
        initializeSdk(newActivity())
        val log: Log = mutableListOf()
        val view = loadBanner(newActivity(), params("dfp-banner").build(), log)
        until(log, "error")

        assertEquals(listOf(NO_ADS_LEFT), log)
        // The refusal appears as a missing banner adapter naming the provider. textIn returning
        // null at 258 means no TextView was placed at all.
        assertEquals(listOf("error LOAD_NOT_SUPPORTED_RENDERING_TYPE GFP_NOT_FOUND_BANNER_ADAPTER Ad Provider[DFP] Blacklisted", NO_ADS_LEFT), view.errors())
        assertEquals(null, textIn(view))
    }
}

@RunWith(RobolectricTestRunner::class)
class FanMediationTest {
    @get:Rule
    val serverRule = StandInServerRule()
    private val log: Log = mutableListOf()

    @Before
    fun initialize() {
        initializeSdk(newActivity())
    }

    @Test
    fun bannerShowsTheBidAndCarriesTheBidderTokenInTheAdCall() {
        val activity = newActivity()
        val view = loadBanner(activity, params("fan-banner").build(), log)
        until(log, "rendered")

        assertEquals(50, view.bannerAdSize.height)
        assertEquals("111_222\nbid-banner", textIn(view))
        clickText(view)
        assertEquals(listOf("loaded", "rendered", "clicked"), log)
        serverRule.assertTracked("imp", "click")
        // The token comes from the same activity the banner used. The single() call fails unless
        // exactly one ad call reached gfp/v1. Its "aap" value must be "gfp_ap:fb," plus the
        // encoded "tokenid:<token>"; for a token abc, Uri.encode turns that into "tokenid%3Aabc".
        val token = BidderTokenProvider.getBidderToken(activity)
        assertEquals("gfp_ap:fb," + Uri.encode("tokenid:$token"), serverRule.server.requestsTo("gfp/v1").single().query["aap"])
    }

    @Test
    fun nativeAdFromTheBidPayloadReachesTheNativeAdView() {
        val activity = newActivity()
        val ad = loadWithLoader(activity, params("fan-native").build(), log)
        until(log, "loaded")

        val layout = NativeLayout(activity).show(ad()!!)
        assertEquals("111_333", ad()!!.title)
        assertEquals("bid-native", ad()!!.body)
        assertNotNull(layout.icon.drawable)
        assertEquals(1, layout.media.childCount)
        until(log, "rendered")
        layout.title.performClick()
        assertEquals(listOf("loaded", "rendered", "clicked"), log)
    }

    @Test
    fun nativeBannerAdHasNoMedia() {
        val activity = newActivity()
        val ad = loadWithLoader(activity, params("fan-native-banner").build(), log)
        until(log, "loaded")

        val layout = NativeLayout(activity).show(ad()!!)
        assertEquals("111_444", ad()!!.title)
        assertNotNull(layout.icon.drawable)
        // A native banner ad fills the icon but leaves the media view with no child.
        assertEquals(0, layout.media.childCount)
        until(log, "rendered")
    }

    @Test
    fun interstitialLoadsShowsAndCloses() {
        showInterstitial("fan-interstitial", log)
        // No "clicked" and no click tracker here, since no showing dialog was found to click.
        assertEquals(listOf("loaded", "started", "closed"), log)
        serverRule.assertTracked("vimp", "close")
    }

    @Test
    fun rewardedGrantsTheRewardAndCloses() {
        showRewarded("fan-rewarded", log)
        assertEquals(listOf("loaded", "started", "completed", "closed"), log)
        serverRule.assertTracked("vimp", "done", "close")
    }

    @Test
    fun blankBidPayloadIsAParamErrorBeforeTheNetworkIsAsked() {
        val view = loadBanner(newActivity(), params("fan-blank").build(), log)
        until(log, "error")
        assertEquals(listOf(NO_ADS_LEFT), log)
        assertEquals(listOf("error LOAD_PARAM_ERROR GFP_RECEIVED_INVALID_PROPERTY Blank BidPayload", NO_ADS_LEFT), view.errors())
    }
}

@RunWith(RobolectricTestRunner::class)
class AppLovinMediationTest {
    @get:Rule
    val serverRule = StandInServerRule()
    private val log: Log = mutableListOf()

    @Before
    fun initialize() {
        initializeSdk(newActivity())
    }

    @Test
    fun bannerIsAMaxViewOfTheFormatTheSizeGives() {
        val view = loadBanner(newActivity(), params("max-banner").build(), log)
        until(log, "rendered")

        assertEquals("320x50", view.bannerAdSize.toString())
        assertEquals("max-banner-unit", textIn(view))
        clickText(view)
        assertEquals(listOf("loaded", "rendered", "clicked"), log)
        serverRule.assertTracked("imp", "click")
    }

    @Test
    fun nativeAssetsAreRenderedIntoTheAppsViews() {
        val activity = newActivity()
        val ad = loadWithLoader(activity, params("max-native").build(), log)
        until(log, "loaded")
        // renderType confirms the ad was served through the AppLovin adapter.
        assertEquals(AdNetwork.APPLOVIN, ad()!!.renderType)

        val layout = NativeLayout(activity).show(ad()!!)
        // Read from the app's own TextView rather than from the ad, showing that the adapter
        // rendered into the view.
        assertEquals("max-native-unit", layout.title.text.toString())
        assertNotNull(layout.icon.drawable)
        assertEquals(1, layout.media.childCount)
        until(log, "rendered")
        layout.title.performClick()
        assertEquals(listOf("loaded", "rendered", "clicked"), log)
    }

    @Test
    fun blankAdUnitIdIsAParamErrorBeforeTheNetworkIsAsked() {
        val view = loadBanner(newActivity(), params("max-blank").build(), log)
        until(log, "error")
        assertEquals(listOf(NO_ADS_LEFT), log)
        assertEquals(listOf("error LOAD_PARAM_ERROR GFP_RECEIVED_INVALID_PROPERTY Empty Max Unit ID.", NO_ADS_LEFT), view.errors())
    }

    @Test
    fun interstitialIsBuiltFromTheManagersActivity() {
        showInterstitial("max-interstitial", log)
        assertEquals(listOf("loaded", "started", "clicked", "closed"), log)
        serverRule.assertTracked("vimp", "click", "close")
    }

    @Test
    fun rewardedGrantsTheRewardAndCloses() {
        showRewarded("max-rewarded", log)
        assertEquals(listOf("loaded", "started", "completed", "closed"), log)
        serverRule.assertTracked("vimp", "done", "close")
    }

    @Test
    fun interstitialFromTheApplicationContextIsAParamError() {
        // Built from the application context instead of an activity. The adapter's error is read
        // from the manager's responseInfo because the listener only gets NO_ADS_LEFT.
        val manager = loadInterstitial(newActivity().applicationContext, "max-interstitial", log)
        until(log, "error")
        assertEquals(
            listOf("error LOAD_PARAM_ERROR GFP_RECEIVED_INVALID_PROPERTY Please use the Activity for Max Interstitial / Rewarded Ads.", NO_ADS_LEFT),
            manager.responseInfo.errors.map(::errorOf)
        )
    }

    @Test
    fun initFailureIsALoadErrorAndTheNextLoadStartsTheSdkAgain() {
        // A success recorded without the SDK instance: the initializer fails this caller and starts afresh next time.
        AppLovinInitializer.isInitialized = true
        AppLovinInitializer.maxSdk = null
        val activity = newActivity()
        val failed = loadInterstitial(activity, "max-interstitial", log)
        until(log, "error")
        assertEquals(
            listOf("error LOAD_ERROR GFP_THIRD_PARTY_INIT_ERROR AppLovin initializing is failed internally.", NO_ADS_LEFT),
            failed.responseInfo.errors.map(::errorOf)
        )

        // The second load uses the same activity and unit. A cleared log holding only "loaded"
        // shows the initializer's failed state did not carry over.
        log.clear()
        loadInterstitial(activity, "max-interstitial", log)
        until(log, "loaded")
        assertEquals(listOf("loaded"), log)
    }
}

@RunWith(RobolectricTestRunner::class)
class ApsMediationTest {
    @get:Rule
    val serverRule = StandInServerRule()
    private val log: Log = mutableListOf()

    @Before
    fun initialize() {
        initializeSdk(newActivity())
    }

    @Test
    fun bannerRendersTheAppsBidAndTheAdCallSendsIt() {
        // One 320x50 size and display param amzn_b=[b1] with empty video params; 449 and 456 check
        // that these reach the view size and the ad call.
        val bid = DTBAdResponse("crid-1", "bid-info-1", listOf(DTBAdSize(320, 50, "slot")), mapOf("amzn_b" to listOf("b1")), emptyMap())
        val adParam = params("aps-banner").setApsParam(ApsUtils.createGfpApsAdParam(bid)).build()
        val view = loadBanner(newActivity(), adParam, log)
        until(log, "rendered")

        assertEquals("320x50", view.bannerAdSize.toString())
        assertEquals("bid-info-1", textIn(view))
        clickText(view)
        // Unlike the other banner tests, this one waits for "clicked" before checking the order.
        until(log, "clicked")
        assertEquals(listOf("loaded", "rendered", "clicked"), log)
        // The "aap" value is split on ';' and the single entry starting "gfp_ap:amznhb," is
        // decoded after its first comma, then compared as a set. For example,
        // "crid:crid-1,sz:320x50,amzn_b:b1" gives three entries whose order does not matter.
        val aap = serverRule.server.requestsTo("gfp/v1").single().query["aap"].orEmpty().split(';')
        val aps = Uri.decode(aap.single { it.startsWith("gfp_ap:amznhb,") }.substringAfter(','))
        assertEquals(setOf("crid:crid-1", "sz:320x50", "amzn_b:b1"), aps.split(',').toSet())
    }

    @Test
    fun missingBidIsAParamError() {
        // No setApsParam call here, so the adapter has no bid and reports "Empty bidInfo.".
        val view = loadBanner(newActivity(), params("aps-banner").build(), log)
        until(log, "error")
        assertEquals(listOf(NO_ADS_LEFT), log)
        assertEquals(listOf("error LOAD_PARAM_ERROR GFP_RECEIVED_INVALID_PROPERTY Empty bidInfo.", NO_ADS_LEFT), view.errors())
    }
}
