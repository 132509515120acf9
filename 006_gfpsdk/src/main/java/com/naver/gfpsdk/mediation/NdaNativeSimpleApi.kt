/*
 * Exposes a loaded NativeSimpleAd through the NativeSimpleApi interface. Text comes from the ad's
 * items and images from its templates, while media data, alt text, visual key and expiry are read
 * straight from the ad. Tracking is delegated to an NdaNativeSimpleAdTracker built once per
 * instance. Instances are made only through prepare, which reports the new API or a no-fill error
 * to the callback.
 */
package com.naver.gfpsdk.mediation

import com.naver.ads.util.ClickHandler
import com.naver.ads.util.Validate
import com.naver.gfpsdk.EventTrackingStatType
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.GfpMediaData
import com.naver.gfpsdk.GfpNativeSimpleAdOptions
import com.naver.gfpsdk.Image
import com.naver.gfpsdk.LabelOption
import com.naver.gfpsdk.internal.mediation.nativead.NativeSimpleAd

internal class NdaNativeSimpleApi private constructor(
    nativeSimpleAdOptions: GfpNativeSimpleAdOptions,
    private val nativeSimpleAd: NativeSimpleAd,
    clickHandler: ClickHandler,
    callback: NativeSimpleApi.Callback,
) : NativeSimpleApi(nativeSimpleAdOptions, callback) {
    /**
     * Built with the same options and ad as this API, plus the click handler passed to prepare.
     */
    private val tracker = NdaNativeSimpleAdTracker(nativeSimpleAdOptions, nativeSimpleAd, clickHandler)
    override fun getTracker(): NativeSimpleAdTracker = tracker
    override fun getMediaAltText(): String? {
        return nativeSimpleAd.mediaAltText
    }

    override fun getImage(): Image? {
        // The main image is the template keyed "main_image"; null when the ad has no such
        // template.
        return nativeSimpleAd.getTemplate("main_image")?.image
    }

    override fun getExtraText(key: String): String? {
        // Null when the ad has no item under this key.
        return nativeSimpleAd.getItem(key)?.text
    }

    override fun getExtraTextWithOption(key: String): LabelOption? {
        return nativeSimpleAd.getItem(key)?.toLabelOption()
    }

    override fun getExtraImage(key: String): Image? {
        // Any template key works here, unlike getImage, which is fixed to "main_image".
        return nativeSimpleAd.getTemplate(key)?.image
    }

    override fun getMediaData(): GfpMediaData {
        return nativeSimpleAd.mediaData
    }

    override fun getVisualKey(): String? {
        return nativeSimpleAd.visualKey
    }

    /**
     * The ad counts as invalidated once it has expired.
     */
    override fun isAdInvalidated(): Boolean {
        return nativeSimpleAd.isExpired
    }

    companion object {
        internal fun prepare(
            nativeSimpleAdOptions: GfpNativeSimpleAdOptions,
            nativeSimpleAd: NativeSimpleAd?,
            clickHandler: ClickHandler,
            callback: NativeSimpleApi.Callback
        ) {
            try {
                // A null ad throws here with this message, which becomes the error message below.
                val resolvedAd = Validate.checkNotNull(nativeSimpleAd, "NdaNativeSimpleAd is null.")
                callback.onPrepared(NdaNativeSimpleApi(nativeSimpleAdOptions, resolvedAd, clickHandler, callback))
            } catch (e: Exception) {
                // Any exception from the null check or construction is reported as
                // LOAD_NO_FILL_ERROR with sub code "GFP_NO_FILL" and the NO_FILL stat type.
                callback.onApiError(
                    GfpError.invoke(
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
