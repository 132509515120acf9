/*
 * Describes a resolved native ad as typed asset lookups by string key, plus slot, media and
 * response data, and adapts it to NativeAssetProvider. The companion extension builds an anonymous
 * provider whose getters each turn a fixed key such as "title" or "main_image" into a text, label
 * option or image lookup on the receiving ad, while the extra getters pass caller keys through
 * unchanged. Each lookup yields null when the ad has no asset under the key. The provider keeps no
 * state of its own and reads the ad again on every call.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import com.naver.ads.deferred.Deferred
import com.naver.ads.image.ImageRequest
import com.naver.ads.video.VideoAdsRequest
import com.naver.gfpsdk.AdStyleOption
import com.naver.gfpsdk.Image
import com.naver.gfpsdk.LabelOption
import com.naver.gfpsdk.internal.NativeComponent.MediaKind
import com.naver.gfpsdk.internal.AdResponse2
import com.naver.gfpsdk.internal.OmidVendor
import com.naver.gfpsdk.internal.SlotsType
import com.naver.gfpsdk.mediation.NativeAssetProvider

internal interface ResolvedAd2 {

    /**
     * The provider below reads text and label options only through getTextAsset, never through
     * getLabelAsset.
     */
    fun getLabelAsset(key: String): ContentResource?
    fun getTextAsset(key: String): LabelResource?

    fun hasAsset(key: String): Boolean

    /**
     * Of the image lookups, the provider uses only getImageAsset and takes the image from the
     * resource it returns.
     */
    fun getImageAsset(key: String): ImageResource?
    fun getImageRequest(key: String): ImageRequest?
    fun hasImageAsset(key: String): Boolean

    fun getVideoAsset(key: String): VideoResource?
    fun getVideoAdsRequest(key: String): VideoAdsRequest?
    fun hasVideoAsset(key: String): Boolean

    fun getMarkupAsset(key: String): MarkupResource?
    fun getListAsset(key: String): PropertyResource?

    fun getSlotAsset(key: String): TrackingResource?
    val slotsType: SlotsType?
    val slotAds: List<SlotResolvedAd>
    /**
     * VerticalTwoPartMediaRenderer builds a video controller only when this is VIDEO and an image
     * renderer otherwise.
     */
    val mediaType: MediaKind?
    val nativeAdOptions: OmidVendor?

    val deferredResponse: Deferred<AdResponse2>?

    companion object {

        // JvmStatic lets Java callers reach the extension as a static method; the returned object
        // holds only a reference to the receiver.
        @JvmStatic
        fun ResolvedAd2.createAssetProvider(): NativeAssetProvider = object : NativeAssetProvider {

            override fun getAdvertiserName(): String? =
                getText("advertiser")

            override fun getAdvertiserNameWithOption(): LabelOption? =
                getLabelOption("advertiser")

            override fun getTitle(): String? =
                getText("title")

            override fun getTitleWithOption(): LabelOption? =
                getLabelOption("title")

            override fun getBody(): String? =
                getText("body")

            override fun getBodyWithOption(): LabelOption? =
                getLabelOption("body")

            // Checks presence through hasAsset rather than through the text lookup that getBody
            // uses.
            override fun isBodyHandled(): Boolean =
                this@createAssetProvider.hasAsset("body")

            override fun getIcon(): Image? =
                getImage("icon")

            override fun getCallToAction(): String? =
                getText("call_to_action")

            override fun getCallToActionWithOption(): LabelOption? =
                getLabelOption("call_to_action")

            override fun getSocialContext(): String? =
                getText("social_context")

            override fun getSocialContextWithOption(): LabelOption? =
                getLabelOption("social_context")

            override fun getNotice(): String? =
                getText("notice")

            override fun getNoticeWithOption(): LabelOption? =
                getLabelOption("notice")

            // The key is passed unchanged, so extra getters also reach the fixed keys; for
            // example, getExtraText("title") returns the same value as getTitle().
            override fun getExtraText(key: String): String? {
                return getText(key)
            }

            override fun getExtraTextWithOption(key: String): LabelOption? {
                return getLabelOption(key)
            }

            override fun getExtraImage(key: String): Image? {
                return getImage(key)
            }

            // No style option is taken from the resolved ad, so this provider always answers null.
            override fun getAdStyleOption(): AdStyleOption? =
                null

            override fun getImage(): Image? =
                getImage("main_image")

            // A missing asset short-circuits the safe call, so each helper returns null instead of
            // failing.
            fun getText(key: String): String? {
                return this@createAssetProvider.getTextAsset(key)?.text
            }

            fun getImage(key: String): Image? {
                return this@createAssetProvider.getImageAsset(key)?.image
            }

            // Uses the same text resource as getText and converts it with toLabelOption.
            fun getLabelOption(key: String): LabelOption? {
                return this@createAssetProvider.getTextAsset(key)?.toLabelOption()
            }
        }
    }
}
