/*
 * Exposes a loaded FAN NativeAd through the NativeNormalApi interface used for GFP native
 * rendering. prepare is the entry point: it checks the required assets and, only if all pass,
 * builds an instance and passes it to the callback's onPrepared; otherwise it reports no fill
 * through onApiError. The constructor resolves the icon and cover image once and creates one
 * FanNativeAdTracker, which getTracker returns every time. The text getters read the FAN ad
 * directly.
 */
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
import com.naver.gfpsdk.internal.MediaData
import com.naver.gfpsdk.internal.AdNetwork

internal class FanNativeApi(
    nativeAdOptions: GfpNativeAdOptions,
    nativeAd: NativeAd,
    callback: NativeNormalApi.Callback
) : NativeNormalApi(nativeAdOptions, callback) {
    val nativeAd: NativeAd
    private val icon: Image
    private val coverImage: Image?
    private val tracker: FanNativeAdTracker

    init {
        this.nativeAd = nativeAd
        // The icon keeps the preloaded drawable and gets a URI only for a non-blank URL, so it may
        // hold a drawable with a null URI.
        icon = FanImage(nativeAd.preloadedIconViewDrawable, nativeAd.adIcon?.url
            ?.takeIf { it.isNotBlank() }?.let { Uri.parse(it) })
        // Null when the cover image or its URL is missing or blank, and getImage then returns
        // null.
        coverImage = nativeAd.adCoverImage?.url
            ?.takeIf { it.isNotBlank() }?.let { FanImage(null, Uri.parse(it)) }
        tracker = FanNativeAdTracker(nativeAdOptions, nativeAd)
    }

    override fun getRenderType(): AdNetwork =
        AdNetwork.FAN

    override fun isAdInvalidated(): Boolean {
        return nativeAd.isAdInvalidated
    }

    override fun getTracker(): NativeNormalAdTracker<out ViewGroup> {
        return tracker
    }

    override fun getMediaAltText(): String? =
        null

    override fun getAdvertiserName(): String? =
        nativeAd.advertiserName

    override fun getTitle(): String? =
        nativeAd.adHeadline

    override fun getBody(): String? =
        nativeAd.adBodyText

    override fun getCallToAction(): String? =
        nativeAd.adCallToAction

    override fun getSocialContext(): String? =
        nativeAd.adSocialContext

    override fun getImage(): Image? =
        coverImage

    override fun getIcon(): Image = icon

    override fun getIconAltText(): String? =
        null

    override fun getMediaData(): GfpMediaData =
        MediaData(
            when (nativeAd.adCreativeType) {
                null -> GfpMediaType.UNKNOWN
                NativeAd.AdCreativeType.IMAGE -> GfpMediaType.IMAGE
                NativeAd.AdCreativeType.VIDEO -> GfpMediaType.VIDEO
                NativeAd.AdCreativeType.CAROUSEL -> GfpMediaType.RICH_MEDIA
                NativeAd.AdCreativeType.UNKNOWN -> GfpMediaType.UNKNOWN
            },
            nativeAd.aspectRatio,
            null,
            emptyMap()
        )

    companion object {
        @JvmStatic
        internal fun prepare(
            nativeAdOptions: GfpNativeAdOptions,
            nativeAd: NativeAd,
            callback: NativeNormalApi.Callback
        ) {
            // Headline, body and call to action must be non-blank, and the icon and cover image
            // must be present. Any exception in this block, including one from the constructor or
            // onPrepared, becomes a no-fill error with its message.
            try {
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
