/*
 * Loads a full screen video ad from VAST markup, classifies it as a reward or interstitial video,
 * and renders it into an activity. requestFullScreenAd runs createFullScreenAd on a background
 * thread. That call blocks on requestVideoAd, which sends one VideoAdsRequest whose extra Bundle
 * carries reward and skip options. VastResponseCallback completes the Deferred with a
 * ResolvedAdResources built from the loaded VAST tags. The resulting FullScreenAd is drawn by
 * showInActivity, and resume, pause, release and applyConfiguration forward activity events to the
 * FullScreenVideoRenderer. A static map keyed by channel id holds each ad with its click handler,
 * and loadingFlag is a shared AtomicBoolean cleared once the VAST resolves.
 */
package com.naver.gfpsdk.internal.mediation.nda.fullscreen

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.annotation.VisibleForTesting
import com.naver.ads.Nas
import com.naver.ads.deferred.Deferred
import com.naver.ads.deferred.DeferredCompletionSource
import com.naver.ads.deferred.Deferrer
import com.naver.ads.util.ClickHandler
import com.naver.ads.util.Validate
import com.naver.ads.video.VastRequestSource
import com.naver.ads.video.VideoAdsRequest
import com.naver.ads.video.player.CompanionAdSlot
import com.naver.ads.video.player.ResolvedAdViewGroup
import com.naver.ads.video.player.ResolvedCompanionAdViewGroup
import com.naver.ads.video.vast.ResolvedCompanion
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.GfpSdk
import com.naver.gfpsdk.internal.AdInfo
import com.naver.gfpsdk.internal.NativeComponent
import com.naver.gfpsdk.internal.VideoAdCommonParam
import com.naver.gfpsdk.internal.ResourceRequest
import com.naver.gfpsdk.internal.ResourceCallback
import com.naver.gfpsdk.internal.ResourceLoader
import com.naver.gfpsdk.internal.AdRequestOptions
import com.naver.gfpsdk.internal.ResourceResponse
import com.naver.gfpsdk.internal.mediation.nativead.AbstractAdRenderer
import com.naver.gfpsdk.internal.mediation.nativead.ClickableAd
import com.naver.gfpsdk.internal.mediation.nativead.NativeAdRenderer
import com.naver.gfpsdk.internal.mediation.nativead.FullScreenAdRenderingOptions
import com.naver.gfpsdk.internal.mediation.nativead.InterstitialCompanionView
import com.naver.gfpsdk.internal.mediation.nativead.WebViewMarkupAd
import com.naver.gfpsdk.internal.mediation.nativead.NdaMediaView
import com.naver.gfpsdk.internal.mediation.nativead.ResolvedAd2
import com.naver.gfpsdk.internal.mediation.nativead.ResolvedAdResources
import com.naver.gfpsdk.internal.mediation.nativead.RewardVideoAdViewGroup
import com.naver.gfpsdk.internal.mediation.nativead.RewardVideoCompanionAdView
import com.naver.gfpsdk.internal.mediation.nativead.VideoResource
import com.naver.gfpsdk.internal.services.adcall.InterstitialInfo
import com.naver.gfpsdk.mediation.nda.R
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Pairs a resolved ad with its renderer; fullScreenType decides which rendering options render
 * builds and which view groups the nested factories create.
 */
internal class FullScreenAd(
    resolvedAd: ResolvedAd2,
    renderer: NativeAdRenderer<*>,
    @get:VisibleForTesting
    val fullScreenType: FullScreenType,
) : AbstractAdRenderer<ClickableAd>(resolvedAd) {

    /**
     * Assigned by createFullScreenAd right after construction, so it stays null when no call id
     * was passed in.
     */
    internal var adCallId: String? = null

    /**
     * Narrows the star-projected constructor argument so the base class can hand it ClickableAd
     * options.
     */
    override val renderer: NativeAdRenderer<ClickableAd> = renderer as NativeAdRenderer<ClickableAd>

    /**
     * Both branches cast renderingOptions to FullScreenAdRenderingOptions, so any other
     * ClickableAd throws ClassCastException here. The two video types get a full screen layout,
     * while REWARD_MARKUP, the only remaining type, gets banner options.
     */
    override fun render(context: Context, renderingOptions: ClickableAd) {
        val options = if (fullScreenType == FullScreenType.INTERSTITIAL_VIDEO || fullScreenType == FullScreenType.REWARD_VIDEO) {
            (renderingOptions as FullScreenAdRenderingOptions).createFullScreenLayout()
        } else {
            (renderingOptions as FullScreenAdRenderingOptions).createBannerOptions()
        }
        super.render(context, options)
    }

    /**
     * The order matters: setContentView must inflate the layout before findViewById can return the
     * media view, and render needs that view inside its options. Failures are reported as
     * REWARDED_RENDERING_ERROR whatever the fullScreenType.
     */
    fun showInActivity(activity: Activity, clickHandler: ClickHandler) {
        if (!activity.isDestroyed && !activity.isFinishing) {
            try {
                activity.setContentView(R.layout.gfp__ad__fullscreen_ad_activity)
                val mediaView = activity.findViewById<NdaMediaView>(R.id.gfp__ad__fullscreen_ad_media_view)
                val renderingOptions = FullScreenAdRenderingOptions(clickHandler, mediaView)
                render(activity, renderingOptions)
                // The container is registered with this ad as its listener. Only for REWARD_MARKUP
                // is the markup controller's web view container also attached to it.
                activity.findViewById<FullScreenAdDebuggerOpenActionDetectLayer>(R.id.gfp__ad__fullscreen_ad_container).apply {
                    setListener(this@FullScreenAd)
                    if (fullScreenType == FullScreenType.REWARD_MARKUP) {
                        addView((renderer as WebViewMarkupAd).controller?.adWebViewContainer)
                    }
                }
            } catch (e: Throwable) {
                // Any Throwable, including a cast failure inside render, is reported to the error
                // listener instead of being thrown. If no listener is set, the failure is silently
                // dropped.
                getAdErrorListener()?.onAdError(GfpError(GfpErrorType.REWARDED_RENDERING_ERROR, "GFP_INTERNAL_ERROR", e.message))
            }
        } else {
            // Only the destroyed and finishing states are checked; nothing is inflated or rendered
            // in this branch.
            getAdErrorListener()?.onAdError(
                GfpError(GfpErrorType.REWARDED_RENDERING_ERROR, "GFP_INTERNAL_ERROR", "Activity is null, destroyed, or finishing")
            )
        }
    }

    /**
     * Each of the four lifecycle forwards does nothing when the renderer is not a
     * FullScreenVideoRenderer.
     */
    fun resume() {
        getFullScreenRenderer()?.resumeAd()
    }

    fun pause() {
        getFullScreenRenderer()?.pauseAd()
    }

    fun release() {
        getFullScreenRenderer()?.releaseResources()
    }

    fun applyConfiguration(newConfig: Configuration) {
        getFullScreenRenderer()?.applyConfiguration(newConfig)
    }

    /**
     * The safe cast returns null instead of throwing for any other renderer type.
     */
    fun getFullScreenRenderer(): FullScreenVideoRenderer? {
        return renderer as? FullScreenVideoRenderer
    }

    companion object {
        // Cleared once a full screen ad has been resolved.
        internal val loadingFlag = AtomicBoolean(false)
        /**
         * Thread-safe registry. Registering an existing id replaces the previous entry, and an
         * entry stays until removeChannel drops it.
         */
        private val channelEntries = ConcurrentHashMap<String, FullScreenAdEntry>()

        internal data class FullScreenAdEntry(
            val fullScreenAd: FullScreenAd,
            val clickHandler: ClickHandler
        )

        @JvmStatic
        internal fun registerChannel(channelId: String, fullScreenAd: FullScreenAd, clickHandler: ClickHandler) {
            channelEntries[channelId] = FullScreenAdEntry(fullScreenAd, clickHandler)
        }

        @JvmStatic
        internal fun getChannelEntry(channelId: String): FullScreenAdEntry? {
            return channelEntries[channelId]
        }

        @JvmStatic
        internal fun removeChannel(channelId: String) {
            channelEntries.remove(channelId)
        }

        /**
         * Throws through Validate when no application context is available. A non-positive
         * adInfo.videoLoadTimeout falls back to 5000 ms; for example, 0 becomes 5000 and 8000
         * stays 8000. The Bundle's video_load_timeout, in contrast, comes from videoAdCommonParam.
         */
        @JvmStatic
        internal fun requestVideoAd(
            adm: String,
            adInfo: AdInfo,
            fullScreenAdOption: FullScreenAdOption,
            adCallId: String? = null
        ): Deferred<ResolvedAd2> {
            val adRequest = ResourceRequest(
                Validate.checkNotNull(Nas.getApplicationContextOrNull(), "Application context is null."),
                imageRequests = emptyList(),
                videoRequests = listOf(
                    VideoAdsRequest(
                        VastRequestSource.XmlSource(adm),
                        true,
                        GfpSdk.getSdkProperties().muteAudio,
                        false,
                        fullScreenAdOption.videoAdCommonParam.vastMaxRedirect,
                        adInfo.videoLoadTimeout.takeIf { timeout -> timeout > 0 } ?: 5000L,
                        AdRequestOptions.requestHeaders(),
                        false,
                        extra = buildAdOptionsBundle(adInfo, fullScreenAdOption),
                    )
                ),
                adCallId = adCallId
            )

            // The Deferred is returned at once and is only completed later by
            // VastResponseCallback's onSuccess or onFailure.
            val deferredSource = DeferredCompletionSource<ResolvedAd2>()
            ResourceLoader.loadResources(adRequest, VastResponseCallback(adInfo, deferredSource, adRequest))
            return deferredSource.deferred
        }

        private class VastResponseCallback(
            private val adInfo: AdInfo,
            private val deferredSource: DeferredCompletionSource<ResolvedAd2>,
            private val request: ResourceRequest,
        ) : ResourceCallback {

            /**
             * Every tag receives the same media link from adInfo. Any error while building the map
             * completes the Deferred with an IllegalArgumentException that keeps only the original
             * message.
             */
            override fun onSuccess(request: ResourceRequest, response: ResourceResponse) {
                // Insertion order keeps the tag order of response.vasts.
                val resources = linkedMapOf<String, VideoResource>()
                runCatching {
                    for ((tag, resolvedAdInfo) in response.vasts) {
                        val link = adInfo.nativeData?.media?.link
                        resources[tag] = VideoResource(tag, link, resolvedAdInfo)
                    }
                }.onSuccess {
                    // The result reuses the original request's video requests rather than the
                    // callback's request parameter.
                    deferredSource.setResult(
                        ResolvedAdResources(
                            NativeComponent.MediaKind.VIDEO,
                            videoAdsRequests = this.request.videoRequests,
                            resolvedVideoResources = resources,
                            personalizedApi = adInfo.nativeData?.ext?.api,
                        )
                    )
                }.onFailure { e ->
                    deferredSource.setException(IllegalArgumentException(e.message))
                }
            }

            /**
             * The loader's exception is passed through unchanged, so Deferrer.await in
             * createFullScreenAd sees it directly.
             */
            override fun onFailure(request: ResourceRequest, exception: Exception) {
                deferredSource.setException(exception)
            }
        }

        /**
         * Reward keys are written only when isRewardAd is true and rewardedInfo is non-null.
         * Integer flags count as true only when equal to 1, so a value of 2 yields false.
         * exist_reward_callback is absent rather than false when there is no s2sCallback.
         */
        @VisibleForTesting
        internal fun buildAdOptionsBundle(adInfo: AdInfo, fullScreenAdOption: FullScreenAdOption): Bundle {
            val bundle = Bundle()
            val rewardInfo = adInfo.rewardedInfo
            if (fullScreenAdOption.isRewardAd && rewardInfo != null) {
                bundle.putBoolean("show_close_button", rewardInfo.showCloseButton == 1)
                // Scaled by 1000 before storing. For example, a rewardGrantSec of 30 is stored as
                // 30000.
                bundle.putLong("reward_grant", rewardInfo.rewardGrantSec * 1000L)
                bundle.putBoolean("prevent_leave", rewardInfo.preventLeave == 1)

                if (rewardInfo.s2sCallback != null) {
                    bundle.putBoolean("exist_reward_callback", true)
                }
            }
            // Skip keys are written only when interstitialInfo is present, even for reward ads.
            fullScreenAdOption.interstitialInfo?.let {
                bundle.putInt("skipAfter", it.skipAfter)
                bundle.putInt("skipMin", it.skipMin)
            }
            bundle.putLong("video_load_timeout", fullScreenAdOption.videoAdCommonParam.videoLoadTimeout)
            bundle.putString("tag", "main_video")

            // The privacy URL is stored only when both adChoice and its privacy value are
            // non-null.
            adInfo.adChoice?.privacy?.also {
                bundle.putString("alternative_privacy_url", it)
            }
            return bundle
        }

        /**
         * The whole request runs inside Deferrer.callInBackground, so the blocking await in
         * createFullScreenAd never runs on the caller's thread.
         */
        @JvmStatic
        internal fun requestFullScreenAd(
            adInfo: AdInfo,
            fullScreenAdOption: FullScreenAdOption,
            adCallId: String? = null
        ): Deferred<FullScreenAd> {
            return Deferrer.callInBackground {
                createFullScreenAd(adInfo, fullScreenAdOption, adCallId)
            }
        }

        /**
         * Blocks on the VAST request, so it must not run on the main thread. A blank adm, checked
         * after trimming, or a failed request throws before loadingFlag is reset, which leaves the
         * flag unchanged on those paths.
         */
        @Suppress("LongParameterList")
        private fun createFullScreenAd(
            adInfo: AdInfo,
            fullScreenAdOption: FullScreenAdOption,
            adCallId: String?,
        ): FullScreenAd {
            val adm = Validate.checkStringNotBlank(adInfo.adm.trim(), "Ad info(VAST) is blank.")
            val resolvedAd = Validate.checkNotNull(Deferrer.await(requestVideoAd(adm, adInfo, fullScreenAdOption, adCallId)))
            loadingFlag.set(false)
            // Only VIDEO media produces a type: a reward ad maps to REWARD_VIDEO, any other ad to
            // INTERSTITIAL_VIDEO. REWARD_MARKUP is never chosen here, and every other media kind
            // throws.
            val fullScreenType = when {
                fullScreenAdOption.isRewardAd && resolvedAd.mediaType == NativeComponent.MediaKind.VIDEO -> FullScreenType.REWARD_VIDEO

                !fullScreenAdOption.isRewardAd && resolvedAd.mediaType == NativeComponent.MediaKind.VIDEO -> FullScreenType.INTERSTITIAL_VIDEO

                else -> {
                    throw IllegalArgumentException(
                        "Invalid full screen type. isRewardAd: ${fullScreenAdOption.isRewardAd}, " +
                            "mediaType: ${resolvedAd.mediaType}"
                    )
                }
            }

            return FullScreenAd(
                resolvedAd = resolvedAd,
                renderer = FullScreenVideoRenderer(resolvedAd, fullScreenType, fullScreenAdOption),
                fullScreenType = fullScreenType,
            ).also { it.adCallId = adCallId }
        }

        internal const val elapsedTimeKey = "elapsed_time"
    }

    /**
     * INTERSTITIAL_VIDEO gets the overlay view. Every other type, including REWARD_MARKUP, falls
     * through to RewardVideoAdViewGroup.
     */
    internal class AdViewGroupFactory(
        private val fullScreenType: FullScreenType,
        private val fullScreenAdOption: FullScreenAdOption,
    ) : ResolvedAdViewGroup.Factory {
        override fun create(context: Context): ResolvedAdViewGroup {
            return if (fullScreenType == FullScreenType.INTERSTITIAL_VIDEO) {
                InterstitialOverlayView(context, fullScreenAdOption)
            } else {
                RewardVideoAdViewGroup(context)
            }
        }
    }

    /**
     * The same split applies to companion views: interstitial companions for INTERSTITIAL_VIDEO,
     * reward companions for every other type. The preselected companion and the creative list are
     * passed through unchanged.
     */
    internal class CompanionAdViewGroupFactory(
        private val fullScreenType: FullScreenType,
    ) : ResolvedCompanionAdViewGroup.Factory() {
        override fun getResolvedCompanionAdViewGroup(
            context: Context,
            companionAdSlot: CompanionAdSlot,
            preSelectedCompanion: ResolvedCompanion?,
            companionCreatives: List<ResolvedCompanion>,
        ): ResolvedCompanionAdViewGroup {
            return if (fullScreenType == FullScreenType.INTERSTITIAL_VIDEO) {
                InterstitialCompanionView(context, companionAdSlot, preSelectedCompanion, companionCreatives)
            } else {
                RewardVideoCompanionAdView(context, companionAdSlot, preSelectedCompanion, companionCreatives)
            }
        }
    }

    /**
     * isRewardAd selects the reward type and enables the reward Bundle keys, and interstitialInfo,
     * when set, supplies the skip keys.
     */
    internal data class FullScreenAdOption(
        val isRewardAd: Boolean,
        val videoAdCommonParam: VideoAdCommonParam,
        val interstitialInfo: InterstitialInfo? = null,
    )

    /**
     * createFullScreenAd produces only the two video types. REWARD_MARKUP is handled in render and
     * showInActivity.
     */
    internal enum class FullScreenType {
        REWARD_VIDEO, REWARD_MARKUP, INTERSTITIAL_VIDEO
    }
}
