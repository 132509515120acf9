/*
 * Exposes a loaded Google NativeAd through the GFP native API. Text assets are read from the ad on
 * every call. The icon and the first image are wrapped once, when the object is built, and the
 * tracker is created at the same time. The media type comes from the ad's media content. prepare
 * is the entry point: it builds the API and reports onPrepared, or reports a no-fill error if
 * building fails.
 */
package com.naver.gfpsdk.mediation

import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.ViewGroup
import com.google.android.gms.ads.nativead.NativeAd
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

internal class DfpNativeApi(
    nativeAdOptions: GfpNativeAdOptions,
    private val nativeAd: NativeAd,
    callback: Callback,
) : NativeNormalApi(nativeAdOptions, callback) {

    /**
     * Null when the ad has no icon.
     */
    private val icon = nativeAd.icon?.let { DfpImage(it) }
    /**
     * Only the first image is used; an empty list gives null.
     */
    private val image = nativeAd.images.firstOrNull()?.let { DfpImage(it) }

    private val tracker = DfpNativeAdTracker(nativeAdOptions, nativeAd)

    override fun getAdvertiserName(): String? = nativeAd.advertiser
    override fun getTitle(): String? = nativeAd.headline
    override fun getBody(): String? = nativeAd.body
    /**
     * No alt text is supplied for the icon or the media of Google assets.
     */
    override fun getIconAltText(): String? = null
    override fun getMediaAltText(): String? = null
    override fun getIcon(): Image? = icon
    override fun getImage(): Image? = image
    override fun getCallToAction(): String? = nativeAd.callToAction
    override fun getRenderType(): AdNetwork = AdNetwork.DFP
    /**
     * This API never reports the ad as invalidated.
     */
    override fun isAdInvalidated() = false
    /**
     * Example: media content with video gives VIDEO and the content's aspect ratio; content
     * without video gives IMAGE; no media content at all gives UNKNOWN with an aspect ratio of
     * -1f.
     */
    override fun getMediaData(): GfpMediaData {
        val mediaContent = nativeAd.mediaContent
        return MediaData(
            mediaType = mediaContent?.let {
                if (it.hasVideoContent()) {
                    GfpMediaType.VIDEO
                } else {
                    GfpMediaType.IMAGE
                }
            } ?: GfpMediaType.UNKNOWN,
            aspectRatio = mediaContent?.aspectRatio ?: -1f,
            videoInfo = null,
            mediaMetadata = emptyMap()
        )
    }

    override fun getTracker(): NativeNormalAdTracker<out ViewGroup> = tracker
    override fun getSocialContext(): String? = null

    companion object {

        @JvmStatic
        internal fun prepare(nativeAdOptions: GfpNativeAdOptions, nativeAd: NativeAd?, callback: Callback) {
            try {
                // If validating or constructing throws, onPrepared is never called and the catch
                // reports the failure instead.
                callback.onPrepared(DfpNativeApi(nativeAdOptions, Validate.checkNotNull(nativeAd), callback))
            } catch (e: Exception) {
                // The error carries the "GFP_NO_FILL" subtype and the exception's message, which
                // may be null.
                callback.onApiError(
                    GfpError(
                        errorType = GfpErrorType.LOAD_NO_FILL_ERROR,
                        errorSubType = "GFP_NO_FILL",
                        errorMessage = e.message,
                        stat = EventTrackingStatType.NO_FILL,
                    ),
                )
            }
        }
    }

    /**
     * Each getter reads straight from the wrapped Google image on every call.
     */
    private class DfpImage(private val image: NativeAd.Image) : Image {
        override fun getDrawable(): Drawable? = image.drawable
        override fun getUri(): Uri? = this.image.uri
        override fun getScale(): Double = image.scale
    }
}
