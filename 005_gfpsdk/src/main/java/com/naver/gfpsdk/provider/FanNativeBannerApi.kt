/*
 * Adapts a loaded Meta NativeBannerAd to the NativeNormalApi asset interface. The entry point is
 * the companion's prepare, which checks that the headline, body, call to action and icon are
 * non-null and then reports a new instance through onPrepared. Any exception there is reported
 * through onApiError as a no-fill GfpError, including a failed check. Text assets and the
 * invalidation flag are read from the ad on each access, while the icon and tracker are built once
 * at construction.
 */
package com.naver.gfpsdk.provider

import android.net.Uri
import com.facebook.ads.NativeBannerAd
import com.naver.ads.util.Validate
import com.naver.gfpsdk.EventTrackingStatType
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.Image
import com.naver.gfpsdk.internal.RenderType

internal class FanNativeBannerApi(
    nativeAdOptions: GfpNativeAdOptions,
    val nativeAd: NativeBannerAd,
    callback: Callback
) : NativeNormalApi(nativeAdOptions, callback) {

    override val renderType: RenderType get() = RenderType.FAN

    /**
     * A null or blank icon URL gives a null uri, leaving only the preloaded drawable to show.
     */
    override val icon: Image = FanImage(
        drawable = nativeAd.preloadedIconViewDrawable,
        uri = nativeAd.adIcon?.url
            ?.takeIf { it.isNotBlank() }
            ?.let { Uri.parse(it) })

    override val tracker: FanNativeBannerAdTracker =
        FanNativeBannerAdTracker(nativeAdOptions, nativeAd)

    /**
     * The banner format has no main image, notice or alt texts, so each of these reports null.
     */
    override val mediaAltText: String? get() = null

    override val iconAltText: String? get() = null

    override val image: Image? get() = null

    override val notice: String? get() = null

    override val advertiserName: String? get() = nativeAd.advertiserName

    override val title: String? get() = nativeAd.adHeadline

    override val body: String? get() = nativeAd.adBodyText

    override val callToAction: String? get() = nativeAd.adCallToAction

    override val socialContext: String? get() = nativeAd.adSocialContext

    override val isAdInvalidated: Boolean get() = nativeAd.isAdInvalidated

    companion object {

        @JvmStatic
        internal fun prepare(
            nativeAdOptions: GfpNativeAdOptions,
            nativeAd: NativeBannerAd,
            callback: Callback
        ) {
            try {
                Validate.run {
                    checkNotNull(nativeAd.adHeadline)
                    checkNotNull(nativeAd.adBodyText)
                    checkNotNull(nativeAd.adCallToAction)
                    checkNotNull(nativeAd.adIcon)
                }
                callback.onPrepared(
                    FanNativeBannerApi(
                        nativeAdOptions,
                        nativeAd,
                        callback
                    )
                )
            } catch (exception: Exception) {
                // A missing required asset is reported with the no-fill type and stat, not as a
                // separate error kind; an exception thrown from onPrepared itself is caught and
                // reported here as well.
                callback.onApiError(
                    GfpError.invoke(
                        type = GfpErrorType.LOAD_NO_FILL_ERROR,
                        code = "GFP_NO_FILL",
                        message = exception.message,
                        statType = EventTrackingStatType.NO_FILL
                    )
                )
            }
        }
    }
}
