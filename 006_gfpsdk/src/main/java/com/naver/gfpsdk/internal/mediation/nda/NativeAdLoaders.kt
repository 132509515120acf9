/*
 * Builds resolved native ad resources from ad response data. loadMediaAd and loadAd collect image
 * (and, in loadAd, video) requests from the NativeData assets and pass them to ResourceLoader.
 * They return a Deferred that the loader's callback completes, either with a ResolvedAdResources
 * mapping each asset ID to its downloaded or URL-only resource, or with the loader's exception.
 * createSlot works synchronously and downloads nothing: it validates a PickedAd and returns a
 * ResolvedAdForTemplateImpl with URL-only images and tracking pings, the same type loadAd accepts
 * in its slots list.
 */
package com.naver.gfpsdk.internal.mediation.nda

import android.content.Context
import android.net.Uri
import com.naver.ads.deferred.CancellationToken
import com.naver.ads.deferred.Deferred
import com.naver.ads.deferred.DeferredCompletionSource
import com.naver.ads.util.Validate
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.GfpTheme
import com.naver.gfpsdk.ResolvedImage
import com.naver.gfpsdk.internal.NativeData
import com.naver.gfpsdk.internal.Impression
import com.naver.gfpsdk.internal.ImageRequestFactory
import com.naver.gfpsdk.internal.NativeComponent.MediaKind as MediaType
import com.naver.gfpsdk.internal.ResourceCallback
import com.naver.gfpsdk.internal.ResourceLoader
import com.naver.gfpsdk.internal.ResourceRequest as AdRequest
import com.naver.gfpsdk.internal.ResourceResponse as AdResponse
import com.naver.gfpsdk.internal.OmidVendor
import com.naver.gfpsdk.internal.PickedAd
import com.naver.gfpsdk.internal.SlotsType
import com.naver.gfpsdk.internal.VideoAdsRequestFactory
import com.naver.gfpsdk.internal.mediation.nativead.ImageResource
import com.naver.gfpsdk.internal.mediation.nativead.NativeAdImageMapper
import com.naver.gfpsdk.internal.mediation.nativead.NdaThemeUtils
import com.naver.gfpsdk.internal.mediation.nativead.ResolveException
import com.naver.gfpsdk.internal.mediation.nativead.ResolvedAd2
import com.naver.gfpsdk.internal.mediation.nativead.ResolvedAdForTemplateImpl
import com.naver.gfpsdk.internal.mediation.nativead.ResolvedAdResources
import com.naver.gfpsdk.internal.mediation.nativead.ResourceFilter
import com.naver.gfpsdk.internal.mediation.nativead.TrackingResource
import com.naver.gfpsdk.internal.mediation.nativead.VideoResource
import com.naver.gfpsdk.internal.mediation.nativead.labelResources
import com.naver.gfpsdk.internal.mediation.nativead.resourceFilter
import com.naver.gfpsdk.internal.mediation.nda.nativead.template.slot.SlotTemplate
import com.naver.gfpsdk.mediation.NdaImage

/**
 * Holds no state: each call creates its own completion source and resource maps, so concurrent
 * calls do not share data.
 */
internal object NativeAdLoaders {

    /**
     * Validation runs before any loading, so a null media or a non-positive width or height throws
     * from Validate synchronously instead of failing the returned Deferred. The result carries
     * only media type, image requests, image resources and the personalized API; no video is
     * loaded.
     */
    fun loadMediaAd(
        context: Context,
        nativeData: NativeData,
        imageRequestFactory: ImageRequestFactory,
        videoAdsRequestFactory: VideoAdsRequestFactory,
        diskCacheMode: Boolean,
        adCallId: String? = null,
        cancellationToken: CancellationToken? = null
    ): Deferred<ResolvedAd2> {
        val ads = Validate.checkNotNull(nativeData.media, "Media is null.")
        val completionSource = DeferredCompletionSource<ResolvedAd2>(cancellationToken)
        // The checked width and height become Ints and later size the main_image NdaImage,
        // overriding the downloaded image's own dimensions.
        val width = Validate.checkGreaterThan(ads.width, 0, "Invalid media width.").toInt()
        val height = Validate.checkGreaterThan(ads.height, 0, "Invalid media height.").toInt()
        // Stays null when the media has no badges, so the elvis below falls back to an empty list
        // and only media images are requested.
        var adRequests: MutableList<AdRequest>? = null
        val badges = ads.ext?.badges
        if (badges != null) {
            adRequests = mutableListOf()
            for (entry in badges) {
                // Badges for which badgeResources returns null are skipped, and the badge map key
                // is passed as the final argument.
                NativeAdImageMapper.badgeResources(context, entry.value, imageRequestFactory, entry.key)?.let {
                    adRequests.add(it)
                }
            }
        }
        // Badge image requests come first, then the media's image requests, built with background
        // blur off. Any video requests from mediaResources are not carried into the request.
        val imageRequests = (adRequests?.flatMap { it.imageRequests } ?: emptyList()) +
                NativeAdImageMapper.mediaResources(
                    context,
                    ads,
                    imageRequestFactory,
                    videoAdsRequestFactory,
                    false
                ).imageRequests

        val adRequest = AdRequest(
            context = context,
            imageRequests = imageRequests,
            videoRequests = emptyList(),
            adCallId = adCallId
        )

        // The loader reports through exactly one of the two overrides, and each completes the
        // Deferred; diskCacheMode is forwarded unchanged.
        ResourceLoader.loadResources(adRequest, object : ResourceCallback {
            override fun onSuccess(request: AdRequest, response: AdResponse) {
                val imageResources = mutableMapOf<String, ImageResource>()
                response.images.forEach { (assetId, resolvedImage) ->
                    when (assetId) {
                        "main_image" -> {
                            // Reads main_image from the response again rather than using the
                            // loop's resolvedImage, and pairs it with the media link and the media
                            // alt text.
                            val originImage = Validate.checkNotNull(response.getImage("main_image"))
                            val ndaImage = NdaImage(originImage, width, height)
                            imageResources[assetId] = ImageResource(
                                assetId,
                                ads.link,
                                ndaImage,
                                altText = nativeData.media?.ext?.alt
                            )
                        }
                        else -> {
                            // Other asset IDs are matched against the badge map by key. A match
                            // supplies the badge link, size, alt text and style.
                            val resource = ads.ext?.badges?.get(assetId)
                            if (ads.ext != null && resource != null) {
                                val ndaImage = NdaImage(
                                    resolvedImage.defaultImage,
                                    resource.width,
                                    resource.height
                                )
                                imageResources[assetId] = ImageResource(
                                    assetId,
                                    resource.link,
                                    ndaImage,
                                    // a blank badge alt text falls back to the media alt text
                                    altText = resource.ext?.alt?.takeIf { it.isNotBlank() }
                                        ?: ads.ext!!.alt,
                                    style = resource.ext?.style
                                )
                            } else {
                                // Response images with no matching badge entry keep only the
                                // default image, with no link, alt text or style.
                                imageResources[assetId] = ImageResource(assetId, image = resolvedImage.defaultImage)
                            }
                        }
                    }
                }

                completionSource.trySetResult(
                    ResolvedAdResources(
                        mediaType = ads.type,
                        imageRequests = adRequest.imageRequests,
                        resolvedImageResources = imageResources,
                        personalizedApi = nativeData.ext?.api,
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
     * Unlike loadMediaAd, a missing media object does not throw here: media-derived fields simply
     * become null. The theme, slots, OMID vendor and resource filter are passed through into the
     * result.
     */
    fun loadAd(
        context: Context,
        nativeData: NativeData,
        nativeAdOptions: GfpNativeAdOptions,
        imageRequestFactory: ImageRequestFactory,
        videoAdsRequestFactory: VideoAdsRequestFactory,
        resourceFilter: ResourceFilter,
        slotsType: SlotsType?,
        slots: List<ResolvedAdForTemplateImpl>,
        omid: OmidVendor?,
        diskCacheMode: Boolean,
        adCallId: String? = null,
        cancellationToken: CancellationToken? = null
    ): Deferred<ResolvedAd2> {
        val completionSource = DeferredCompletionSource<ResolvedAd2>(cancellationToken)
        // All three start as empty requests, so the concatenations below work whichever mapping
        // branches run.
        var mappingIconAd: AdRequest = AdRequest(context, emptyList(), emptyList())
        var mappingExtraAd: AdRequest = AdRequest(context, emptyList(), emptyList())
        var mappingMedia: AdRequest = AdRequest(context, emptyList(), emptyList())

        // With image loading on, icon and extra images are downloaded. With it off, onSuccess
        // builds URL-only entries for them instead.
        if (nativeAdOptions.isImageLoadingEnabled) {
            mappingIconAd = NativeAdImageMapper.imageResources(context, nativeData.icon, imageRequestFactory, "icon")
            mappingExtraAd = NativeAdImageMapper.extraImageResources(context, nativeData.extraImage, imageRequestFactory)
        }

        // When this is true the main image is not downloaded: the media is left out of the request
        // and a URL-only main_image entry is built from the media URL in the response handler. It
        // requires image preloading off, disk cache mode off and an IMAGE media type.
        val shouldLoadMainImage = !nativeAdOptions.isImageLoadingEnabled &&
            !diskCacheMode &&
            nativeData.media?.type == MediaType.IMAGE
        // Media is requested only when a media view is present and the URL-only main image path is
        // not taken. For example, with image loading off, disk cache off and a VIDEO media,
        // shouldLoadMainImage is false, so the video's requests are still loaded.
        if (!shouldLoadMainImage && nativeAdOptions.hasMediaView()) {
            mappingMedia = NativeAdImageMapper.mediaResources(
                context,
                nativeData.media,
                imageRequestFactory,
                videoAdsRequestFactory,
                nativeAdOptions.isMediaBackgroundBlurEnabled
            )
        }
        // Image requests are ordered icon, media, extra; video requests come only from the icon
        // and media mappings.
        val imageRequests = mappingIconAd.imageRequests + mappingMedia.imageRequests + mappingExtraAd.imageRequests
        val videoRequests = mappingIconAd.videoRequests + mappingMedia.videoRequests

        val adRequest = AdRequest(
            context = context,
            imageRequests = imageRequests,
            videoRequests = videoRequests,
            adCallId = adCallId
        )

        ResourceLoader.loadResources(adRequest, object : ResourceCallback {
            override fun onSuccess(request: AdRequest, response: AdResponse) {
                // The theme is resolved inside the callback, so labels reflect the options at load
                // completion.
                val nativeTheme = NdaThemeUtils.resolveNativeTheme(nativeAdOptions)
                val labels = nativeData.labelResources(nativeTheme)
                val imageResources = mutableMapOf<String, ImageResource>()
                val videoResources = mutableMapOf<String, VideoResource>()

                // When image loading is off, icon and extra images never reach the loader, so each
                // gets a ResolvedImage holding no drawable, just the parsed URI, the fixed 2.0
                // argument and the declared size. A blank src skips the entry.
                if (!nativeAdOptions.isImageLoadingEnabled) {
                    nativeData.icon?.let { icon ->
                        if (icon.src.isNotBlank()) {
                            imageResources["icon"] = ImageResource(
                                "icon",
                                icon.link,
                                ResolvedImage(
                                    null,
                                    Uri.parse(icon.src),
                                    2.0,
                                    icon.width,
                                    icon.height
                                ),
                                altText = nativeData.icon?.ext?.alt
                            )
                        }
                    }
                    // Extra image entries that are null, or whose src is null or blank, produce no
                    // resource.
                    for ((assetName, value) in nativeData.extraImage) {
                        val extra = value?.src
                        if (value != null && extra != null && extra.isNotBlank()) {
                            imageResources[assetName] = ImageResource(
                                assetName,
                                value.link,
                                ResolvedImage(
                                    null,
                                    Uri.parse(value.src),
                                    2.0,
                                    value.width,
                                    value.height
                                ),
                                altText = value.ext?.alt
                            )
                        }
                    }
                }

                // The URL-only main_image is built only on the shouldLoadMainImage path, where
                // media was left out of the request.
                val media = if (shouldLoadMainImage) nativeData.media else null
                media?.let {
                    if (media.src.isNotBlank()) {
                        imageResources["main_image"] = ImageResource(
                            "main_image",
                            media.link,
                            ResolvedImage(
                                null,
                                Uri.parse(media.src),
                                2.0,
                                media.width,
                                media.height
                            ),
                            altText = nativeData.media?.ext?.alt
                        )
                    }
                }

                // Downloaded images are written after the URL-only entries, so for a shared key
                // the downloaded image replaces the URL-only one.
                for ((assetId, resolvedImage) in response.images) {
                    when (assetId) {
                        "main_image" -> {
                            val originImage = resolvedImage.defaultImage
                            imageResources[assetId] = ImageResource(
                                assetId,
                                nativeData.media?.link,
                                originImage,
                                altText = nativeData.media?.ext?.alt
                            )
                        }
                        "icon" -> {
                            val originImage = resolvedImage.defaultImage
                            imageResources[assetId] = ImageResource(
                                assetId,
                                nativeData.icon?.link,
                                originImage,
                                altText = nativeData.icon?.ext?.alt
                            )
                        }
                        else -> {
                            // An asset ID absent from extraImage still gets an entry, with a null
                            // link and null alt text.
                            val resource = nativeData.extraImage[assetId]
                            val originImage = resolvedImage.defaultImage
                            imageResources[assetId] = ImageResource(
                                assetId,
                                resource?.link,
                                originImage,
                                altText = resource?.ext?.alt
                            )
                        }
                    }
                }

                // Every resolved VAST is keyed by its asset ID and shares the media link as its
                // click target.
                for ((assetId, resolvedVideo) in response.vasts) {
                    videoResources[assetId] = VideoResource(
                        key = assetId,
                        link = nativeData.media?.link,
                        resolvedVast = resolvedVideo
                    )
                }

                // Null when the native data carries no media object.
                val mediaType = nativeData.media?.type
                completionSource.trySetResult(
                    ResolvedAdResources(
                        mediaType = mediaType,
                        imageRequests = adRequest.imageRequests,
                        videoAdsRequests = adRequest.videoRequests,
                        resolvedLabelResources = labels,
                        resolvedImageResources = imageResources,
                        resolvedVideoResources = videoResources,
                        resourceFilter = resourceFilter,
                        slotsType = slotsType,
                        slots = slots,
                        omidVendor = omid,
                        personalizedApi = nativeData.ext?.api,
                        cancellationToken = cancellationToken
                    )
                )
            }

            // Loader failures propagate unchanged as the Deferred's exception.
            override fun onFailure(request: AdRequest, exception: Exception) {
                completionSource.trySetException(exception)
            }
        }, diskCacheMode)
        return completionSource.deferred
    }

    /**
     * Performs no network work. It throws from Validate when adInfo, nativeData, media or adStyle
     * is null, or when the media width or height is not above zero. An unresolved visual key
     * throws a ResolveException.
     */
    fun createSlot(
        ad: PickedAd,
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
        val adStyle = Validate.checkNotNull(adInfo.adStyle, "AdStyle is null for Slot.")
        val trackingResources = mutableMapOf<String, TrackingResource>()

        val visualKey = adStyle.visual?.key
        // Both a null visual key and a key with no SlotTemplate throw inside runCatching.
        // onFailure turns either case into a ResolveException coded GFP_NOT_SUPPORTED_VISUAL_KEY,
        // so getOrThrow returns only a found template.
        val slotTemplate = runCatching {
            Validate.checkNotNull(SlotTemplate.findByVisualKey(Validate.checkNotNull(visualKey)))
        }.onFailure { exception ->
            throw ResolveException("GFP_NOT_SUPPORTED_VISUAL_KEY", "Not supported slot visual key. $visualKey")
        }.getOrThrow()

        // Null and empty tracker lists are both treated as absent, so no slot_impression_1px
        // resource is created for them. Each tracker URI becomes an Impression with the flag set
        // to false.
        val conversionPingUrl = ad.eventTracking?.vImp1px?.takeIf { it.isNotEmpty() }
        conversionPingUrl?.let {
            trackingResources["slot_impression_1px"] = TrackingResource("slot_impression_1px", it.map { tracker -> Impression(tracker.uri, false) })
        }

        // Viewable impression trackers are mapped the same way, but with the Impression flag set
        // to true, under slot_viewable_imp.
        val impressionVerificationPingUrl = ad.eventTracking?.viewableImpressions?.takeIf { it.isNotEmpty() }
        impressionVerificationPingUrl?.let {
            trackingResources["slot_viewable_imp"] = TrackingResource("slot_viewable_imp", it.map { tracker -> Impression(tracker.uri, true) })
        }

        // The filter comes from adInfo here, while loadAd takes it as a parameter.
        val resourceFilter = adInfo.resourceFilter()
        val labels = nativeData.labelResources(theme)
        val imageResources = mutableMapOf<String, ImageResource>()

        val icon = nativeData.icon
        // Unlike loadAd, the icon is added whenever it exists, without checking for a blank src.
        icon?.let {
            imageResources["icon"] = ImageResource(
                "icon",
                icon.link,
                ResolvedImage(
                    null,
                    Uri.parse(icon.src),
                    2.0,
                    icon.width,
                    icon.height
                ),
                altText = icon.ext?.alt
            )
        }

        // The main image is always present and URL-only, and uses the validated Int dimensions
        // instead of the raw media values.
        imageResources["main_image"] = ImageResource(
            "main_image",
            media.link,
            ResolvedImage(
                null,
                Uri.parse(media.src),
                2.0,
                mediaContentWidth,
                mediaContentHeight
            ),
            altText = media.ext?.alt
        )
        // The wrapped ResolvedAdResources carries tracking resources but no image or video
        // requests and no cancellation token, since nothing was loaded.
        return ResolvedAdForTemplateImpl(
            resolvedAd = ResolvedAdResources(
                mediaType = media.type,
                resolvedLabelResources = labels,
                resolvedImageResources = imageResources,
                resolvedTrackingResources = trackingResources,
                resourceFilter = resourceFilter,
                slotsType = adStyleSlotsType,
                omidVendor = adInfo.omid
            ),
            slotPosition = slotPosition,
            slotCount = slotCount,
            slotNativeTemplate = slotTemplate
        )
    }
}
