package com.naver.gfpsdk.internal.mediation.nativead

import com.naver.ads.deferred.Deferred
import com.naver.ads.image.ImageRequest
import com.naver.ads.video.VideoAdsRequest
import com.naver.gfpsdk.AdStyleOption
import com.naver.gfpsdk.Image
import com.naver.gfpsdk.LabelOption
import com.naver.gfpsdk.internal.AdLoaders.MediaType
import com.naver.gfpsdk.internal.AdResponse2
import com.naver.gfpsdk.internal.OmidConfig
import com.naver.gfpsdk.internal.SlotsType
import com.naver.gfpsdk.mediation.NativeAssetProvider

/**
 * Assets are looked up by string key. Every getter is nullable, so callers must handle a key with
 * no asset of that kind.
 */
interface ResolvedAd2 {

    fun getLabelAsset(key: String): ContentResource?
    fun getTextAsset(key: String): LabelResource?

    fun hasAsset(key: String): Boolean

    fun getImageAsset(key: String): ImageResource?
    fun getImageRequest(key: String): ImageRequest?
    fun hasImageAsset(key: String): Boolean

    fun getVideoAsset(key: String): VideoResource?
    fun getVideoAdsRequest(key: String): VideoAdsRequest?
    fun hasVideoAsset(key: String): Boolean

    fun getButtonAsset(key: String): MarkupResource?
    fun getListAsset(key: String): PropertyResource?

    fun getSlotAsset(key: String): TrackingResource?
    fun getSlotsType(): SlotsType?
    fun getSlotAds(): List<SlotResolvedAd>
    fun getMediaType(): MediaType?
    fun getNativeAdOptions(): OmidConfig?

    fun getDeferredResponse(): Deferred<AdResponse2>?

    companion object {

        // Every property below is a getter, so each read queries the resolved ad again instead of
        // caching a value.
        @JvmStatic
        fun ResolvedAd2.createAssetProvider(): NativeAssetProvider = object : NativeAssetProvider {

            override val advertiserName: String?
                get() = getText("advertiser")

            override val advertiserNameWithOption: LabelOption?
                get() = getLabelOption("advertiser")

            override val title: String?
                get() = getText("title")

            override val titleWithOption: LabelOption?
                get() = getLabelOption("title")

            override val body: String?
                get() = getText("body")

            override val bodyWithOption: LabelOption?
                get() = getLabelOption("body")

            // Checks presence through hasAsset rather than reading the text, so this does not
            // depend on the body text being non-null.
            override val isBodyHandled: Boolean
                get() = this@createAssetProvider.hasAsset("body")

            override val icon: Image?
                get() = getImage("icon")

            override val callToAction: String?
                get() = getText("call_to_action")

            override val callToActionWithOption: LabelOption?
                get() = getLabelOption("call_to_action")

            override val socialContext: String?
                get() = getText("social_context")

            override val socialContextWithOption: LabelOption?
                get() = getLabelOption("social_context")

            override val notice: String?
                get() = getText("notice")

            override val noticeWithOption: LabelOption?
                get() = getLabelOption("notice")

            // Extra keys use the same text lookup as the fixed fields, so passing "title" returns
            // the same value as title.
            override fun getExtraText(key: String): String? {
                return getText(key)
            }

            override fun getExtraTextWithOption(key: String): LabelOption? {
                return getLabelOption(key)
            }

            override fun getExtraImage(key: String): Image? {
                return getImage(key)
            }

            // Always null; this provider never supplies a style option.
            override val adStyleOption: AdStyleOption?
                get() = null

            override val image: Image?
                get() = getImage("main_image")

            // Both text and label option read getTextAsset, so a missing key gives null for both.
            fun getText(key: String): String? {
                return this@createAssetProvider.getTextAsset(key)?.text
            }

            fun getImage(key: String): Image? {
                return this@createAssetProvider.getImageAsset(key)?.image
            }

            fun getLabelOption(key: String): LabelOption? {
                return this@createAssetProvider.getTextAsset(key)?.toLabelOption()
            }
        }
    }
}
