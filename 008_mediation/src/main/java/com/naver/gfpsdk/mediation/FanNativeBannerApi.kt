/*
 * Adapts a NativeBannerAd to the normal native ad API. Text getters read straight from the ad, the
 * icon is built once at construction, and there is no main image or real media. Instances come
 * from prepare, which checks that the headline, body, call to action and icon are non-null, then
 * hands a new instance to the callback's onPrepared. Otherwise it reports a no-fill error through
 * onApiError. The tracker, built from the same options and ad, is what binds the ad to views.
 */
package com.naver.gfpsdk.mediation

import android.net.Uri
import android.view.ViewGroup

import com.facebook.ads.NativeBannerAd
import com.naver.ads.util.Validate
import com.naver.gfpsdk.EventTrackingStatType
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.GfpMediaData
import com.naver.gfpsdk.GfpMediaType
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.Image
import com.naver.gfpsdk.internal.MediaData
import com.naver.gfpsdk.internal.AdNetwork

public class FanNativeBannerApi(
    nativeAdOptions: GfpNativeAdOptions,
    val nativeAd: NativeBannerAd,
    callback: Callback,
) : NativeNormalApi(nativeAdOptions, callback) {

    private val tracker: FanNativeBannerAdTracker =
        FanNativeBannerAdTracker(nativeAdOptions, nativeAd)

    override fun getRenderType(): AdNetwork =
        AdNetwork.FAN

    /**
     * Returns media data of UNKNOWN type built from constant values, as a new instance on each
     * call.
     */
    override fun getMediaData(): GfpMediaData =
        MediaData(GfpMediaType.UNKNOWN, -1f, null, emptyMap())

    override fun getAdvertiserName(): String? =
        nativeAd.advertiserName

    override fun getBody(): String? =
        nativeAd.adBodyText

    override fun getCallToAction(): String? =
        nativeAd.adCallToAction

    override fun getImage(): Image? =
        null

    override fun getIcon(): Image = icon

    /**
     * Computed once during construction. The URL is parsed only when the ad has an icon whose url
     * is not blank, so a missing or blank URL yields a FanImage holding just the preloaded
     * drawable and a null Uri.
     */
    private val icon: Image = run {
        val iconURL = nativeAd.adIcon?.takeIf { it.url.isNullOrBlank().not() }
            ?.let { Uri.parse(it.url) }
        FanImage(nativeAd.preloadedIconViewDrawable, iconURL)
    }

    override fun isAdInvalidated(): Boolean {
        // Read live from the ad on each call, not cached.
        return nativeAd.isAdInvalidated
    }

    override fun getMediaAltText(): String? =
        null

    override fun getIconAltText(): String? =
        null

    override fun getSocialContext(): String? =
        nativeAd.adSocialContext

    override fun getTitle(): String? =
        nativeAd.adHeadline

    override fun getTracker(): NativeNormalAdTracker<out ViewGroup> {
        return tracker
    }

    public companion object {
        @JvmStatic
        internal fun prepare(
            nativeAdOptions: GfpNativeAdOptions,
            nativeAd: NativeBannerAd,
            callback: Callback
        ) {
            // A failed check throws, and the catch turns it into LOAD_NO_FILL_ERROR carrying the
            // exception message. The try also covers construction, including the icon, and
            // onPrepared itself, so an exception from either is reported the same way.
            try {
                Validate.checkNotNull(nativeAd.adHeadline)
                Validate.checkNotNull(nativeAd.adBodyText)
                Validate.checkNotNull(nativeAd.adCallToAction)
                Validate.checkNotNull(nativeAd.adIcon)

                callback.onPrepared(FanNativeBannerApi(nativeAdOptions, nativeAd, callback))
            } catch (e: Exception) {
                callback.onApiError(
                    GfpError(
                        GfpErrorType.LOAD_NO_FILL_ERROR,
                        "GFP_NO_FILL",
                        e.message,
                        EventTrackingStatType.NO_FILL
                    )
                )
            }
        }
    }
}
