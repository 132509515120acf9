package com.naver.gfpsdk.internal.mediation.nativead

import android.net.Uri
import androidx.annotation.WorkerThread
import com.naver.ads.deferred.Deferred
import com.naver.ads.deferred.DeferredCompletionSource
import com.naver.ads.image.ImageRequest
import com.naver.ads.util.Validate
import com.naver.ads.video.VastRequestSource
import com.naver.ads.video.VideoAdsRequest
import com.naver.gfpsdk.internal.AdLoaders.AssetItem
import com.naver.gfpsdk.internal.AdLoaders.MediaExt
import com.naver.gfpsdk.internal.AdLoaders.MediaExt.AssetKind
import com.naver.gfpsdk.internal.AdRequest
import com.naver.gfpsdk.internal.AdRequestListener
import com.naver.gfpsdk.internal.AdResponse
import com.naver.gfpsdk.mediation.NdaImage

internal class NdaAssetResolver {

    companion object {
        val instance: NdaAssetResolver = NdaAssetResolver()
        private val logger = NativeAdData.defaultImageRequestFactory
    }

    @WorkerThread
    fun resolveAssets(
        mediaExt: MediaExt,
        requiredAssetsProvider: MediaExtensionAd.ResourceKeys,
    ): Deferred<ResolvedAd2> {
        val deferred = DeferredCompletionSource<ResolvedAd2>()

        val imageRequests = mutableListOf<ImageRequest>()
        // Badge requests are gathered first but are dropped with the rest if the required-asset
        // check fails.
        val badgeRequests = mediaExt.badges.mapNotNull { (key, badgeAsset) ->
            NativeAdImageMapper.badgeResources(badgeAsset, logger, key)
        }
        imageRequests.addAll(badgeRequests.flatMap { badgeRequest -> badgeRequest.requests })
        // Fails before any load starts, so a missing required key never triggers network work.
        if (!hasAllRequiredAssets(requiredAssetsProvider, mediaExt.assets)) {
            deferred.setException(IllegalArgumentException("Required asset is missing."))
            return deferred.deferred
        }

        val labelResources = mutableMapOf<String, LabelResource>()
        val imageResources = mutableMapOf<String, ImageResource>()
        val videoRequests = mutableListOf<VideoAdsRequest>()
        val videoResources = mutableMapOf<String, VideoResource>()
        val propertyResources = mutableMapOf<String, PropertyResource>()
        val trackingResources = mutableMapOf<String, TrackingResource>()

        // Collect resources per asset kind. Image and VAST assets are kept
        // only for the keys the required assets provider knows.
        val imageAssets = mutableMapOf<String, AssetItem>()
        val vastAssets = mutableMapOf<String, AssetItem>()
        // Asset kinds not listed below are ignored.
        mediaExt.assets.forEach { (assetKind, assetValues) ->
            when (assetKind) {
                MediaExt.AssetKind.TEXTS -> {
                    assetValues.forEach { assetItem ->
                        labelResources[assetItem.key] = LabelResource(
                            key = assetItem.key,
                            link = AssetItem.LinkResolver.resolve(assetItem) ?: mediaExt.defaultLink,
                            text = assetItem.value
                        )
                    }
                }

                MediaExt.AssetKind.IMAGES -> {
                    assetValues.forEach { assetItem ->
                        val key = assetItem.key
                        // Image keys absent from trackerMap are skipped. One key can map to
                        // several resource keys, each storing the same asset under its own tag and
                        // adding its own request.
                        requiredAssetsProvider.trackerMap[key]?.forEach { resourceKeys ->
                            imageAssets[resourceKeys.tag] = assetItem
                            // Dark mode keys request the separate dark image, if there is one.
                            if (resourceKeys.isDarkMode) {
                                // A dark-mode resource key with a blank darkValue adds no request,
                                // but its tag is still in imageAssets.
                                assetItem.darkValue.takeIf { it.isNotBlank() }
                                    ?.let {
                                        val uri = Uri.parse(it)
                                        imageRequests.add(resourceKeys.createImageRequest(uri))
                                    }
                            } else {
                                val uri = Uri.parse(assetItem.value)
                                imageRequests.add(resourceKeys.createImageRequest(uri))
                            }
                        }
                    }
                }

                MediaExt.AssetKind.VASTS -> {
                    assetValues.forEach { assetItem ->
                        val key = assetItem.key
                        // VAST keys absent from resourceMap get no request and no video resource.
                        requiredAssetsProvider.resourceMap[key]?.let { requiredAssets ->
                            vastAssets[requiredAssets.tag] = assetItem
                            videoRequests.add(
                                requiredAssets.toVideoAdsRequest(VastRequestSource.XmlSource(assetItem.value))
                            )
                            // A non-blank darkValue adds a second request whose tag is built from
                            // "<tag>_dark", e.g. "main" becomes "main_dark".
                            if (assetItem.darkValue.isNotBlank()) {
                                videoRequests.add(
                                    requiredAssets.toVideoAdsRequest(VastRequestSource.XmlSource(assetItem.darkValue))
                                        .copy(tag = AdRequest.loader.createTag(requiredAssets.tag + "_dark"))
                                )
                            }
                        }
                    }
                }

                MediaExt.AssetKind.PROPERTIES -> {
                    assetValues.forEach { assetItem ->
                        propertyResources[assetItem.key] = PropertyResource(
                            key = assetItem.key,
                            value = assetItem.value
                        )
                    }
                }

                MediaExt.AssetKind.TRACKINGS -> {
                    assetValues.forEach { assetItem ->
                        trackingResources[assetItem.key] = TrackingResource(
                            id = assetItem.key,
                            urls = assetItem.trackers
                        )
                    }
                }

                else -> Unit
            }
        }

        // The callback fills imageResources and videoResources only on success; on failure the
        // deferred carries the loader's exception.
        AdRequest.loader.load(
            adRequest = AdRequest(
                imageRequests = imageRequests,
                videoAdsRequests = videoRequests,
            ),
            listener = AssetResolveCallback(
                imageAssets = imageAssets,
                vastAssets = vastAssets,
                deferred = deferred,
                imageRequests = imageRequests,
                videoAdsRequests = videoRequests,
                labelResources = labelResources,
                imageResources = imageResources,
                videoResources = videoResources,
                propertyResources = propertyResources,
                trackingResources = trackingResources,
                mediaExt = mediaExt,
            )
        )

        return deferred.deferred
    }

    /**
     * Only kinds present in the map are checked, and each must hold every key of its required set.
     * Duplicates count once: required {a, b} with keys [a, a, c] gives an intersection of {a},
     * size 1 against 2, so false. An empty required set always passes.
     */
    fun hasAllRequiredAssets(
        requiredAssetsProvider: MediaExtensionAd.ResourceKeys,
        assets: Map<AssetKind, List<AssetItem>>
    ): Boolean = assets.all { (kind, items) ->
        val requiredAssets = when (kind) {
            AssetKind.TEXTS -> requiredAssetsProvider.imageKeys
            AssetKind.IMAGES -> requiredAssetsProvider.textKeys
            AssetKind.VASTS -> requiredAssetsProvider.linkKeys
            AssetKind.PROPERTIES -> requiredAssetsProvider.buttonKeys
            // Tracking assets are never required.
            AssetKind.TRACKINGS -> emptySet()
        }
        val assetKeys = items.map { it.key }
        assetKeys.intersect(requiredAssets).size == requiredAssets.size
    }

    private class AssetResolveCallback(
        private val imageAssets: Map<String, AssetItem>,
        private val vastAssets: Map<String, AssetItem>,
        private val deferred: DeferredCompletionSource<ResolvedAd2>,
        private val imageRequests: List<ImageRequest>,
        private val videoAdsRequests: List<VideoAdsRequest>,
        private val labelResources: Map<String, LabelResource>,
        private val imageResources: MutableMap<String, ImageResource>,
        private val videoResources: MutableMap<String, VideoResource>,
        private val propertyResources: Map<String, PropertyResource>,
        private val trackingResources: Map<String, TrackingResource>,
        private val mediaExt: MediaExt
    ) : AdRequestListener {
        override fun onSuccess(request: AdRequest, response: AdResponse) {
            // Build image resources for the collected image assets
            imageAssets.forEach { (id, assetItem) ->
                val image = Validate.checkNotNull(response.getImage(id))
                val imageForDarkMode = response.getImageForDarkMode(id)
                imageResources[id] = ImageResource(
                    key = id,
                    link = AssetItem.LinkResolver.resolve(assetItem) ?: mediaExt.defaultLink,
                    image = image,
                    imageForDarkMode = imageForDarkMode,
                    altText = mediaExt.defaultAltText
                )
            }

            // Tracking infos whose key is not a collected image tag are treated as badges.
            val badgeImages = response.trackingInfos.filterNot { it.key in imageAssets }
            badgeImages.forEach { (id, trackingInfo) ->
                val badgeAsset = mediaExt.badges[id] ?: return@forEach
                imageResources[id] = ImageResource(
                    key = id,
                    link = badgeAsset.link,
                    image = NdaImage(
                        uri = trackingInfo.url,
                        width = badgeAsset.width,
                        height = badgeAsset.height
                    ),
                    altText = badgeAsset.altText?.text?.takeIf { it.isNotBlank() } ?: mediaExt.defaultAltText,
                    style = badgeAsset.altText?.style
                )
            }

            // Build video resources for the collected VAST assets
            vastAssets.forEach { (id, assetItem) ->
                val vast = Validate.checkNotNull(response.getVast(id))
                // The dark VAST may be null; only the main VAST must exist.
                val vastForDarkTheme = response.getVastForDarkMode(id)
                videoResources[id] = VideoResource(
                    key = id,
                    link = AssetItem.LinkResolver.resolve(assetItem) ?: mediaExt.defaultLink,
                    vast = vast,
                    vastForDarkTheme = vastForDarkTheme
                )
            }

            // The maps are passed as they are, including imageResources and videoResources filled
            // above.
            deferred.setResult(
                ResolvedAdResources(
                    imageRequests = imageRequests,
                    videoAdsRequests = videoAdsRequests,
                    labelResources = labelResources,
                    imageResources = imageResources,
                    videoResources = videoResources,
                    propertyResources = propertyResources,
                    trackingResources = trackingResources
                )
            )
        }

        override fun onFailure(request: AdRequest, exception: java.lang.Exception) {
            // The exception is passed through unchanged.
            deferred.setException(exception)
        }
    }
}
