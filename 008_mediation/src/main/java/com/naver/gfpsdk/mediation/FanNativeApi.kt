package com.naver.gfpsdk.mediation

import android.net.Uri
import android.view.ViewGroup
import com.facebook.ads.NativeAd
import com.naver.ads.util.Validate
import com.naver.gfpsdk.EventTrackingStatType
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.GfpMediaData
import com.naver.gfpsdk.GfpMediaType
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.Image
import com.naver.gfpsdk.internal.MediaDataImpl
import com.naver.gfpsdk.internal.RenderType

internal class FanNativeApi(
    nativeAdOptions: GfpNativeAdOptions,
    nativeAd: NativeAd,
    callback: NativeNormalApi.Callback
) : NativeNormalApi(nativeAdOptions, callback) {
    val nativeAd: NativeAd
    override val icon: Image
    private val coverImage: Image?
    private val tracker: FanNativeAdTracker

    init {
        this.nativeAd = nativeAd
        // The icon carries both the preloaded drawable and a URI. A missing or blank URL leaves
        // the URI null.
        icon = FanImage(nativeAd.preloadedIconViewDrawable, nativeAd.adIcon?.url
            ?.takeIf { it.isNotBlank() }?.let { Uri.parse(it) })
        // Null when the cover image or its URL is missing or blank, although prepare already
        // requires a cover image.
        coverImage = nativeAd.adCoverImage?.url
            ?.takeIf { it.isNotBlank() }?.let { FanImage(null, Uri.parse(it)) }
        tracker = FanNativeAdTracker(nativeAdOptions, nativeAd)
    }

    override val renderType: RenderType
        get() = RenderType.FAN

    override fun isAdInvalidated(): Boolean {
        return nativeAd.isAdInvalidated
    }

    override fun getTracker(): NativeNormalAdTracker<out ViewGroup> {
        return tracker
    }

    override val mediaAltText: String?
        get() = null

    override val advertiserName: String?
        get() = nativeAd.advertiserName

    override val title: String?
        get() = nativeAd.adHeadline

    override val body: String?
        get() = nativeAd.adBodyText

    override val callToAction: String?
        get() = nativeAd.adCallToAction

    override val socialContext: String?
        get() = nativeAd.adSocialContext

    override val image: Image?
        get() = coverImage

    override val iconAltText: String?
        get() = null

    override val mediaData: GfpMediaData
        get() = MediaDataImpl(
            when (nativeAd.adCreativeType) {
                // A null creative type maps to UNKNOWN, and a carousel is exposed as RICH_MEDIA.
                null -> GfpMediaType.UNKNOWN
                NativeAd.AdCreativeType.IMAGE -> GfpMediaType.IMAGE
                NativeAd.AdCreativeType.VIDEO -> GfpMediaType.VIDEO
                NativeAd.AdCreativeType.CAROUSEL -> GfpMediaType.RICH_MEDIA
                NativeAd.AdCreativeType.UNKNOWN -> GfpMediaType.UNKNOWN
            },
            nativeAd.aspectRatio
        )

    companion object {
        @JvmStatic
        internal fun prepare(
            nativeAdOptions: GfpNativeAdOptions,
            nativeAd: NativeAd,
            callback: NativeNormalApi.Callback
        ) {
            // Headline, body and call to action must be non-blank, and icon and cover image
            // non-null. Any exception here, including one from construction, is reported through
            // onApiError as no-fill instead of onPrepared.
            try {
                // Advertiser name and social context are not checked, so they may still be null.
                Validate.checkStringNotBlank(nativeAd.adHeadline)
                Validate.checkStringNotBlank(nativeAd.adBodyText)
                Validate.checkStringNotBlank(nativeAd.adCallToAction)
                Validate.checkNotNull(nativeAd.adIcon)
                Validate.checkNotNull(nativeAd.adCoverImage)
                callback.onPrepared(FanNativeApi(nativeAdOptions, nativeAd, callback))
            } catch (error: Exception) {
                callback.onApiError(
                    GfpError(
                        GfpErrorType.LOAD_NO_FILL_ERROR,
                        "GFP_NO_FILL", error.message,
                        EventTrackingStatType.NO_FILL
                    )
                )
            }
        }
    }
}
