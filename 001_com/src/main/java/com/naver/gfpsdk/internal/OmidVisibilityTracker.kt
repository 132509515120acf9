/*
 * Wraps one Open Measurement (OMID) ad session so that a native video, native display or HTML
 * display ad can report its load, impression and video playback to verification scripts. Companion
 * factories build the session context and configuration and return a tracker. They return null
 * when OmidManager reports OMID disabled or when creation throws IllegalArgumentException, and the
 * video factory also creates media events. Callers then start tracking, which starts the session
 * and sends the loaded event. After that they may update the tracked view and its obstructions,
 * report the impression and video events, and at last finish tracking. The flags for a started
 * session, a sent impression and a prepared video gate these calls, so an impression before
 * startTracking and video events before startVideo are dropped, and finishTracking clears the
 * session and resets the flags.
 */
package com.naver.gfpsdk.internal

import android.view.View
import android.webkit.WebView
import androidx.annotation.VisibleForTesting
import com.iab.omid.library.navercorp.adsession.AdEvents
import com.iab.omid.library.navercorp.adsession.AdSession
import com.iab.omid.library.navercorp.adsession.AdSessionConfiguration
import com.iab.omid.library.navercorp.adsession.AdSessionContext
import com.iab.omid.library.navercorp.adsession.CreativeType
import com.iab.omid.library.navercorp.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.navercorp.adsession.ImpressionType
import com.iab.omid.library.navercorp.adsession.Owner
import com.iab.omid.library.navercorp.adsession.VerificationScriptResource
import com.iab.omid.library.navercorp.adsession.media.InteractionType
import com.iab.omid.library.navercorp.adsession.media.MediaEvents
import com.iab.omid.library.navercorp.adsession.media.PlayerState
import com.iab.omid.library.navercorp.adsession.media.Position
import com.iab.omid.library.navercorp.adsession.media.VastProperties
import com.naver.ads.NasLogger

/**
 * Only the companion factories can build an instance, and each wraps the construction in a catch
 * for IllegalArgumentException. The session and its ad events are created at once, and adView is
 * registered when given.
 */
internal class OmidVisibilityTracker private constructor(
    configuration: AdSessionConfiguration,
    context: AdSessionContext,
    adView: View?
) {

    /**
     * Set to null by finishTracking. Every use goes through a safe call, so once tracking is
     * finished the calls on it do nothing.
     */
    @VisibleForTesting
    var session: AdSession? = AdSession.createAdSession(configuration, context)

    /**
     * Made from session during construction and cleared together with it in finishTracking.
     */
    @VisibleForTesting
    var adEvents: AdEvents? = AdEvents.createAdEvents(session)

    /**
     * Only initMediaEvents sets this, and only the video factory calls it. While it is null,
     * startTracking sends loaded without VAST properties and the media calls in onVideoEvent do
     * nothing.
     */
    @VisibleForTesting
    var mediaEvents: MediaEvents? = null

    /**
     * Makes sure impressionOccurred goes out at most once until finishTracking resets it.
     */
    @VisibleForTesting
    var impressionSent = false

    /**
     * Set only when startTracking finds a session. It gates impressions, video start, video events
     * and whether finishTracking calls finish().
     */
    var sessionStarted = false

    /**
     * Set by startVideo, but only on a started session. Until then onVideoEvent logs a warning and
     * drops every event.
     */
    @VisibleForTesting
    var videoPrepared = false

    /**
     * The last known volume, used to skip volume-change events that would report the same value
     * again.
     */
    @VisibleForTesting
    var volume = 0f

    /**
     * This registers the view before the session starts; startTracking or updateAdView may
     * register another view later.
     */
    init {
        if (adView != null) {
            session?.registerAdView(adView)
        }
    }

    @VisibleForTesting
    fun initMediaEvents() {
        mediaEvents = MediaEvents.createMediaEvents(session)
    }

    fun startTracking(adView: View? = null) {
        if (adView != null) {
            session?.registerAdView(adView)
        }
        session?.let { session ->
            session.start()
            sessionStarted = true
            NasLogger.i(TAG, "[OMID] Start to track - session hash: ${session.hashCode()}")
        }
        // The mutable properties are copied into locals so the null checks below apply to the
        // values that are actually used.
        val mediaEvents = mediaEvents
        val adEvents = adEvents
        // Video sessions report the load with VAST properties, others without.
        val vastProperties = if (mediaEvents != null) {
            // The non-skippable form, with autoplay set to true and the standalone position.
            VastProperties.createVastPropertiesForNonSkippableMedia(true, Position.STANDALONE)
        } else {
            null
        }
        vastProperties?.let { adEvents?.loaded(it) } ?: adEvents?.loaded()
        NasLogger.i(TAG, "[OMID] Load - session hash: ${session?.hashCode()}")
    }

    /**
     * Re-registers the view when one is given, then adds every obstruction with purpose OTHER.
     * Each reason ends with the view's position in the set's iteration order; for example, the
     * second view gets "AddedFromService1".
     */
    fun updateAdView(adView: View?, obstructions: Set<View>) {
        NasLogger.i(TAG, "[OMID] Update the AdView to track - session hash: ${session?.hashCode()}")
        if (adView != null) {
            session?.registerAdView(adView)
        }
        obstructions.forEachIndexed { index, obstruction ->
            addIndexedObstruction(obstruction, index)
        }
    }

    /**
     * Calls finish() only on a started session. It then drops the session and ad events and resets
     * the three flags, so later impressions and video events are not sent; mediaEvents and volume
     * keep their values.
     */
    fun finishTracking() {
        NasLogger.i(TAG, "[OMID] Finish tracking - session hash: ${session?.hashCode()}")
        if (sessionStarted) {
            session?.finish()
        }
        session = null
        adEvents = null
        sessionStarted = false
        impressionSent = false
        videoPrepared = false
    }

    /**
     * The duplicate check comes first, so a repeat is logged as a duplicate before the started
     * state is even checked. Only a started session sends the event.
     */
    fun recordImpression() {
        if (impressionSent) {
            NasLogger.i(TAG, "[OMID] Duplication Impression")
        } else if (!sessionStarted) {
            NasLogger.w(TAG, "[OMID] Not Started, But Impression Occurred")
        } else {
            adEvents?.impressionOccurred()
            impressionSent = true
            NasLogger.i(TAG, "[OMID] Impression - session hash: ${session?.hashCode()}")
        }
    }

    /**
     * The volume is stored even when the session has not started. For example, after
     * startVideo(30f, 0.5f), a volume change to 0.5f sends nothing, while a change to 1f sends
     * volumeChange(1f).
     */
    fun startVideo(durationSeconds: Float, volume: Float) {
        if (sessionStarted) {
            videoPrepared = true
            mediaEvents?.start(durationSeconds, volume)
        }
        this.volume = volume
    }

    /**
     * Events arriving before startTracking are dropped silently, and events arriving after start
     * but before startVideo are dropped with a warning.
     */
    fun onVideoEvent(eventType: VideoTrackingEvent, volume: Float?) {
        if (!sessionStarted) {
            return
        }
        if (!videoPrepared) {
            NasLogger.w(
                TAG,
                "[OMID] Video session is not prepared session hash: ${session?.hashCode()}"
            )
            return
        }
        NasLogger.i(
            TAG,
            "[OMID] Video Event - type: ${eventType.name} | session hash: ${session?.hashCode()}"
        )
        when (eventType) {
            // This goes through recordImpression, so the once-only guard applies to video
            // impressions as well.
            VideoTrackingEvent.IMPRESSION -> recordImpression()
            VideoTrackingEvent.VD_PAUSE -> mediaEvents?.pause()
            VideoTrackingEvent.VD_RESUME -> mediaEvents?.resume()
            // Both an error and a skip are reported to OMID as skipped.
            VideoTrackingEvent.ERROR, VideoTrackingEvent.VD_SKIP -> mediaEvents?.skipped()
            VideoTrackingEvent.CLICK -> mediaEvents?.adUserInteraction(InteractionType.CLICK)
            VideoTrackingEvent.VD_BUFFER_START -> mediaEvents?.bufferStart()
            VideoTrackingEvent.VD_BUFFER_END -> mediaEvents?.bufferFinish()
            VideoTrackingEvent.VD_1Q -> mediaEvents?.firstQuartile()
            VideoTrackingEvent.VD_MID -> mediaEvents?.midpoint()
            VideoTrackingEvent.VD_3Q -> mediaEvents?.thirdQuartile()
            VideoTrackingEvent.VD_COMPLETE -> mediaEvents?.complete()
            VideoTrackingEvent.VD_FULLSCREEN -> mediaEvents?.playerStateChange(PlayerState.FULLSCREEN)
            VideoTrackingEvent.VD_NORMAL -> mediaEvents?.playerStateChange(PlayerState.NORMAL)
            // Nothing is sent when volume is null or equal to the stored one, and the stored value
            // changes only when a change is reported.
            VideoTrackingEvent.VD_VOLUME_CHANGE -> {
                if (volume != null && this.volume != volume) {
                    mediaEvents?.volumeChange(volume)
                    this.volume = volume
                }
            }
            else -> NasLogger.w(TAG, "Empty VideoEvent - ${eventType.name}")
        }
    }

    /**
     * Does nothing while session is null, for example after finishTracking.
     */
    fun addFriendlyObstruction(
        view: View,
        purpose: FriendlyObstructionPurpose,
        detailReason: String? = null
    ) {
        NasLogger.d(
            TAG,
            "[OMID] Register Friendly Obstruction - session hash: ${session?.hashCode()}, view: $view, reason: $detailReason"
        )
        session?.addFriendlyObstruction(view, purpose, detailReason)
    }

    /**
     * The index only sets the numeric suffix of the reason text; it defaults to 0.
     */
    fun addIndexedObstruction(view: View, index: Int = 0) {
        addFriendlyObstruction(view, FriendlyObstructionPurpose.OTHER, "AddedFromService$index")
    }

    companion object {
        const val TAG = "OmidVisibilityTracker"
        const val EMPTY = ""
        const val NOT_ACTIVATED_MESSAGE = "[OMID] OMID is not activated"
        const val MAJOR_VERSION = 2
        const val MINOR_VERSION = 3

        /**
         * Builds a native context from the given scripts, then a video configuration with a
         * viewable impression. Native is the owner of both impression and media events, and false
         * is passed as the flag for isolating verification scripts. The video view is registered
         * during construction, and media events are created afterwards.
         */
        @JvmStatic
        fun createNativeVideoTracker(
            videoView: View,
            verificationScripts: List<VerificationScriptResource>
        ): OmidVisibilityTracker? {
            return if (OmidManager.isEnabled()) {
                try {
                    val context = AdSessionContext.createNativeAdSessionContext(
                        OmidManager.partner,
                        OmidManager.omidScript,
                        verificationScripts,
                        EMPTY,
                        EMPTY
                    )
                    val creativeType = CreativeType.VIDEO
                    val impressionType = ImpressionType.VIEWABLE
                    val owner = Owner.NATIVE
                    val configuration = AdSessionConfiguration.createAdSessionConfiguration(
                        creativeType,
                        impressionType,
                        owner,
                        owner,
                        false
                    )
                    OmidVisibilityTracker(configuration, context, videoView).also {
                        it.initMediaEvents()
                    }.also {
                        NasLogger.i(TAG, "[OMID] createNativeVideoTracker")
                    }
                } catch (e: IllegalArgumentException) {
                    NasLogger.w(TAG, "[OMID] Fail to create NativeVideoTracker - ${e.message}")
                    null
                }
            } else {
                NasLogger.w(TAG, NOT_ACTIVATED_MESSAGE)
                null
            }
        }

        /**
         * Uses a single vendor's verification script. The media-event owner is NONE, so no media
         * events exist. No view is registered here, so the caller has to supply one through
         * startTracking or updateAdView.
         */
        @JvmStatic
        fun createNativeDisplayTracker(omidVendor: OmidVendor): OmidVisibilityTracker? {
            return if (OmidManager.isEnabled()) {
                try {
                    val context = AdSessionContext.createNativeAdSessionContext(
                        OmidManager.partner,
                        OmidManager.omidScript,
                        toVerificationScripts(setOf(omidVendor)),
                        EMPTY,
                        EMPTY
                    )
                    val configuration = AdSessionConfiguration.createAdSessionConfiguration(
                        CreativeType.NATIVE_DISPLAY,
                        ImpressionType.VIEWABLE,
                        Owner.NATIVE,
                        Owner.NONE,
                        false
                    )
                    OmidVisibilityTracker(configuration, context, null).also {
                        NasLogger.i(TAG, "[OMID] createNativeDisplayTracker")
                    }
                } catch (e: IllegalArgumentException) {
                    NasLogger.w(TAG, "[OMID] Fail to create NativeDisplayTracker - ${e.message}")
                    null
                }
            } else {
                NasLogger.w(TAG, NOT_ACTIVATED_MESSAGE)
                null
            }
        }

        /**
         * The HTML context is built on the WebView itself, and the same WebView is registered as
         * the ad view.
         */
        @JvmStatic
        fun createHtmlDisplayTracker(webView: WebView): OmidVisibilityTracker? {
            return if (OmidManager.isEnabled()) {
                try {
                    val adSessionContext = AdSessionContext.createHtmlAdSessionContext(
                        OmidManager.partner,
                        webView,
                        EMPTY,
                        EMPTY
                    )
                    val configuration = AdSessionConfiguration.createAdSessionConfiguration(
                        CreativeType.HTML_DISPLAY,
                        ImpressionType.VIEWABLE,
                        Owner.NATIVE,
                        Owner.NONE,
                        false
                    )
                    OmidVisibilityTracker(configuration, adSessionContext, webView).also {
                        NasLogger.i(TAG, "[OMID] getHtmlDisplayTracker")
                    }
                } catch (e: IllegalArgumentException) {
                    NasLogger.w(TAG, "[OMID] Fail to create HtmlDisplayTracker - ${e.message}")
                    null
                }
            } else {
                NasLogger.w(TAG, NOT_ACTIVATED_MESSAGE)
                null
            }
        }

        // Vendors lacking a key or parameters are verified without parameters.
        @JvmStatic
        fun toVerificationScripts(omidVendors: Set<OmidVendor>): List<VerificationScriptResource> {
            // The results keep the set's iteration order. For example, a vendor that has a key and
            // non-empty parameters gets a resource built from its key, URL and parameters.
            return omidVendors.mapNotNull { omidVendor ->
                val verificationParameters = omidVendor.verificationParameters
                // isNullOrEmpty treats missing parameters and empty parameters the same way.
                if (omidVendor.vendorKey.isEmpty() || verificationParameters.isNullOrEmpty()) {
                    VerificationScriptResource.createVerificationScriptResourceWithoutParameters(
                        omidVendor.resourceUrl
                    )
                } else {
                    VerificationScriptResource.createVerificationScriptResourceWithParameters(
                        omidVendor.vendorKey,
                        omidVendor.resourceUrl,
                        verificationParameters
                    )
                }
            }
        }
    }
}
