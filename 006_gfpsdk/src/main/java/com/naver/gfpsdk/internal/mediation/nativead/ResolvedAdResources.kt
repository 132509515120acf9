/*
 * Holds a native ad's resolved assets in keyed maps and lists, and answers lookups from them
 * through the ResolvedAd2 interface. Text, image and video lookups consult the resource filter,
 * which can suppress an entry, while markup, list and slot lookups read their maps directly. If a
 * personalized API with a shopping value is given, construction also starts an asynchronous ad
 * call. That call's result or failure completes deferredResponse, and it shares the cancellation
 * token.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import com.naver.ads.deferred.CancellationToken
import com.naver.ads.deferred.Deferred
import com.naver.ads.deferred.DeferredCompletionSource
import com.naver.ads.image.ImageRequest
import com.naver.ads.network.Caller
import com.naver.ads.network.Response
import com.naver.ads.video.VideoAdsRequest
import com.naver.gfpsdk.internal.AdCallFactory
import com.naver.gfpsdk.internal.NativeData
import com.naver.gfpsdk.internal.NativeComponent
import com.naver.gfpsdk.internal.AdResponse2
import com.naver.gfpsdk.internal.OmidVendor
import com.naver.gfpsdk.internal.SlotsType

internal class ResolvedAdResources(
    override val mediaType: NativeComponent.MediaKind? = null,
    val imageRequests: List<ImageRequest> = ArrayList(),
    val videoAdsRequests: List<VideoAdsRequest> = ArrayList(),
    val resolvedLabelResources: Map<String, LabelResource> = LinkedHashMap(),
    val resolvedImageResources: Map<String, ImageResource> = LinkedHashMap(),
    val resolvedVideoResources: Map<String, VideoResource> = LinkedHashMap(),
    val resolvedMarkupResources: Map<String, MarkupResource> = LinkedHashMap(),
    val resolvedPropertyResources: Map<String, PropertyResource> = LinkedHashMap(),
    val resolvedTrackingResources: Map<String, TrackingResource> = LinkedHashMap(),
    val resourceFilter: ResourceFilter = ResourceFilter.NoOpResourceFilter,
    override val slotsType: SlotsType? = null,
    val slots: List<ResolvedAdForTemplateImpl> = emptyList(),
    val omidVendor: OmidVendor? = null,
    personalizedApi: NativeData.Api? = null,
    cancellationToken: CancellationToken? = null
) : ResolvedAd2 {
    /**
     * Null when personalizedApi is null or has no shopping value; a non-null value starts the call
     * in init.
     */
    @JvmField
    val personalizedApiId = personalizedApi?.shopping
    /**
     * Stays null when no personalized call was started, so callers must check it for null before
     * waiting on it.
     */
    override val deferredResponse: Deferred<AdResponse2>?

    private var responseSource: DeferredCompletionSource<AdResponse2>? = null

    override val nativeAdOptions: OmidVendor?
        get() = omidVendor

    override val slotAds: List<ResolvedAdForTemplateImpl>
        get() = slots

    init {
        // Requests the personalized response only when a personalized API is given.
        if (personalizedApiId != null) {
            // The source is set before enqueue because the callbacks read responseSource through a
            // safe call, and a null at that point would drop the outcome.
            responseSource = DeferredCompletionSource(cancellationToken)
            AdCallFactory.create(personalizedApiId, cancellationToken).enqueue(object : Caller.Callback<AdResponse2> {
                override fun onFailure(caller: Caller<AdResponse2>, exception: Exception) {
                    responseSource?.trySetException(exception)
                }

                override fun onResponse(caller: Caller<AdResponse2>, response: Response<AdResponse2>) {
                    responseSource?.trySetResult(response.body)
                }
            })
        }

        deferredResponse = responseSource?.getDeferred()
    }

    /**
     * Returns the first request whose extra bundle holds the key under "tag"; requests without an
     * extra bundle never match.
     */
    override fun getImageRequest(key: String): ImageRequest? =
        imageRequests.find { it.extra?.getString("tag") == key }

    override fun getVideoAdsRequest(key: String): VideoAdsRequest? =
        videoAdsRequests.find { it.extra?.getString("tag") == key }

    /**
     * Returns null whenever hasAsset reports the key; otherwise returns the map entry, which is
     * null for a missing key.
     */
    override fun getTextAsset(key: String): LabelResource? =
        resolvedLabelResources[key].takeUnless { hasAsset(key) }

    override fun hasAsset(key: String): Boolean = resourceFilter.isTextResource(key)

    /**
     * Follows the same pattern as getTextAsset, but uses the image check.
     */
    override fun getImageAsset(key: String): ImageResource? =
        resolvedImageResources[key].takeUnless { hasImageAsset(key) }

    override fun hasImageAsset(key: String): Boolean = resourceFilter.isImageResource(key)

    override fun getVideoAsset(key: String): VideoResource? =
        resolvedVideoResources[key].takeUnless { hasVideoAsset(key) }

    override fun hasVideoAsset(key: String): Boolean = resourceFilter.isLinkResource(key)

    override fun getMarkupAsset(key: String): MarkupResource? = resolvedMarkupResources[key]

    override fun getListAsset(key: String): PropertyResource? = resolvedPropertyResources[key]

    override fun getSlotAsset(key: String): TrackingResource? = resolvedTrackingResources[key]

    /**
     * Tries the text, image and video lookups in that order. For example, a key found in both the
     * label and image maps returns the label, and the result is null only when all three lookups
     * return null.
     */
    override fun getLabelAsset(key: String): ContentResource? =
        getTextAsset(key) ?: getImageAsset(key) ?: getVideoAsset(key)
}
