/*
 * Loads native ads whose media carries slots, binds them into a GfpNativeAdView, and checks the
 * slot views, slot trackers and clicks. load resets nativeAd and error and waits for either one;
 * show builds the layout and puts it in the activity. Slot layouts inflate on
 * AsyncLayoutInflater's thread, so the waits use idleUntil, which advances the main looper 100 ms
 * before each check. The view-tree helpers flatten the media view to find texts, images, slot
 * stubs and the RecyclerView. assertSlotClick ties one click to its tracker, opened URL and
 * listener events. The last test checks that each malformed response fails the load with its own
 * sub code.
 */
package com.naver.gfpsdk

import android.app.Activity
import android.os.Looper
import android.text.Spanned
import android.text.style.ReplacementSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.naver.gfpsdk.internal.mediation.nativead.AsyncNativeAdViewStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GfpNativeAdSlotsTest {
    @get:Rule
    val serverRule = StandInServerRule()

    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Never cleared, so assertSlotClick's exact list holds only when no click came before it in
     * the same test.
     */
    private val events = mutableListOf<String>()
    private var nativeAd: GfpNativeAd? = null
    private var error: GfpError? = null

    /**
     * One listener shared by every load in a test.
     */
    private val listener = object : AdEventListener() {
        override fun onAdClicked(gfpAd: GfpAd) { events += "clicked" }
        override fun onAdSlotClicked(gfpAd: GfpAd, index: Int) { events += "slot $index" }
        override fun onError(gfpAd: GfpAd?, adError: GfpError, responseInfo: GfpResponseInfo) { error = adError }
    }

    private fun load(adUnit: String): GfpNativeAd? {
        // Both are cleared so that each pass of the failure loop in the last test sees only its
        // own result.
        nativeAd = null
        error = null
        initializeSdk(activity)
        GfpAdLoader.Builder(activity, AdParam.Builder().setAdUnitId(adUnit).build())
            .withNativeAd(GfpNativeAdOptions.Builder().build()) { nativeAd = it }
            .withAdListener(listener)
            .build()
            .loadAd()
        assertTrue("no answer", idleMainLooperUntil { nativeAd != null || error != null })
        return nativeAd
    }

    /** Binds the ad into an app layout (assets container, media view) shown in the activity. */
    private fun show(ad: GfpNativeAd): GfpMediaView {
        val adView = GfpNativeAdView(activity)
        val assets = FrameLayout(activity)
        val media = GfpMediaView(activity)
        // WRAP_CONTENT height lets the media view size itself to the slot content.
        assets.addView(media, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        adView.addView(assets)
        adView.assetsContainer = assets
        adView.mediaView = media
        adView.adChoicesView = GfpAdChoicesView(activity)
        adView.setNativeAd(ad)
        activity.setContentView(adView)
        return media
    }

    /**
     * Runs the main looper's clock in 100 ms steps (a viewable slot impression needs 1 s in view) while
     * AsyncLayoutInflater's thread inflates the slot layouts and posts them back to the main looper.
     */
    private fun idleUntil(done: () -> Boolean) = idleMainLooperUntil {
        // The clock moves 100 ms before every check. For example, ten checks pass 1 s, the in-view
        // time that a viewable slot impression needs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        done()
    }

    private fun tracked(path: String) = serverRule.server.requestsTo(path).size

    /**
     * Pre-order list in which each parent comes before its children, and the view itself comes
     * first.
     */
    private fun View.all(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

    private fun View.texts() = all().filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * first throws NoSuchElementException if no TextView shows exactly this text.
     */
    private fun View.find(text: String) = all().filterIsInstance<TextView>().first { it.text.toString() == text }

    /**
     * True if this view or any view below it is an ImageView with a drawable set.
     */
    private fun View.hasImage() = all().any { it is ImageView && it.drawable != null }

    /** The slot views (each inflated asynchronously) and whether each shows its image. */
    private fun View.slotImages() = all().filterIsInstance<AsyncNativeAdViewStub>().map { it.hasImage() }

    /**
     * Removes and returns the most recent started intent's URL, or null when none was started.
     */
    private fun openedUrl() = shadowOf(activity).nextStartedActivity?.dataString

    /** A click on the slot's view opens its link and sends its tracker, and the app hears a slot click. */
    private fun assertSlotClick(view: View, slot: Int) {
        view.performClick()
        assertTrue("slot click", idleUntil { tracked("track/slot$slot/click") > 0 })
        assertEquals(serverRule.server.baseUrl + "land/slot$slot", openedUrl())
        // For a two-slot ad, 1 - slot is the other slot's index. A click on slot 1 therefore
        // checks that slot 0 sent no click tracker.
        assertEquals(0, tracked("track/slot${1 - slot}/click"))
        // The ad-level click must be reported before the slot click, and each only once.
        assertEquals(listOf("clicked", "slot $slot"), events)
    }

    @Test
    fun slotsListBindsEachSlotAndReportsSlotImpressionsAndClick() {
        val ad = checkNotNull(load("slots-collection")) { "error: $error" }
        assertEquals(GfpMediaType.RICH_MEDIA, ad.mediaData.mediaType)
        val media = show(ad)

        // The message lists the texts found so far if the wait fails.
        assertTrue("slots bound: ${media.texts()}", idleUntil { media.texts().containsAll(listOf("Red shoes", "10%", "12,000", "Blue hat", "8,000")) })
        assertTrue("slot images", idleUntil { media.slotImages() == listOf(true, true) })
        assertTrue("slot impressions", idleUntil { tracked("track/slot0/imp") > 0 && tracked("track/slot1/imp") > 0 })
        // Viewable impressions need the time in view that idleUntil's steps supply.
        assertTrue("slot viewable impressions", idleUntil { tracked("track/slot0/vimp") > 0 && tracked("track/slot1/vimp") > 0 })
        assertSlotClick(media.find("Blue hat"), 1)
    }

    @Test
    fun oneLineSlotsShowTheAdMediaAboveTheSlotTemplates() {
        val ad = checkNotNull(load("slots-one-line")) { "error: $error" }
        val media = show(ad)

        assertTrue("slots bound: ${media.texts()}", idleUntil { media.texts().containsAll(listOf("Green bag", "Grey cap")) })
        assertTrue("slot images", idleUntil { media.slotImages() == listOf(true, true) })
        // Every view inside the slot stubs, so the check below finds an image that belongs to the
        // ad media itself and not to a slot.
        val slotViews = media.all().filterIsInstance<AsyncNativeAdViewStub>().flatMap { it.all() }
        assertTrue("ad image above the slots", media.all().any { it is ImageView && it.drawable != null && it !in slotViews })
        assertTrue("slot impressions", idleUntil { tracked("track/slot0/imp") > 0 && tracked("track/slot1/imp") > 0 })
        assertSlotClick(media.find("Green bag"), 0)
    }

    @Test
    fun interactionCollectionTitlesTheShownSlotAndTracksEachSlotAsItComesIntoView() {
        val ad = checkNotNull(load("slots-interaction")) { "error: $error" }
        val media = show(ad)

        assertTrue("first slot: ${media.texts()}", idleUntil { "Spring look" in media.texts() && tracked("track/slot0/imp") > 0 })
        // Only the first slot is in view, so slot 1 must not have counted an impression yet.
        assertEquals(0, tracked("track/slot1/imp"))
        // Scrolling brings slot 1 into view, and the wait below lets layout and its impression
        // tracker run.
        media.all().filterIsInstance<RecyclerView>().single().scrollToPosition(1)
        assertTrue("second slot: ${media.texts()}", idleUntil { "Summer look" in media.texts() && tracked("track/slot1/imp") > 0 })
        assertSlotClick(media.find("Summer look"), 1)
    }

    @Test
    fun eachVisualKeyRendersItsSlotTemplate() {
        val media = show(checkNotNull(load("slots-templates")) { "error: $error" })
        val list = media.all().filterIsInstance<RecyclerView>().single()
        // Class name of the view holder's assets container at this position, or null while the
        // holder is not laid out or its image is not yet loaded.
        fun template(position: Int) = list.findViewHolderForAdapterPosition(position)?.itemView
            ?.findViewById<View>(com.naver.gfpsdk.mediation.nda.R.id.assets_container)
            ?.takeIf { it.hasImage() }?.javaClass?.simpleName

        val expected = listOf(
            "ShoppingNdaView", "ShoppingSearchView", "Shopping1Plus3View", "NaverTodayView", "SmartChannelFlickingView",
            "Shopping1PlusNView", "ShoppingSearchFullSlideView", "TravellingNdaView", "InteractionCollectionSlideView",
        )
        // All nine positions must resolve, in order, to their template classes.
        assertTrue("templates with images: ${expected.indices.map(::template)}", idleUntil { expected.indices.map(::template) == expected })
        // Checked without waiting, because the template wait above has already bound every slot.
        assertTrue("slot texts: ${media.texts()}", media.texts().containsAll(listOf("Item 1", "Item 2", "Item 7", "Item 8")))
    }

    @Test
    fun searchTemplatesWithoutAStarRatingRender() {
        val media = show(checkNotNull(load("slots-no-star")) { "error: $error" })
        assertTrue("slot texts: ${media.texts()}", idleUntil { media.texts().containsAll(listOf("Item 2", "Item 7")) })
        assertTrue("slot images", idleUntil { media.slotImages() == listOf(true, true) })
    }

    @Test
    fun starBadgesMarkARatingOfAnyLengthAndTheTravellingBadgeAddsTheReviewCount() {
        val media = show(checkNotNull(load("slots-short-star")) { "error: $error" })
        assertTrue("slot images", idleUntil { media.slotImages() == listOf(true, true, true) })
        // Badges are kept as CharSequence so that their spans survive; toString is used only for
        // the comparison.
        val badges = media.all().filterIsInstance<TextView>().map { it.text }.filter { it.startsWith("{star}") }
        // Sorted, so the order of the slots does not matter. The travelling badge alone adds the
        // review count in parentheses.
        assertEquals(listOf("{star}4.5 (12)", "{star}5{dot}1", "{star}5{dot}1"), badges.map { it.toString() }.sorted())
        // in the search templates the images sit on "{star}" and "{dot}", and the bold text is the rating
        for (badge in badges.filter { it.contains("{dot}") }.map { it as Spanned }) {
            fun marked(type: Class<*>) =
                badge.getSpans(0, badge.length, type).map { badge.subSequence(badge.getSpanStart(it), badge.getSpanEnd(it)).toString() }.toSet()
            assertEquals(setOf("{star}", "{dot}"), marked(ReplacementSpan::class.java))
            assertEquals(setOf("5"), marked(StyleSpan::class.java))
        }
    }

    @Test
    fun unknownSlotsTypeUnknownVisualKeyAndNoSlotsFailTheLoad() {
        // Each pair is an ad unit and the ersc sub code that its load-error tracker must carry.
        for ((adUnit, subCode) in listOf(
            "slots-unknown-type" to "GFP_NOT_SUPPORTED_SLOTS_TYPE",
            "slots-unknown-key" to "GFP_NOT_SUPPORTED_VISUAL_KEY",
            "slots-empty" to "GFP_INVALID_SLOTS_RESPONSE",
        )) {
            // load returns null because only error was set.
            assertEquals(adUnit, null, load(adUnit))
            // lastOrNull takes the newest loaderr request, so earlier passes of the loop cannot
            // satisfy this check.
            assertEquals(adUnit, subCode, serverRule.server.requestsTo("track/loaderr").lastOrNull()?.query?.get("ersc"))
        }
    }
}
