package com.naver.gfpsdk.internal.mediation.nda

import android.net.Uri
import com.naver.ads.deferred.CancellationToken
import com.naver.ads.deferred.Deferred
import com.naver.ads.deferred.DeferredCompletionSource
import com.naver.ads.util.Validate
import com.naver.ads.video.vast.VastParser
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.GfpTheme
import com.naver.gfpsdk.ResolvedImage
import com.naver.gfpsdk.internal.AdDetail
import com.naver.gfpsdk.internal.AdRequest
import com.naver.gfpsdk.internal.AdRequestListener
import com.naver.gfpsdk.internal.AdResponse
import com.naver.gfpsdk.internal.ImageRequestFactory
import com.naver.gfpsdk.internal.NativeAssets.MediaType
import com.naver.gfpsdk.internal.OmidConfig
import com.naver.gfpsdk.internal.SlotContext
import com.naver.gfpsdk.internal.SlotsType
import com.naver.gfpsdk.internal.VideoAdsRequestFactory
import com.naver.gfpsdk.internal.mediation.nda.nativead.template.slot.SlotTemplate
import com.naver.gfpsdk.mediation.NdaImage

/**
 * Loaders that turn ad details into resolved resources, either by executing an AdRequest or, for
 * slots, by building URL-only resources directly.
 */
object NativeAdLoaders {

    fun loadMediaAd(
        nativeData: AdDetail,
        imageRequestFactory: ImageRequestFactory,
        videoAdsRequestFactory: VideoAdsRequestFactory,
        diskCacheMode: Boolean,
        adCallId: String? = null,
        cancellationToken: CancellationToken? = null
    ): Deferred<ResolvedAd2> {
        val ads = Validate.checkNotNull(nativeData.media, "Media is null.")
        val completionSource = DeferredCompletionSource<ResolvedAd2>(cancellationToken)
        // Width and height must be greater than zero, and both are checked before any request is
        // made.
        val width = Validate.checkGreaterThan(ads.width, 0, "Invalid media width.").toInt()
        val height = Validate.checkGreaterThan(ads.height, 0, "Invalid media height.").toInt()
        var adRequests: MutableList<AdRequest>? = null
        val badges = ads.mediaExtension?.badges
        if (badges != null) {
            adRequests = mutableListOf()
            for (entry in badges) {
                NativeAdImageMapper.badgeResources(entry.value, imageRequestFactory, entry.key)?.let {
                    adRequests.add(it)
                }
            }
        }
        // Badge requests come first, then the media requests. With no badge map only the media
        // requests are sent, so two badges plus one media image give three requests.
        val imageRequests = (adRequests?.flatMap { it.imageRequests } ?: emptyList()) +
                NativeAdImageMapper.mediaResources(
                    ads,
                    imageRequestFactory,
                    videoAdsRequestFactory,
                    false
                ).imageRequests

        val adRequest = AdRequest(
            imageRequests = imageRequests,
            adCallId = adCallId
        )

        AdRequest.execute(adRequest, object : AdRequestListener {
            override fun onResponse(request: AdRequest, response: AdResponse) {
                val imageResources = mutableMapOf<String, ImageResource>()
                response.resolvedImages.forEach { (assetId, resolvedImage) ->
                    when (assetId) {
                        "main_image" -> {
                            // The main image is wrapped with the validated media width and height,
                            // not the size of the decoded image.
                            val originImage = Validate.checkNotNull(response.getResolvedImage("main_image"))
                            val ndaImage = NdaImage(originImage, width, height)
                            imageResources[assetId] = ImageResource(
                                assetId,
                                ads.mediaLink,
                                ndaImage,
                                description = getMediaContentDescription(nativeData)
                            )
                        }
                        else -> {
                            // Any other asset ID is looked up as a badge key, matching the keys
                            // used to build the badge requests. An ID with no matching badge still
                            // gets an entry, but with no link or description.
                            val resource = ads.mediaExtension?.badges?.get(assetId)
                            if (ads.mediaExtension != null && resource != null) {
                                val ndaImage = NdaImage(
                                    resolvedImage.image,
                                    resource.width,
                                    resource.height
                                )
                                imageResources[assetId] = ImageResource(
                                    assetId,
                                    resource.badgeLink,
                                    ndaImage,
                                    // a blank badge alt text falls back to the media alt text
                                    description = resource.badgeExtension?.badgeAltText?.takeIf { it.isNotBlank() }
                                        ?: ads.mediaExtension!!.mediaAltText,
                                    preferredSize = resource.badgeExtension?.preferredSize
                                )
                            } else {
                                imageResources[assetId] = ImageResource(assetId, imageCreative = resolvedImage.image)
                            }
                        }
                    }
                }

                // The deferred completes only here or in onFailure, once the single request
                // finishes.
                completionSource.trySetResult(
                    ResolvedAdResources(
                        mediaType = ads.mediaType,
                        imageRequests = adRequest.imageRequests,
                        imageResources = imageResources,
                        extensionInfo = nativeData.extension?.info,
                        cancellationToken = cancellationToken
                    )
                )
            }

            // A failed request fails the whole deferred, and no partial resources are delivered.
            override fun onFailure(request: AdRequest, exception: Exception) {
                completionSource.trySetException(exception)
            }
        }, diskCacheMode)
        return completionSource.deferred
    }

    fun loadAd(
        nativeData: AdDetail,
        nativeAdOptions: GfpNativeAdOptions,
        imageRequestFactory: ImageRequestFactory,
        videoAdsRequestFactory: VideoAdsRequestFactory,
        resourceFilter: ResourceFilter,
        slotsType: SlotsType?,
        slots: List<ResolvedAdForTemplateImpl>,
        omid: OmidConfig?,
        diskCacheMode: Boolean,
        adCallId: String? = null,
        cancellationToken: CancellationToken? = null
    ): Deferred<ResolvedAd2> {
        val completionSource = DeferredCompletionSource<ResolvedAd2>(cancellationToken)
        // These start as empty requests so the concatenation below needs no null checks when image
        // loading is off or no media is mapped.
        var mappingIconAd: AdRequest = AdRequest()
        var mappingExtraAd: AdRequest = AdRequest()
        var mappingMedia: AdRequest = AdRequest()

        if (nativeAdOptions.isImageLoadingEnabled) {
            mappingIconAd = NativeAdImageMapper.imageResources(nativeData.icon, imageRequestFactory, "icon")
            mappingExtraAd = NativeAdImageMapper.extraImageResources(nativeData.images, imageRequestFactory)
        }

        // When this is true the main image is not downloaded: the media is left out of the request
        // and a URL-only main_image entry is built from the media URL in the response handler. It
        // requires the URL-only option, disk cache mode off and an IMAGE media type.
        val shouldLoadMainImage = nativeAdOptions.isMainImageUrlOnly &&
            !diskCacheMode &&
            nativeData.media?.mediaType == MediaType.IMAGE
        // Media is mapped only when a media view exists and the URL-only path is not taken.
        // Otherwise mappingMedia stays empty and adds no requests.
        if (!shouldLoadMainImage && nativeAdOptions.hasMediaView()) {
            mappingMedia = NativeAdImageMapper.mediaResources(
                nativeData.media,
                imageRequestFactory,
                videoAdsRequestFactory,
                nativeAdOptions.isMediaBackgroundBlurEnabled
            )
        }
        val imageRequests = mappingIconAd.imageRequests + mappingMedia.imageRequests + mappingExtraAd.imageRequests
        // Extra images are not included here; only icon and media contribute video requests.
        val videoRequests = mappingIconAd.videoRequests + mappingMedia.videoRequests

        // The video pre-optimization value from the ad options is copied onto fresh default parser
        // options.
        val adRequest = AdRequest(
            imageRequests = imageRequests,
            videoRequests = videoRequests,
            viewOptions = VastParser.PreOptimizationOptions().copy(
                nativeAdOptions.videoOptions.preOptimizationValue
            ),
            adCallId = adCallId
        )

        AdRequest.execute(adRequest, object : AdRequestListener {
            override fun onResponse(request: AdRequest, response: AdResponse) {
                // The theme and labels are resolved only once the response arrives.
                val nativeTheme = NdaThemeUtils.resolveNativeTheme(nativeAdOptions)
                val labels = createLabels(nativeData, nativeTheme)
                val imageResources = mutableMapOf<String, ImageResource>()
                val videoResources = mutableMapOf<String, VideoResource>()

                // With image loading off, the icon and extra images were never requested, so they
                // are exposed as URL-only images with no drawable. An entry with a blank URL is
                // skipped.
                if (!nativeAdOptions.isImageLoadingEnabled) {
                    nativeData.icon?.let { icon ->
                        if (icon.imageUrl.isNotBlank()) {
                            imageResources["icon"] = ImageResource(
                                "icon",
                                icon.imageLink,
                                ResolvedImage(
                                    null,
                                    Uri.parse(icon.imageUrl),
                                    2.0,
                                    icon.width,
                                    icon.height
                                ),
                                description = getIconContentDescription(nativeData)
                            )
                        }
                    }
                    // A null entry or a blank image URL leaves that asset out of the map.
                    for ((assetName, value) in nativeData.images) {
                        val extra = value?.imageUrl
                        if (value != null && extra != null && extra.isNotBlank()) {
                            imageResources[assetName] = ImageResource(
                                assetName,
                                value.imageLink,
                                ResolvedImage(
                                    null,
                                    Uri.parse(value.imageUrl),
                                    2.0,
                                    value.width,
                                    value.height
                                ),
                                description = value.imageExtension?.altText
                            )
                        }
                    }
                }

                val media = if (shouldLoadMainImage) nativeData.media else null
                media?.let {
                    // A blank media URL leaves main_image absent instead of holding an empty URI.
                    if (media.mediaUrl.isNotBlank()) {
                        imageResources["main_image"] = ImageResource(
                            "main_image",
                            media.mediaLink,
                            ResolvedImage(
                                null,
                                Uri.parse(media.mediaUrl),
                                2.0,
                                media.width,
                                media.height
                            ),
                            description = getMediaContentDescription(nativeData)
                        )
                    }
                }

                // Downloaded images are written after the URL-only entries, so for the same asset
                // ID the downloaded image replaces the URL-only one.
                for ((assetId, resolvedImage) in response.resolvedImages) {
                    when (assetId) {
                        "main_image" -> {
                            val originImage = resolvedImage.image
                            imageResources[assetId] = ImageResource(
                                assetId,
                                nativeData.media?.mediaLink,
                                originImage,
                                description = getMediaContentDescription(nativeData)
                            )
                        }
                        "icon" -> {
                            val originImage = resolvedImage.image
                            imageResources[assetId] = ImageResource(
                                assetId,
                                nativeData.icon?.imageLink,
                                originImage,
                                description = getIconContentDescription(nativeData)
                            )
                        }
                        else -> {
                            val resource = nativeData.images[assetId]
                            val originImage = resolvedImage.image
                            imageResources[assetId] = ImageResource(
                                assetId,
                                resource?.imageLink,
                                originImage,
                                description = resource?.imageExtension?.altText
                            )
                        }
                    }
                }

                // Every resolved video uses the media link, whatever its asset ID.
                for ((assetId, resolvedVideo) in response.resolvedVasts) {
                    videoResources[assetId] = VideoResource(
                        videoAssetId = assetId,
                        linkUrl = nativeData.media?.mediaLink,
                        resolvedVideo = resolvedVideo
                    )
                }

                val mediaType = nativeData.media?.mediaType
                completionSource.trySetResult(
                    ResolvedAdResources(
                        mediaType = mediaType,
                        imageRequests = adRequest.imageRequests,
                        videoRequests = adRequest.videoRequests,
                        labels = labels,
                        imageResources = imageResources,
                        videoResources = videoResources,
                        resourceFilter = resourceFilter,
                        slotsType = slotsType,
                        slots = slots,
                        omid = omid,
                        extensionInfo = nativeData.extension?.info,
                        cancellationToken = cancellationToken
                    )
                )
            }

            override fun onFailure(request: AdRequest, exception: Exception) {
                completionSource.trySetException(exception)
            }
        }, diskCacheMode)
        return completionSource.deferred
    }

    /**
     * Builds a slot synchronously with no network request. All images are URL-only, and a missing
     * ad info, native data, media, positive size or ad style fails before anything is built.
     */
    fun createSlot(
        ad: SlotContext,
        slotPosition: Int,
        slotCount: Int,
        theme: GfpTheme,
        adStyleSlotsType: SlotsType?
    ): ResolvedAdForTemplateImpl {
        val adInfo = Validate.checkNotNull(ad.adInfo, "AdInfo is null.")
        val nativeData = Validate.checkNotNull(adInfo.nativeData, "NativeData is null.")
        val media = Validate.checkNotNull(nativeData.media, "Media is null.")
        val mediaContentWidth = Validate.checkGreaterThan(media.width, 0, "Invalid media width.").toInt()
        val mediaContentHeight = Validate.checkGreaterThan(media.height, 0, "Invalid media height.").toInt()
        val adStyle = Validate.checkNotNull(getAdStyle(adInfo), "AdStyle is null for Slot.")
        val trackingResources = mutableMapOf<String, TrackingResource>()

        val visualKey = adStyle.visualKey
        // Any failure here, including a null template for the visual key, becomes a
        // ResolveException with GFP_NOT_SUPPORTED_VISUAL_KEY, and the original exception is
        // dropped.
        val slotTemplate = runCatching {
            Validate.checkNotNull(SlotTemplate.fromVisualKey(visualKey))
        }.onFailure { exception ->
            throw ResolveException("GFP_NOT_SUPPORTED_VISUAL_KEY", "Not supported slot visual key. $visualKey")
        }.getOrThrow()

        // A slot impression tracker is added only for a non-empty URL list; a null or empty list
        // leaves the key absent.
        val conversionPingUrl = ad.eventTracking?.slotImpressionUrls?.takeIf { it.isNotEmpty() }
        conversionPingUrl?.let {
            trackingResources["slot_impression_1px"] = TrackingResource("slot_impression_1px", it)
        }

        // The viewable impression tracker follows the same rule: no entry for a null or empty
        // list.
        val impressionVerificationPingUrl = ad.eventTracking?.slotViewableImpressionUrls?.takeIf { it.isNotEmpty() }
        impressionVerificationPingUrl?.let {
            trackingResources["slot_viewable_imp"] = TrackingResource("slot_viewable_imp", it)
        }

        val resourceFilter = getSlotResourceFilter(adInfo)
        val labels = createLabels(nativeData, theme)
        val imageResources = mutableMapOf<String, ImageResource>()

        val icon = nativeData.icon
        icon?.let {
            imageResources["icon"] = ImageResource(
                "icon",
                icon.imageLink,
                ResolvedImage(
                    null,
                    Uri.parse(icon.imageUrl),
                    2.0,
                    mediaContentWidth,
                    mediaContentHeight
                ),
                description = icon.imageExtension?.altText
            )
        }

        // main_image is always present for a slot, even when the media URL is blank.
        imageResources["main_image"] = ImageResource(
            "main_image",
            media.mediaLink,
            ResolvedImage(
                null,
                Uri.parse(media.mediaUrl),
                2.0,
                mediaContentWidth,
                mediaContentHeight
            ),
            description = media.mediaExtension?.mediaAltText
        )
        // The slot position becomes the offset and the slot count becomes the number of ads.
        return ResolvedAdForTemplateImpl(
            resolvedAdResources = ResolvedAdResources(
                mediaType = media.mediaType,
                labels = labels,
                imageResources = imageResources,
                trackingResources = trackingResources,
                resourceFilter = resourceFilter,
                slotsType = adStyleSlotsType,
                omid = adInfo.omid
            ),
            offset = slotPosition,
            numberOfAds = slotCount,
            slotTemplate = slotTemplate
        )
    }
}
