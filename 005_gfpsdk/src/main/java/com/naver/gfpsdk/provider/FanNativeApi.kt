/*
 * Exposes a FAN NativeAd through GFP's normal native API. The text properties read the ad on every
 * access. Alt texts and notice are always null. The icon, cover image and tracker are built once
 * in init. prepare checks the required assets, constructs the API and delivers it via onPrepared.
 * It turns any exception into a no-fill error through onApiError.
 */
package com.naver.gfpsdk.provider

import android.net.Uri
import com.facebook.ads.NativeAd
import com.naver.ads.util.Validate
import com.naver.gfpsdk.EventTrackingStatType
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.Image
import com.naver.gfpsdk.internal.RenderType
import kotlin.jvm.JvmStatic

internal class FanNativeApi(
    nativeAdOptions: GfpNativeAdOptions,
    val nativeAd: NativeAd,
    callback: NativeNormalApi.Callback
) : NativeNormalApi(nativeAdOptions, callback) {
    /**
     * Read on each access, so invalidation after preparation is reflected.
     */
    override val isAdInvalidated: Boolean
        get() = nativeAd.isAdInvalidated()
    override val renderType: RenderType
        get() = RenderType.FAN
    override val advertiserName: String?
        get() = nativeAd.getAdvertiserName()
    override val mediaAltText: String?
        get() = null
    override val title: String?
        get() = nativeAd.getAdHeadline()
    override val body: String?
        get() = nativeAd.getAdBodyText()
    override val socialContext: String?
        get() = nativeAd.getAdSocialContext()
    override val callToAction: String?
        get() = nativeAd.getAdCallToAction()
    override val tracker: FanNativeAdTracker
    override val icon: Image
    override val iconAltText: String?
        get() = null
    override val image: Image?
    override val notice: String?
        get() = null

    init {
        val nasIcon = nativeAd.getAdIcon()
        // A missing or blank URL gives a null Uri. The icon is still built from the preloaded
        // drawable.
        val iconUri = nasIcon?.url?.takeIf { it.isNotBlank() }?.let {
            Uri.parse(nasIcon.url)
        }

        icon = FanImage(nativeAd.getPreloadedIconViewDrawable(), iconUri)

        val nasImage = nativeAd.getAdCoverImage()

        // Null when the cover URL is missing or blank; unlike the icon, no drawable is attached.
        image = nasImage?.url?.takeIf { it.isNotBlank() }?.let {
            FanImage(null, Uri.parse(nasImage.url))
        }

        // The tracker shares this API's options and ad instance.
        tracker = FanNativeAdTracker(nativeAdOptions, nativeAd)
    }

    companion object {
        @JvmStatic
        internal fun prepare(
            nativeAdOptions: GfpNativeAdOptions,
            nativeAd: NativeAd,
            callback: NativeNormalApi.Callback
        ) {
            try {
                // Headline, body and call to action must be non-blank, and icon and cover image
                // non-null. Advertiser name and social context are not checked.
                Validate.checkStringNotBlank(nativeAd.getAdHeadline())
                Validate.checkStringNotBlank(nativeAd.getAdBodyText())
                Validate.checkStringNotBlank(nativeAd.getAdCallToAction())
                Validate.checkNotNull(nativeAd.getAdIcon())
                Validate.checkNotNull(nativeAd.getAdCoverImage())

                // Construction is inside the try, so an exception from init is also reported as no
                // fill.
                callback.onPrepared(FanNativeApi(nativeAdOptions, nativeAd, callback))
            } catch (e: Exception) {
                e.printStackTrace()
                // The exception's message may be null and is passed through unchanged.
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
