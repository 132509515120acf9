/*
 * Shared theme and settings helpers for NDA mediation. A theme is read from the ad options, then
 * from the provider options, then from the SDK-wide properties. The video cache is set up from the
 * provider options. Localized ad-mute feedback entries are built by pairing string resources with
 * a code array. It also fills the creative id into the native video options before they are used.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import com.naver.ads.video.player.VideoCacheManager
import com.naver.ads.video.player.VideoPlayer
import com.naver.gfpsdk.AdMuteFeedback
import com.naver.gfpsdk.GfpBannerAdOptions
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.GfpNativeSimpleAdOptions
import com.naver.gfpsdk.GfpSdk
import com.naver.gfpsdk.GfpTheme
import com.naver.gfpsdk.HostParam
import com.naver.gfpsdk.internal.AdInfo
import com.naver.gfpsdk.internal.NativeVideoOptions as NativeAdOptionsHolder
import com.naver.gfpsdk.mediation.NdaProviderOptions
import com.naver.gfpsdk.mediation.nda.R

internal object NdaThemeUtils {

    @JvmField
    val themeKey = "theme"

    @JvmStatic
    fun applyVideoCacheSettings() {
        // With no provider options the size is -1. So the cache turns on only for a positive size:
        // 0 or -1 disables it, while 50 enables it and passes 50 on.
        val cacheSizeMb =
            NdaProviderOptions.instance?.outStreamVideoCacheSizeMb ?: -1
        VideoPlayer.isCacheEnabled = cacheSizeMb > 0
        VideoCacheManager.getInstance()?.setCacheSizeMb(cacheSizeMb)
    }

    @JvmStatic
    fun resolveBannerTheme(bannerAdOptions: GfpBannerAdOptions): GfpTheme {
        val metaParam = bannerAdOptions.hostParam?.metaParam
        // For banners the theme lives in the host param's meta map under "theme". An absent or
        // unparsable value falls back to the default theme.
        val themeValue = metaParam?.get(themeKey)
        return GfpTheme.parse(themeValue) ?: getDefaultTheme()
    }

    @JvmStatic
    fun resolveSimpleNativeTheme(nativeSimpleAdOptions: GfpNativeSimpleAdOptions): GfpTheme {
        return nativeSimpleAdOptions.theme ?: getDefaultTheme()
    }

    @JvmStatic
    fun resolveNativeTheme(nativeAdOptions: GfpNativeAdOptions): GfpTheme {
        return nativeAdOptions.theme ?: getDefaultTheme()
    }

    @JvmStatic
    fun getOrCreateHostParam(bannerAdOptions: GfpBannerAdOptions): HostParam {
        // An existing host param is returned as is, even if it has no theme entry. Only a newly
        // built one gets the default theme key.
        return bannerAdOptions.hostParam ?: HostParam.Builder()
            .addMetaParam(themeKey, getDefaultTheme().resolvedTheme.key)
            .build()
    }

    @JvmStatic
    fun createAdMuteFeedbacks(context: Context, muteUrl: String): List<AdMuteFeedback> {
        val resources = context.resources
        val adMuteFeedbackCodes =
            resources.getStringArray(R.array.gfp__ad__ad_mute_feedback_codes)
        val adMuteFeedbackStringResources = listOf(
            R.string.gfp__ad__ad_mute_feedback_desc_one,
            R.string.gfp__ad__ad_mute_feedback_desc_two,
            R.string.gfp__ad__ad_mute_feedback_desc_three,
            R.string.gfp__ad__ad_mute_feedback_desc_four,
            R.string.gfp__ad__ad_mute_feedback_desc_five,
            R.string.gfp__ad__ad_mute_feedback_desc_six,
        )
        // zip stops at the shorter list, so at most six feedbacks are made. If the code array has
        // four entries, only the first four descriptions are used. The same muteUrl string is
        // stored in every feedback.
        return adMuteFeedbackStringResources.zip(adMuteFeedbackCodes).map { pair ->
            val description = resources.getString(pair.first)
            val muteCode = pair.second
            AdMuteFeedback(muteUrl, muteCode, description, pair.first)
        }
    }

    internal fun toNativeAdOptionsHolder(adInfo: AdInfo?, nativeAdOptions: GfpNativeAdOptions): NativeAdOptionsHolder {
        // The creative id is set on the qoeTrackingInfo of the object returned by videoOptions,
        // and that same object is returned. If qoeTrackingInfo is null, nothing is set, and a null
        // adInfo writes null.
        return nativeAdOptions.videoOptions.apply {
            qoeTrackingInfo?.creativeId = adInfo?.creativeId
        }
    }

    private fun getDefaultTheme(): GfpTheme {
        // The provider-level theme overrides the SDK-wide theme.
        return NdaProviderOptions.instance?.theme ?: GfpSdk.getSdkProperties().theme
    }
}
