/*
 * Builds native normal ads and tracks their OMID visibility. resolveAsync runs resolveAd in the
 * background. resolveAd validates the ad style and any slots type, then waits for
 * ResolvedNativeAd.loadAd to load the assets. It then picks a media renderer through
 * createVideoRenderer and wraps the result in an AiBadgeNativeAdRenderer inside a NativeNormalAd.
 * createTemplateAd builds the same class from an already resolved slot, using an aspect-ratio
 * image renderer. On an instance, callers run createVisibilityTracker, startTrackingVisibility,
 * invokeOmidImpression and finishTrackingVisibility in that order. destroy also finishes tracking.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import android.view.View
import androidx.annotation.VisibleForTesting
import com.naver.ads.NasLogger
import com.naver.ads.deferred.CancellationToken
import com.naver.ads.deferred.Deferred
import com.naver.ads.deferred.Deferrer
import com.naver.ads.util.Validate
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.R
import com.naver.gfpsdk.internal.AdInfo
import com.naver.gfpsdk.internal.VideoAdCommonParam
import com.naver.gfpsdk.internal.AdStyleType
import com.naver.gfpsdk.internal.AutoPlayConfig
import com.naver.gfpsdk.internal.StyleRecord as ImageStyle
import com.naver.gfpsdk.internal.NativeVideoOptions as NativeAdOptionsHolder
import com.naver.gfpsdk.internal.OmidVisibilityTracker as OmidAdSession
import com.naver.gfpsdk.internal.SlotsType
import com.naver.gfpsdk.internal.VideoAdsRequestFactory
import com.naver.gfpsdk.internal.mediation.nda.slots.SlotsRenderer
import com.naver.gfpsdk.mediation.NativeAdResolveResult

internal class NativeNormalAd(
    resolvedAd: ResolvedAd2,
    resolveResult: NativeAdResolveResult,
    expireTimeMillis: Long,
    mediaAltText: String?,
    internal val iconAltText: String?,
    private val badgeRenderer: AiBadgeNativeAdRenderer,
    internal val styleInNativeData: ImageStyle?,
    private val visualKeyOfAd: String?
) : ResolvedNativeAd<NativeNormalAdRenderingOptions>(resolvedAd, resolveResult, expireTimeMillis, mediaAltText, badgeRenderer, visualKeyOfAd) {

    /**
     * Stays null until createVisibilityTracker succeeds, and is reset to null by
     * finishTrackingVisibility. Every use goes through safe calls, so a missing tracker turns
     * tracking into a no-op.
     */
    @VisibleForTesting
    internal var visibilityTracker: OmidAdSession? = null

    /**
     * Returns the creative key that resolveAd passed in. In ads from createTemplateAd it is null.
     */
    override val visualKey: String? get() {
        return visualKeyOfAd
    }

    /**
     * Replaces the tracker only when there is none or its session has not started, so a running
     * session is kept. When nativeAdOptions is null, the current tracker is left unchanged. Any
     * exception is logged and swallowed so ad display goes on without tracking.
     */
    internal fun createVisibilityTracker() {
        try {
            if (visibilityTracker?.sessionStarted != true) {
                resolvedAd.nativeAdOptions?.let {
                    visibilityTracker = OmidAdSession.createNativeDisplayTracker(it)
                } ?: NasLogger.d(TAG, "Doesn't create visibility tracker(OmidVendor is null)")
            }
        } catch (e: Throwable) {
            // NOT CRASH
            NasLogger.w(TAG, "Failed to create visibility tracker: " + e.message)
        }
    }

    /**
     * With a started session, only the ad view and obstructions are updated. Otherwise each
     * obstruction is registered with its position in the set's iteration order (for example, a set
     * of two gets indexes 0 and 1) before tracking starts on adView.
     */
    internal fun startTrackingVisibility(adView: View?, obstructionViews: Set<View>) {
        NasLogger.d(TAG, "startTrackingVisibility")
        if (visibilityTracker != null && visibilityTracker?.sessionStarted == true) {
            visibilityTracker?.updateAdView(adView, obstructionViews)
        } else {
            visibilityTracker?.apply {
                obstructionViews.forEachIndexed { index, obstruction ->
                    addIndexedObstruction(obstruction, index)
                }
                startTracking(adView)
            }
        }
    }

    /**
     * renderer.onAdResumed() runs even when there is no tracker and no impression is recorded.
     */
    internal fun invokeOmidImpression() {
        NasLogger.d(TAG, "invokeOmidImpression")
        visibilityTracker?.recordImpression()
        renderer.onAdResumed()
    }

    /**
     * Clearing the field lets a later createVisibilityTracker build a new session instead of
     * reusing the finished one.
     */
    internal fun finishTrackingVisibility() {
        NasLogger.d(TAG, "finishTrackingVisibility")
        visibilityTracker?.finishTracking()
        visibilityTracker = null
    }


    /**
     * Tracking is finished before the base class tears the ad down.
     */
    override fun destroy() {
        finishTrackingVisibility()
        super.destroy()
    }

    companion object {

        private const val TAG = "NativeNormalAd"

        internal const val FORMAT_VERSION = 1

        /**
         * These creative keys are matched in createVideoRenderer when the ad has no slots type.
         */
        @VisibleForTesting
        internal const val CREATIVE_TYPE_VIDEO_CUSTOM = "NORMAL_VIDEO_CUSTOM"

        @VisibleForTesting
        internal const val CREATIVE_TYPE_VIDEO_IMAGE2MOTION = "NORMAL_VIDEO_IMAGE2MOTION"

        @VisibleForTesting
        internal const val CREATIVE_TYPE_IMAGE_FEED_INTERACTION = "NORMAL_IMAGE_FEED_INTERACTION"

        @VisibleForTesting
        internal const val CREATIVE_TYPE_IMAGE_SHOPPING_H84_LIGHTING = "NORMAL_IMAGE_SHOPPING_H84_LIGHTING"

        /**
         * resolveAd, including its blocking wait for asset loading, runs inside
         * Deferrer.callInBackground rather than on the caller's thread. Any exception it throws
         * occurs in that background call.
         */
        @JvmStatic
        fun resolveAsync(
            context: Context,
            adInfo: AdInfo,
            nativeAdOptions: GfpNativeAdOptions,
            autoPlayConfig: AutoPlayConfig,
            videoAdCommonParam: VideoAdCommonParam,
            diskCacheMode: Boolean = false,
            adCallId: String? = null,
            cancellationToken: CancellationToken? = null
        ): Deferred<NativeNormalAd> {
            return Deferrer.callInBackground {
                resolveAd(
                    adInfo,
                    videoAdCommonParam,
                    nativeAdOptions,
                    diskCacheMode,
                    adCallId,
                    cancellationToken,
                    autoPlayConfig,
                    context
                )
            }
        }

        private fun resolveAd(
            adInfo: AdInfo,
            videoAdCommonParam: VideoAdCommonParam,
            nativeAdOptions: GfpNativeAdOptions,
            diskCacheMode: Boolean,
            adCallId: String?,
            cancellationToken: CancellationToken?,
            autoPlayConfig: AutoPlayConfig,
            context: Context
        ): NativeNormalAd {
            // Rejects every style other than BANNER_NATIVE and FEED_NATIVE before any asset work
            // begins.
            val adStyle = adInfo.adStyleType()
            Validate.checkState(
                adStyle == AdStyleType.BANNER_NATIVE || adStyle == AdStyleType.FEED_NATIVE,
                "Not supported ad style type. $adStyle."
            )
            val adResourceFilter = adInfo.resourceFilter()

            val adType = adInfo.adChoicesInfo()?.type
            val creativeType = adInfo.adCreative()?.key
            var checkedSlotsType: SlotsType? = null
            val slots = mutableListOf<ResolvedAdForTemplateImpl>()
            // Slots are only built when the ad choices info has a type. Otherwise checkedSlotsType
            // stays null, and createVideoRenderer chooses a renderer by creative key.
            if (adType != null) {
                // The catches map failures to error codes. A null from fromType makes checkNotNull
                // throw a NullPointerException, reported as not supported. A false validator
                // result throws an IllegalStateException, reported as an invalid response.
                // checkedSlotsType is assigned before validation so that message can name the
                // type.
                val slotsType = try {
                    Validate.checkNotNull(SlotsType.fromType(adType, creativeType)).also {
                        checkedSlotsType = it
                        Validate.checkState(it.validator(adInfo.slots))
                    }
                } catch (e: NullPointerException) {
                    throw ResolveException(
                        "GFP_NOT_SUPPORTED_SLOTS_TYPE",
                        "Not supported slots type. $adType"
                    )
                } catch (e: IllegalStateException) {
                    throw ResolveException(
                        "GFP_INVALID_SLOTS_RESPONSE",
                        "Invalid slots response for $checkedSlotsType."
                    )
                }
                // Each selected slot context becomes a slot with its index and the total count.
                // For example, three contexts give indexes 0, 1 and 2, each with count 3.
                val itemSelector = slotsType.itemsSelector
                val slotContexts = itemSelector(adInfo.slots)
                val count = slotContexts.size
                val slotItems = slotContexts.mapIndexed { index, slotContext ->
                    val theme = NdaThemeUtils.resolveNativeTheme(nativeAdOptions)
                    ResolvedNativeAd.createSlot(slotContext, index, count, theme, slotsType)
                }
                slots.addAll(slotItems)
            }

            // The video request factory is built for both cases; the media type decides whether a
            // video is requested.
            val videoAdsRequestFactory =
                VideoAdsRequestFactory(true, true, videoAdCommonParam)

            val resolvedAdDetail = adInfo.requireAdDetail()
            // Waits on the background thread for loadAd to finish, and checkNotNull then rejects a
            // null result.
            val resolvedAd = Deferrer.await(
                ResolvedNativeAd.loadAd(
                    context,
                    resolvedAdDetail,
                    nativeAdOptions,
                    defaultImageRequestFactory,
                    videoAdsRequestFactory,
                    adResourceFilter,
                    checkedSlotsType,
                    slots.toList(),
                    adInfo.omid,
                    diskCacheMode,
                    adCallId,
                    cancellationToken
                )
            )
            val resolvedAdPrimer = Validate.checkNotNull(resolvedAd)

            val renderer = createVideoRenderer(
                checkedSlotsType,
                resolvedAdPrimer,
                nativeAdOptions,
                adInfo,
                autoPlayConfig
            )

            // A missing renderer is only fatal when the options ask for a media view. Otherwise
            // the ad is built with a null renderer.
            if (nativeAdOptions.hasMediaView() && renderer == null) {
                throw IllegalStateException("MediaRenderer is required.")
            }

            val resolveResult = NativeAdResolveResult.NOT_PREMIUM
            val expireTimeMillis = adInfo.expireTimeMillis
            val mediaAltText = resolvedAdDetail.mediaAssetText()
            // Uses the icon's alt text unless it is null or blank. In that case the localized
            // native image description is used.
            val iconAltText = resolvedAdDetail.icon?.ext?.alt?.takeIf { !it.isNullOrBlank() }
                ?: context.resources.getString(R.string.gfp__ad__native_image_ad_desc)
            // Ad choices data, theme, media renderer and the AI info from the ad detail are all
            // passed to the badge renderer. That renderer is what the NativeNormalAd receives.
            val badgeRenderer = AiBadgeNativeAdRenderer(resolvedAdPrimer, adInfo.adChoicesData(context), NdaThemeUtils.resolveNativeTheme(nativeAdOptions), renderer, null, aiInfo = resolvedAdDetail.ext?.ai)

            // The creative key becomes visualKeyOfAd, which visualKey returns.
            return NativeNormalAd(
                resolvedAdPrimer,
                resolveResult,
                expireTimeMillis,
                mediaAltText,
                iconAltText,
                badgeRenderer,
                resolvedAdDetail.ext?.style,
                creativeType
            )
        }

        /**
         * Writes the creative id into the qoeTrackingInfo of nativeAdOptions.videoOptions, if that
         * info exists. It then returns that same holder to the video controllers.
         */
        @VisibleForTesting
        fun prepareQoeInfo(adInfo: AdInfo, nativeAdOptions: GfpNativeAdOptions): NativeAdOptionsHolder {
            val holder = nativeAdOptions.videoOptions
            holder.qoeTrackingInfo?.apply {
                creativeId = adInfo.creativeId
            }
            return holder
        }

        /**
         * With a slots type, the choice is delegated to createSlotRenderer. Without one, the
         * creative key picks a renderer, and any other key falls to a default
         * NativeVideoController. If construction throws, an aspect-ratio NativeImageRenderer is
         * tried next, and null is returned only when that also throws.
         */
        @VisibleForTesting
        fun createVideoRenderer(
            slotsType: SlotsType?,
            resolvedAd: ResolvedAd2,
            nativeAdOptions: GfpNativeAdOptions,
            adInfo: AdInfo,
            autoPlayConfig: AutoPlayConfig
        ): MediaRenderer? {
            return if (slotsType != null) {
                createSlotRenderer(
                    slotsType,
                    resolvedAd,
                    nativeAdOptions,
                    adInfo,
                    autoPlayConfig
                )
            } else {
                runCatching {
                    when (adInfo.adCreative()?.key) {
                        CREATIVE_TYPE_VIDEO_IMAGE2MOTION -> {
                            NoControlOutStreamVideoAd(resolvedAd)
                        }

                        CREATIVE_TYPE_IMAGE_SHOPPING_H84_LIGHTING -> {
                            NativeImageRenderer(
                                resolvedAd,
                                AspectRatioImageView.ImageViewFactory(),
                                NativeImageRenderer.MotionType.LIGHTING
                            )
                        }

                        CREATIVE_TYPE_IMAGE_FEED_INTERACTION -> {
                            NativeImageRenderer(
                                resolvedAd,
                                ParallaxImageView.ParallaxImageViewFactory()
                            )
                        }

                        CREATIVE_TYPE_VIDEO_CUSTOM -> {
                            NativeVideoController(
                                resolvedAd,
                                prepareQoeInfo(adInfo, nativeAdOptions),
                                autoPlayConfig,
                                1
                            )
                        }

                        else -> {
                            NativeVideoController(
                                resolvedAd,
                                prepareQoeInfo(adInfo, nativeAdOptions),
                                autoPlayConfig
                            )
                        }
                    }
                }.getOrElse {
                    NasLogger.d(
                        TAG,
                        "Failed to create OutStreamVideoRenderer(" + it.message
                    )

                    // This fallback renderer is used after any failure in the key-based choice,
                    // including failures for video creatives.
                    runCatching {
                        NativeImageRenderer(
                            resolvedAd,
                            AspectRatioImageView.ImageViewFactory()
                        )
                    }.getOrElse {
                        NasLogger.d(
                            TAG,
                            "Failed to create ImageRenderer(" + it.message
                        )

                        // A null here makes resolveAd throw when a media view is requested.
                        null
                    }
                }
            }

        }

        /**
         * Builds an ad from an already resolved slot using only an aspect-ratio image renderer.
         * Alt texts come from the "main_image" and "icon" assets. No ad choices data, style or
         * visual key is set, and the slot position is passed on to the badge renderer.
         */
        @JvmStatic
        fun createTemplateAd(
            resolvedAdForTemplate: SlotResolvedAd,
            nativeAdOptions: GfpNativeAdOptions
        ): NativeNormalAd {
            val slotMainImageAltText =
                resolvedAdForTemplate.getImageAsset("main_image")?.altText
            val slotIconAltText =
                resolvedAdForTemplate.getImageAsset("icon")?.altText

            val renderer = NativeImageRenderer(
                resolvedAdForTemplate,
                AspectRatioImageView.ImageViewFactory()
            )
            val badgeRenderer =
                AiBadgeNativeAdRenderer(
                    resolvedAdForTemplate,
                    null,
                    NdaThemeUtils.resolveNativeTheme(nativeAdOptions),
                    renderer,
                    null,
                    resolvedAdForTemplate.slotPosition
                )

            return NativeNormalAd(
                resolvedAdForTemplate,
                NativeAdResolveResult.NOT_PREMIUM,
                -1L,
                slotMainImageAltText,
                slotIconAltText,
                badgeRenderer,
                null,
                null
            )
        }


        /**
         * SLIDE_HORIZONTAL_ONE_LINE and AUTO_TRANSITION get dedicated renderers, and every other
         * type gets a SlotsRenderer. If construction throws, the failure is logged as a warning
         * and null is returned. The caller treats that null like any other missing renderer.
         */
        private fun createSlotRenderer(
            slotsType: SlotsType,
            resolvedAd: ResolvedAd2,
            nativeAdOptions: GfpNativeAdOptions,
            adInfo: AdInfo,
            autoPlayConfig: AutoPlayConfig
        ): MediaRenderer? {
            return runCatching {
                when (slotsType) {
                    SlotsType.SLIDE_HORIZONTAL_ONE_LINE -> VerticalTwoPartMediaRenderer(
                        adInfo,
                        resolvedAd,
                        nativeAdOptions,
                        autoPlayConfig,
                        slotsType
                    )


                    SlotsType.AUTO_TRANSITION -> InteractionCollectionRenderer(
                        resolvedAd,
                        nativeAdOptions,
                        slotsType
                    )

                    else ->
                        SlotsRenderer(resolvedAd, nativeAdOptions, slotsType)
                }
            }.getOrElse {
                NasLogger.w(TAG, "Failed to create SlotRenderer. type=" + slotsType + ", detail=%s", it)

                null
            }
        }
    }
}
