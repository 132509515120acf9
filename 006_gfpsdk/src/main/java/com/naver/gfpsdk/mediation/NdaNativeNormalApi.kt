/*
 * Exposes a resolved NativeNormalAd through the NativeNormalApi interface. Text and label-option
 * getters read ad items by fixed asset keys such as "title" and "body". Image getters read
 * templates instead of items. The extra-asset getters pass the caller's key through unchanged.
 * Instances come only from prepare, which builds the API with its own tracker and reports the
 * result to the callback. AdChoices data and mute feedback are available only when custom
 * AdChoices is enabled in the options.
 */
package com.naver.gfpsdk.mediation

import android.view.ViewGroup
import com.naver.ads.NasLogger
import com.naver.ads.util.ClickHandler
import com.naver.ads.util.Validate
import com.naver.gfpsdk.AdMuteFeedback
import com.naver.gfpsdk.AdStyleOption
import com.naver.gfpsdk.EventTrackingStatType
import com.naver.gfpsdk.GfpAdChoicesData
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.GfpMediaData
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.Image
import com.naver.gfpsdk.LabelOption
import com.naver.gfpsdk.internal.AdNetwork
import com.naver.gfpsdk.internal.mediation.nativead.NativeNormalAd
import com.naver.gfpsdk.internal.mediation.nativead.ThemedAdStyleOption

/**
 * The constructor is private, so prepare, with its null check and error reporting, is the only way
 * to build one.
 */
internal class NdaNativeNormalApi private constructor(
    nativeAdOptions: GfpNativeAdOptions,
    private val nativeNormalAd: NativeNormalAd,
    clickHandler: ClickHandler,
    callback: NativeNormalApi.Callback
) : NativeNormalApi(nativeAdOptions, callback) {

    /**
     * Created once per API instance. getTracker returns this same object every time.
     */
    private val tracker = NdaNativeNormalAdTracker(nativeAdOptions, nativeNormalAd, clickHandler)

    /**
     * Returns null when the ad has no item for the key or that item has no text.
     */
    private fun getTextAsset(assetId: String): String? {
        return nativeNormalAd.getItem(assetId)?.text
    }

    /**
     * Images come from templates, not items, so an image key must name a template asset.
     */
    private fun getImageAsset(assetId: String): Image? {
        return nativeNormalAd.getTemplate(assetId)?.image
    }

    /**
     * Reads the same item as getTextAsset for the key, converted to a LabelOption that carries
     * styling options.
     */
    private fun getLabelOptionAsset(assetId: String): LabelOption? {
        return nativeNormalAd.getItem(assetId)?.toLabelOption()
    }

    override fun getAdvertiserName(): String? {
        return getTextAsset("advertiser")
    }

    override fun getAdvertiserNameWithOption(): LabelOption? {
        return getLabelOptionAsset("advertiser")
    }

    override fun getTitle(): String? {
        return getTextAsset("title")
    }

    override fun getTitleWithOption(): LabelOption? {
        return getLabelOptionAsset("title")
    }

    override fun getBody(): String? {
        return getTextAsset("body")
    }

    override fun getBodyWithOption(): LabelOption? {
        return getLabelOptionAsset("body")
    }

    /**
     * Decided by whether the ad contains the "body" key, not by whether getBody returns text.
     */
    override fun isBodyHandled(): Boolean {
        return nativeNormalAd.contains("body")
    }

    override fun getIcon(): Image? {
        return getImageAsset("icon")
    }

    override fun getCallToAction(): String? {
        return getTextAsset("call_to_action")
    }

    override fun getCallToActionWithOption(): LabelOption? {
        return getLabelOptionAsset("call_to_action")
    }

    override fun getSocialContext(): String? {
        return getTextAsset("social_context")
    }

    override fun getSocialContextWithOption(): LabelOption? {
        return getLabelOptionAsset("social_context")
    }

    override fun getNotice(): String? {
        return getTextAsset("notice")
    }

    override fun getNoticeWithOption(): LabelOption? {
        return getLabelOptionAsset("notice")
    }

    override fun getRenderType(): AdNetwork {
        return AdNetwork.NDA_NATIVE_NORMAL
    }

    /**
     * The ad counts as invalidated once the resolved ad reports itself expired.
     */
    override fun isAdInvalidated(): Boolean {
        return nativeNormalAd.isExpired
    }

    override fun getTracker(): NativeNormalAdTracker<out ViewGroup> {
        return tracker
    }

    override fun getMediaAltText(): String? {
        return nativeNormalAd.mediaAltText
    }

    override fun getIconAltText(): String? {
        return nativeNormalAd.iconAltText
    }

    override fun getImage(): Image? {
        return getImageAsset("main_image")
    }

    /**
     * The caller's key is used as is, so getExtraText("title") returns the same value as
     * getTitle().
     */
    override fun getExtraText(key: String): String? {
        return getTextAsset(key)
    }

    override fun getExtraTextWithOption(key: String): LabelOption? {
        return getLabelOptionAsset(key)
    }

    override fun getExtraImage(key: String): Image? {
        return getImageAsset(key)
    }

    override fun getAdStyleOption(): AdStyleOption {
        // A new style option is built on each call from the options' theme and the ad's own style
        // data.
        return ThemedAdStyleOption(nativeAdOptions.theme, nativeNormalAd.styleInNativeData)
    }

    override fun getMediaData(): GfpMediaData {
        return nativeNormalAd.mediaData
    }

    override fun isCustomAdChoicesEnabled(): Boolean {
        return nativeAdOptions.isCustomAdChoicesEnabled
    }

    override fun getAdChoicesData(): GfpAdChoicesData? {
        // The flag is checked on every call. When it is off, the caller gets null and a warning is
        // logged, even if the ad carries AdChoices data.
        return if (nativeAdOptions.isCustomAdChoicesEnabled) {
            nativeNormalAd.adChoicesData
        } else {
            NasLogger.w(TAG, "Custom ad choices is not enabled.")
            null
        }
    }

    override fun muteAd(feedback: AdMuteFeedback) {
        // When custom AdChoices is disabled, the feedback is discarded and only a warning is
        // logged.
        if (nativeAdOptions.isCustomAdChoicesEnabled) {
            nativeNormalAd.submitFeedback(feedback)
        } else {
            NasLogger.w(TAG, "Custom ad choices is not enabled.")
        }
    }

    override fun getVisualKey(): String? {
        return nativeNormalAd.visualKey
    }

    companion object {
        private val TAG = NdaNativeNormalApi::class.java.simpleName

        @JvmStatic
        internal fun prepare(nativeAdOptions: GfpNativeAdOptions, nativeNormalAd: NativeNormalAd?, clickHandler: ClickHandler, callback: NativeNormalApi.Callback) {
            // A null ad makes checkNotNull throw. That exception, and any thrown while building
            // the API or inside onPrepared, is reported through onApiError as LOAD_NO_FILL_ERROR
            // with sub code GFP_NO_FILL and the NO_FILL stat type.
            try {
                val nativeAd = Validate.checkNotNull(nativeNormalAd, "NdaNativeAd is null.")
                callback.onPrepared(NdaNativeNormalApi(nativeAdOptions, nativeAd, clickHandler, callback))
            } catch (e: Exception) {
                callback.onApiError(GfpError(GfpErrorType.LOAD_NO_FILL_ERROR, "GFP_NO_FILL", e.message, EventTrackingStatType.NO_FILL))
            }
        }
    }
}
