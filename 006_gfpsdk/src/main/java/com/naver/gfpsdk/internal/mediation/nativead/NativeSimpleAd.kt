/*
 * Builds a simple native ad off the main thread: it resolves the ad's assets, picks a renderer for
 * them, tries an optional media extension ad, and wraps the pieces in a NativeSimpleAd with a
 * NativeSimpleAdRenderer. create runs the helpers in a fixed order: resolveNativeAd, then
 * createRenderer, then createVideoAd. createRenderer comes second because for template ads it
 * needs the NativeNormalAd that resolveNativeAd returned. The local resolveResult is shared across
 * these steps and records how far the media extension got. Banner image ads are loaded directly,
 * and every other style type goes through NativeNormalAd.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import com.naver.ads.NasLogger
import com.naver.ads.deferred.CancellationToken
import com.naver.ads.deferred.Deferred
import com.naver.ads.deferred.Deferrer
import com.naver.ads.image.decode.LimitedDecoder
import com.naver.ads.util.Validate
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.GfpNativeSimpleAdOptions
import com.naver.gfpsdk.GfpTheme
import com.naver.gfpsdk.internal.NativeData
import com.naver.gfpsdk.internal.AdInfo
import com.naver.gfpsdk.internal.NativeComponent.NativeMedia.NativeMediaExt
import com.naver.gfpsdk.internal.VideoAdCommonParam
import com.naver.gfpsdk.internal.AdStyleType
import com.naver.gfpsdk.internal.AutoPlayConfig
import com.naver.gfpsdk.internal.ImageRequestFactory
import com.naver.gfpsdk.internal.SlotsType
import com.naver.gfpsdk.internal.VideoAdsRequestFactory
import com.naver.gfpsdk.internal.mediation.nda.slots.SlotsRenderer
import com.naver.gfpsdk.internal.mediation.nda.slots.SmartChannelSlotsView
import com.naver.gfpsdk.mediation.NativeAdResolveResult

/**
 * Simple native ad whose renderer and resolve result are fixed at construction; create passes the
 * creative key in as visualKey.
 */
internal class NativeSimpleAd(
    resolvedAd: ResolvedAd2,
    resolveResult: NativeAdResolveResult,
    expireTimeMillis: Long,
    mediaAltText: String?,
    renderer: NativeSimpleAdRenderer,
    override val visualKey: String?
) : ResolvedNativeAd<NativeSimpleAdRenderingOptions>(
    resolvedAd, resolveResult, expireTimeMillis, mediaAltText, renderer, visualKey
) {
    companion object {
        private const val TAG = "NativeSimpleAd"
        /**
         * Image request settings shared by every banner image load in resolveNativeAd.
         */
        private val decoderConfig = ImageRequestFactory(2.0, LimitedDecoder.Factory())

        /**
         * All resolution runs inside Deferrer.callInBackground, so the blocking awaits in
         * resolveNativeAd stay off the calling thread. The returned Deferred completes with either
         * the ad or a ResolveException.
         */
        @JvmStatic
        internal fun create(
            context: Context,
            adInfo: AdInfo,
            nativeSimpleAdOptions: GfpNativeSimpleAdOptions,
            autoPlayConfig: AutoPlayConfig,
            videoAdCommonParam: VideoAdCommonParam,
            diskCacheMode: Boolean = false,
            adCallId: String? = null,
            cancellationToken: CancellationToken? = null
        ): Deferred<NativeSimpleAd> {
            // Any failure is reported together with the resolve result reached so far.
            return Deferrer.callInBackground {
                // Stays NOT_PREMIUM unless the media extension step changes it: it becomes PREMIUM
                // when an extension ad is created and PREMIUM_BUT_FAILED when creating one throws.
                var resolveResult = NativeAdResolveResult.NOT_PREMIUM
                val theme: GfpTheme
                val nativeData: NativeData
                val resolvedAds: ResolvedAd2
                val nativeStyleResolver: NativeAdStyleResolver
                val nativeAdRenderer: MediaRenderer
                try {
                    theme = NdaThemeUtils.resolveSimpleNativeTheme(nativeSimpleAdOptions)
                    nativeData = adInfo.requireAdDetail()
                    // The same options, with the resolved theme and a media view, are used both to
                    // resolve the normal ad and to build the renderer.
                    val nativeAdOptionsForNormalTypeAd = GfpNativeAdOptions.Builder()
                        .setTheme(theme)
                        .setHasMediaView(true)
                        .build()
                    // nativeAd is null for banner image ads, which are loaded without a
                    // NativeNormalAd.
                    val (resolvedAd, nativeAd) = resolveNativeAd(
                        context,
                        adInfo,
                        autoPlayConfig,
                        videoAdCommonParam,
                        nativeData,
                        nativeAdOptionsForNormalTypeAd,
                        diskCacheMode,
                        adCallId,
                        cancellationToken
                    )
                    resolvedAds = resolvedAd
                    // Built before the media extension is tried, so it receives resolveResult as
                    // NOT_PREMIUM.
                    nativeStyleResolver = NativeAdStyleResolver(
                        nativeData.ext,
                        theme,
                        resolveResult,
                        nativeSimpleAdOptions.backgroundStyle,
                        nativeSimpleAdOptions.backgroundStyleForDarkMode
                    )
                    // Must follow resolveNativeAd because the template renderer requires its
                    // NativeNormalAd.
                    nativeAdRenderer = createRenderer(
                        adInfo,
                        resolvedAds,
                        nativeAd,
                        nativeAdOptionsForNormalTypeAd,
                        nativeStyleResolver
                    )
                } catch (e: Exception) {
                    throw ResolveException(resolveResult, e)
                }

                try {
                    // A failing extension does not fail the ad: the error is logged, the result
                    // becomes PREMIUM_BUT_FAILED and videoAds is null. For example, with no media
                    // assets createVideoAd returns null without throwing, and resolveResult stays
                    // NOT_PREMIUM. With assets and a successful create, it becomes PREMIUM.
                    val videoAds = runCatching {
                        createVideoAd(context, nativeData.media?.ext, videoAdCommonParam)
                    }.onFailure {
                        NasLogger.w(
                            "NativeSimpleAd",
                            "Failed to resolve MediaExtensionAd(${it.message})"
                        )
                        resolveResult = NativeAdResolveResult.PREMIUM_BUT_FAILED
                    }.getOrNull()
                    if (videoAds != null) {
                        resolveResult = NativeAdResolveResult.PREMIUM
                    }
                    // AdChoices data is looked up only for non-template renderers; a
                    // SimpleTemplateNativeAd gets null here.
                    val adChoicesData =
                        if (nativeAdRenderer !is SimpleTemplateNativeAd) {
                            adInfo.adChoicesData(context)
                        } else {
                            null
                        }
                    // The creative key becomes visualKey; only the template path in createRenderer
                    // requires it to be non-null.
                    NativeSimpleAd(
                        resolvedAds,
                        resolveResult,
                        adInfo.expireTimeMillis,
                        nativeData.mediaAssetText(),
                        NativeSimpleAdRenderer(
                            resolvedAds,
                            adChoicesData,
                            theme,
                            nativeAdRenderer,
                            videoAds,
                            nativeStyleResolver,
                            nativeData.ext?.ai
                        ),
                        adInfo.adCreative()?.key
                    )
                } catch (e: Exception) {
                    throw ResolveException(resolveResult, e)
                }
            }
        }

        /**
         * Blocks on Deferrer.await, so it must run on a worker thread. BANNER_IMAGE ads are loaded
         * straight from nativeData, using video ad requests that handle audio focus and cache
         * videos on disk. Every other style type resolves a full NativeNormalAd, takes its
         * resolvedAd and returns that ad as the second value.
         */
        @VisibleForTesting
        @WorkerThread
        fun resolveNativeAd(
            context: Context,
            adInfo: AdInfo,
            autoPlayConfig: AutoPlayConfig,
            videoAdCommonParam: VideoAdCommonParam,
            nativeData: NativeData,
            nativeAdOptions: GfpNativeAdOptions,
            diskCacheMode: Boolean = false,
            adCallId: String? = null,
            cancellationToken: CancellationToken? = null
        ): Pair<ResolvedAd2, NativeNormalAd?> {
            var nativeNormalAd: NativeNormalAd? = null
            val resolvedAd = when (adInfo.adStyleType()) {
                AdStyleType.BANNER_IMAGE -> {
                    VideoAdsRequestFactory(
                        enableAudioFocusHandling = true,
                        useDiskCacheForVideoAds = true,
                        adOptionFactory = videoAdCommonParam
                    ).let { videoAdsRequestConfig ->
                        Deferrer.await(
                            ResolvedNativeAd.loadAd(
                                context,
                                nativeData,
                                decoderConfig,
                                videoAdsRequestConfig,
                                diskCacheMode,
                                adCallId,
                                cancellationToken
                            )
                        )
                    }
                }

                else -> {
                    nativeNormalAd = Deferrer.await(
                        NativeNormalAd.resolveAsync(
                            context,
                            adInfo,
                            nativeAdOptions,
                            autoPlayConfig,
                            videoAdCommonParam,
                            diskCacheMode,
                            adCallId,
                            cancellationToken,
                        )
                    )
                    nativeNormalAd?.resolvedAd
                }
            }
            // Rejects a null resolvedAd, for instance when the awaited NativeNormalAd is null.
            return Validate.checkNotNull(resolvedAd) to nativeNormalAd
        }

        @VisibleForTesting
        @WorkerThread
        fun createVideoAd(
            context: Context,
            mediaExtension: NativeMediaExt?,
            videoAdCommonParam: VideoAdCommonParam
        ): MediaExtensionAd<out MediaExtension>? {
            // A null extension, null assets and an empty asset list all return null, so no
            // extension ad is attempted; the != true comparison covers the null cases.
            if (mediaExtension?.assets?.isNotEmpty() != true) return null

            return MediaExtensionAd.create(context, mediaExtension, videoAdCommonParam)
        }

        /**
         * The branches are checked in order. BANNER_IMAGE wins over any slots type, and a
         * SLIDE_HORIZONTAL_1 slots type derived from the AdChoices type comes next. Everything
         * else is treated as a simple template chosen by visual key.
         */
        @VisibleForTesting
        @WorkerThread
        @Suppress("ReturnCount")
        fun createRenderer(
            adInfo: AdInfo,
            resolvedAd: ResolvedAd2,
            nativeNormalAd: NativeNormalAd?,
            nativeAdOptions: GfpNativeAdOptions,
            nativeSimpleBackgroundOption: NativeAdStyleResolver
        ): MediaRenderer {
            val adStyleType = adInfo.adStyleType()
            val adChoicesType = adInfo.adChoicesInfo()?.type
            // adChoicesType is null when the ad has no AdChoices info, and that null still goes to
            // SlotsType.from.
            val slotsType = SlotsType.from(adChoicesType)
            return when {
                adStyleType == AdStyleType.BANNER_IMAGE -> {
                    val aspectRatioImageViewFactory =
                        AspectRatioImageView2.AspectRatioImageViewFactory()
                    NativeImageRenderer(
                        resolvedAd, aspectRatioImageViewFactory
                    )
                }

                slotsType == SlotsType.SLIDE_HORIZONTAL_1 -> {
                    // The slots view factory receives the style resolver built from the simple
                    // ad's background options.
                    val smartChannelSlotsViewFactory =
                        SmartChannelSlotsView.SmartChannelSlotsViewFactory(
                            nativeSimpleBackgroundOption
                        )
                    SlotsRenderer(
                        resolvedAd,
                        nativeAdOptions,
                        slotsType,
                        smartChannelSlotsViewFactory
                    )
                }

                else -> {
                    // The template path needs three things, each checked in turn: a creative key,
                    // a template registered for that key, and the NativeNormalAd from
                    // resolveNativeAd. If any is missing, the whole resolve fails with the given
                    // message.
                    val key = Validate.checkNotNull(
                        adInfo.adCreative()?.key,
                        "Visual key is null."
                    )
                    val simpleTemplate =
                        Validate.checkNotNull(
                            NativeSimpleTemplate.Lookup.findByVisualKey(key),
                            "Invalid visual key: $key"
                        )
                    SimpleTemplateNativeAd(
                        resolvedAd,
                        simpleTemplate,
                        nativeAdOptions,
                        Validate.checkNotNull(
                            nativeNormalAd,
                            "Can't initiate NativeSimpleTemplateRenderer due to nullable NativeAd"
                        )
                    )
                }
            }
        }
    }
}
