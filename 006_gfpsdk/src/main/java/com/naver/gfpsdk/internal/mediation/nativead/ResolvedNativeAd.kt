/*
 * Base for a resolved native ad that renders through a BaseRenderer and tracks whether an
 * unrendered ad has gone stale. At construction it hooks the resolved ad's deferred response and
 * hands a non-null result to the renderer. Media and AdChoices data are read from the renderer on
 * demand. Rendering marks the ad as shown, which turns off expiry, and releaseRenderer and
 * submitFeedback forward to the renderer. The companion object delegates loading and slot creation
 * to NativeAdLoaders and NdaAssetResolver.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import androidx.annotation.WorkerThread
import com.naver.ads.NasLogger
import com.naver.ads.deferred.CancellationToken
import com.naver.ads.deferred.Deferred
import com.naver.ads.util.Validate
import com.naver.gfpsdk.AdMuteFeedback
import com.naver.gfpsdk.GfpAdChoicesData
import com.naver.gfpsdk.GfpMediaData
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.GfpTheme
import com.naver.gfpsdk.internal.NativeData
import com.naver.gfpsdk.internal.NativeComponent.NativeMedia.NativeMediaExt
import com.naver.gfpsdk.internal.AdResponse2
import com.naver.gfpsdk.internal.ImageRequestFactory
import com.naver.gfpsdk.internal.MediaData
import com.naver.gfpsdk.internal.OmidVendor
import com.naver.gfpsdk.internal.PickedAd
import com.naver.gfpsdk.internal.SlotsType
import com.naver.gfpsdk.internal.VideoAdsRequestFactory
import com.naver.gfpsdk.internal.mediation.nda.NativeAdLoaders
import com.naver.gfpsdk.mediation.NativeAdResolveResult

internal abstract class ResolvedNativeAd<TRenderingOptions : BaseRenderingOptions>(
    resolvedAd: ResolvedAd2,
    val resolveResult: NativeAdResolveResult,
    private val expireTimeMillis: Long,
    val mediaAltText: String?,
    override val renderer: BaseRenderer,
    open val visualKey: String?,
) : AbstractAdRenderer<TRenderingOptions>(resolvedAd) {
    /**
     * Set only by the deferred-response callback; it stays null until that response arrives and
     * passes the null check.
     */
    private var loadedResult: AdResponse2? = null

    /**
     * Construction time used by isExpired; render replaces it with Long.MAX_VALUE as a marker
     * meaning the ad has been rendered.
     */
    private var createdTimeMillis = System.currentTimeMillis()

    init {
        // If deferredResponse is null, no callback is registered and the renderer never gets a
        // response from here.
        resolvedAd.deferredResponse?.addCompleteCallback { deferred ->
            runCatching {
                // A null result makes checkNotNull throw, and that, like any exception from
                // renderer.onResponse, is only logged as a warning.
                loadedResult = Validate.checkNotNull(deferred.result)
                renderer.onResponse(loadedResult!!)
            }.onFailure {
                NasLogger.w(LOG_TAG, "Failed to load personalized shopping response: %s", it)
            }
        }
    }

    /**
     * A new MediaData is built from the renderer's current values on each read.
     */
    val mediaData: GfpMediaData
        get() = MediaData(
            mediaType = renderer.mediaType,
            aspectRatio = renderer.aspectRatio,
            videoInfo = renderer.videoInfo,
            mediaMetadata = renderer.mediaMetadata
        )

    val adChoicesData: GfpAdChoicesData?
        get() = renderer.adChoicesData

    /**
     * Exposed to Java as renderClickable; it passes the ClickableAd to the typed render below.
     */
    @JvmName("renderClickable")
    fun render(context: Context, clickable: ClickableAd) {
        @Suppress("UNCHECKED_CAST")
        render(context, clickable as TRenderingOptions)
    }

    override fun render(context: Context, renderingOptions: TRenderingOptions) {
        // Setting the marker before super.render means a rendered ad never reports isExpired.
        createdTimeMillis = Long.MAX_VALUE
        super.render(context, renderingOptions)
    }

    fun releaseRenderer() {
        renderer.release()
    }

    /**
     * Expiry applies only when expireTimeMillis is positive and the ad is unrendered. With 60000
     * ms and creation at t, a check at t + 60001 returns true, while one at t + 60000 returns
     * false.
     */
    val isExpired: Boolean
        get() = expireTimeMillis > 0 &&
            createdTimeMillis != Long.MAX_VALUE && System.currentTimeMillis() - createdTimeMillis > expireTimeMillis

    /**
     * [AdMuteFeedback] 을 submit 합니다.
     *
     * @param feedback [AdMuteFeedback]
     */
    fun submitFeedback(feedback: AdMuteFeedback) {
        renderer.handleAdMuted(feedback)
    }

    companion object {
        private val LOG_TAG = ResolvedNativeAd::class.java.simpleName

        /**
         * Shared factory instance that callers can pass to the first two loadAd overloads.
         */
        val defaultImageRequestFactory: ImageRequestFactory = ImageRequestFactory(2.0)

        /**
         * Both loadAd overloads on NativeData hand every argument unchanged to NativeAdLoaders.
         */
        @JvmStatic
        fun loadAd(
            context: Context,
            nativeData: NativeData,
            nativeAdOptions: GfpNativeAdOptions,
            imageRequestFactory: ImageRequestFactory,
            videoAdsRequestFactory: VideoAdsRequestFactory,
            resourceFilter: ResourceFilter,
            slotsType: SlotsType?,
            slots: List<ResolvedAdForTemplateImpl>,
            omid: OmidVendor?,
            diskCacheMode: Boolean,
            adCallId: String? = null,
            cancellationToken: CancellationToken? = null,
        ): Deferred<ResolvedAd2> {
            return NativeAdLoaders.loadAd(
                context,
                nativeData,
                nativeAdOptions,
                imageRequestFactory,
                videoAdsRequestFactory,
                resourceFilter,
                slotsType,
                slots,
                omid,
                diskCacheMode,
                adCallId,
                cancellationToken
            )
        }

        @JvmStatic
        fun loadAd(
            context: Context,
            nativeData: NativeData,
            imageRequestFactory: ImageRequestFactory,
            videoAdsRequestFactory: VideoAdsRequestFactory,
            diskCacheMode: Boolean,
            adCallId: String? = null,
            cancellationToken: CancellationToken? = null,
        ): Deferred<ResolvedAd2> {
            // The media-only overload takes no options, filter, slots or OMID vendor, and it
            // forwards to loadMediaAd.
            return NativeAdLoaders.loadMediaAd(
                context,
                nativeData,
                imageRequestFactory,
                videoAdsRequestFactory,
                diskCacheMode,
                adCallId,
                cancellationToken
            )
        }

        /**
         * Resolves a media extension's assets through NdaAssetResolver's shared instance;
         * annotated to run off the main thread.
         */
        @JvmStatic
        @WorkerThread
        fun loadAd(
            context: Context,
            mediaExtension: NativeMediaExt,
            requiredAssetsProvider: MediaExtensionAd.ResourceKeys,
        ): Deferred<ResolvedAd2> {
            return NdaAssetResolver.instance.resolveAssets(
                context,
                mediaExtension,
                requiredAssetsProvider
            )
        }

        /**
         * Builds the slot at slotPosition out of slotCount through NativeAdLoaders;
         * adStyleSlotsType defaults to null.
         */
        fun createSlot(
            ad: PickedAd,
            slotPosition: Int,
            slotCount: Int,
            theme: GfpTheme,
            adStyleSlotsType: SlotsType? = null,
        ): ResolvedAdForTemplateImpl {
            return NativeAdLoaders.createSlot(
                ad,
                slotPosition,
                slotCount,
                theme,
                adStyleSlotsType
            )
        }
    }
}
