/*
 * Exposes a loaded AppLovin MAX native ad as a GFP NativeNormalApi. prepare checks that the MaxAd
 * and its nativeAd are present, builds the API with an AppLovinNativeAdTracker, and passes it to
 * callback.onPrepared. Any failure goes to callback.onApiError as a no-fill instead. Title, body,
 * advertiser, call to action and icon come from the MaxNativeAd, while media data, alt texts,
 * extra text, social context and notice are always empty or null.
 */
package com.naver.gfpsdk.mediation

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.ViewGroup
import com.applovin.mediation.MaxAd
import com.applovin.mediation.nativeAds.MaxNativeAd
import com.applovin.mediation.nativeAds.MaxNativeAd.MaxNativeAdImage
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.naver.ads.util.Validate
import com.naver.gfpsdk.EmptyMediaData
import com.naver.gfpsdk.EventTrackingStatType
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.GfpMediaData
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.Image
import com.naver.gfpsdk.internal.AdNetwork
import kotlin.jvm.JvmStatic

internal class AppLovinNativeApi(
    nativeAdOptions: GfpNativeAdOptions,
    callback: NativeNormalApi.Callback,
    nativeAdLoader: MaxNativeAdLoader,
    maxAd: MaxAd
) : NativeNormalApi(nativeAdOptions, callback) {

    override fun getRenderType() = AdNetwork.APPLOVIN

    override fun isAdInvalidated() = false

    /**
     * Wraps a possibly null AppLovin image: a null source gives a null drawable and uri, and the
     * scale is always 1.0.
     */
    internal class MaxImage(nativeImage: MaxNativeAdImage?) : Image {

        private val nativeImage: MaxNativeAdImage? = nativeImage

        override fun getDrawable(): Drawable? {
            return nativeImage?.drawable
        }

        override fun getUri(): Uri? {
            return nativeImage?.uri
        }

        override fun getScale(): Double {
            return 1.0
        }
    }

    /**
     * The main image is a fixed transparent ColorDrawable placeholder, not an asset taken from the
     * ad.
     */
    private val image: MaxImage = MaxImage(MaxNativeAd.MaxNativeAdImage(ColorDrawable(0x00000000)))

    private val tracker: AppLovinNativeAdTracker

    /**
     * Read once at construction. prepare has already checked that it is non-null, but the getters
     * still use safe calls.
     */
    private val nativeAd: MaxNativeAd? = maxAd.nativeAd

    init {
        tracker = AppLovinNativeAdTracker(nativeAdOptions, nativeAdLoader, maxAd)
    }

    override fun getTracker(): NativeNormalAdTracker<out ViewGroup> = tracker
    override fun getImage(): Image = image
    override fun getMediaAltText(): String? = null
    override fun getIconAltText(): String? = null
    override fun getAdvertiserName(): String? = nativeAd?.advertiser
    override fun getTitle(): String? = nativeAd?.title
    override fun getBody(): String? = nativeAd?.body
    override fun getExtraText(assetName: String): String? = null
    /**
     * Builds a new MaxImage on each call. A missing icon still gives a MaxImage, whose drawable
     * and uri are then null.
     */
    override fun getIcon(): Image? = nativeAd?.let { MaxImage(it.icon) }
    override fun getCallToAction(): String? = nativeAd?.callToAction
    override fun getSocialContext(): String? = null
    override fun getNotice(): String? = null
    override fun getMediaData(): GfpMediaData = EmptyMediaData()

    companion object {
        @JvmStatic
        internal fun prepare(
            nativeAdOptions: GfpNativeAdOptions,
            callback: NativeNormalApi.Callback,
            nativeAdLoader: MaxNativeAdLoader,
            maxAd: MaxAd?
        ) {
            // runCatching also covers onPrepared, so an exception thrown by the callback itself is
            // reported through onApiError as well.
            runCatching {
                val safeAd = Validate.checkNotNull(maxAd)
                Validate.checkNotNull(safeAd.nativeAd)
                val api = AppLovinNativeApi(
                    nativeAdOptions,
                    callback,
                    nativeAdLoader,
                    safeAd
                )
                callback.onPrepared(api)
            }.exceptionOrNull()?.also { e ->
                return callback.onApiError(
                    GfpError(
                        GfpErrorType.LOAD_NO_FILL_ERROR,
                        "GFP_NO_FILL",
                        "[AppLovinNativeApi] ${e.message}",
                        EventTrackingStatType.NO_FILL
                    )
                )
            }
        }
    }
}
