/*
 * Turns a native ad's media extension into loaded resources, returned as a Deferred. resolveAssets
 * first checks that each asset kind present carries every key the provided resource keys require,
 * and fails early if one is missing. Otherwise it sorts assets into text, property and tracking
 * resources, and builds image and VAST requests for the keys it knows. ResourceLoader then loads
 * those requests in one batch. AssetResolveCallback pairs the loaded images and VASTs with their
 * assets, adds badge images, and completes the Deferred with all resources or with the loading
 * exception.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.annotation.WorkerThread
import com.naver.ads.deferred.Deferred
import com.naver.ads.deferred.DeferredCompletionSource
import com.naver.ads.image.ImageRequest
import com.naver.ads.util.Validate
import com.naver.ads.video.VastRequestSource
import com.naver.ads.video.VideoAdsRequest
import com.naver.gfpsdk.internal.NativeComponent.MediaAssetType as AssetKind
import com.naver.gfpsdk.internal.NativeComponent.NativeMedia.NativeMediaExt as MediaExt
import com.naver.gfpsdk.internal.NativeComponent.NativeMedia.NativeMediaExt.NativeMediaExtAsset as AssetItem
import com.naver.gfpsdk.internal.ResourceCallback as AdRequestListener
import com.naver.gfpsdk.internal.ResourceLoader
import com.naver.gfpsdk.internal.ResourceRequest as AdRequest
import com.naver.gfpsdk.internal.ResourceResponse as AdResponse
import com.naver.gfpsdk.internal.Impression
import com.naver.gfpsdk.mediation.NdaImage

internal class NdaAssetResolver {

    companion object {
        /**
         * Shared instance; the resolver keeps no state between calls.
         */
        val instance: NdaAssetResolver = NdaAssetResolver()
        /**
         * Passed into every badge mapping call in resolveAssets.
         */
        private val logger = ResolvedNativeAd.defaultImageRequestFactory
    }

    @WorkerThread
    fun resolveAssets(
        context: Context,
        mediaExt: MediaExt,
        requiredAssetsProvider: MediaExtensionAd.ResourceKeys,
    ): Deferred<ResolvedAd2> {
        // Completed exactly once, either by the early required-asset failure below or by
        // AssetResolveCallback after loading.
        val deferred = DeferredCompletionSource<ResolvedAd2>()

        val imageRequests = mutableListOf<ImageRequest>()
        // mapNotNull drops badges the mapper returns null for; the image requests of the remaining
        // badges join the shared request list.
        val badgeRequests = mediaExt.badges.mapNotNull { (key, badgeAsset) ->
            NativeAdImageMapper.badgeResources(context, badgeAsset, logger, key)
        }
        imageRequests.addAll(badgeRequests.flatMap { badgeRequest -> badgeRequest.imageRequests })
        // When a required key is missing, the Deferred fails with IllegalArgumentException and
        // nothing is loaded.
        if (!hasAllRequiredAssets(requiredAssetsProvider, mediaExt.assets)) {
            deferred.setException(IllegalArgumentException("Required asset is missing."))
            return deferred.deferred
        }

        // Maps keyed by asset key; a repeated key overwrites the earlier entry.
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
        mediaExt.assets.forEach { (assetKind, assetValues) ->
            when (assetKind) {
                AssetKind.TEXTS -> {
                    assetValues.forEach { assetItem ->
                        labelResources[assetItem.key] = LabelResource(
                            key = assetItem.key,
                            link = AssetItem.toLink(assetItem) ?: mediaExt.link,
                            text = assetItem.value
                        )
                    }
                }

                AssetKind.IMAGES -> {
                    assetValues.forEach { assetItem ->
                        val key = assetItem.key
                        // One asset key may map to several resource keys. Each one stores the
                        // asset under its own tag and adds its own request. Keys absent from
                        // trackerMap are skipped silently.
                        requiredAssetsProvider.trackerMap[key]?.forEach { resourceKeys ->
                            imageAssets[resourceKeys.getTag()] = assetItem
                            // Dark mode keys request the separate dark image, if there is one.
                            if (resourceKeys.isDarkMode()) {
                                assetItem.valueForDarkMode.takeIf { it.isNotBlank() }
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

                AssetKind.VASTS -> {
                    assetValues.forEach { assetItem ->
                        val key = assetItem.key
                        requiredAssetsProvider.resourceMap[key]?.let { requiredAssets ->
                            vastAssets[requiredAssets.tag] = assetItem
                            videoRequests.add(
                                requiredAssets.toVideoAdsRequest(VastRequestSource.XmlSource(assetItem.value))
                            )
                            if (assetItem.valueForDarkMode.isNotBlank()) {
                                videoRequests.add(
                                    requiredAssets.toVideoAdsRequest(VastRequestSource.XmlSource(assetItem.valueForDarkMode))
                                        .let { it.copy(extra = Bundle(it.extra).apply { putString("tag", requiredAssets.tag + "_dark") }) }
                                )
                            }
                        }
                    }
                }

                AssetKind.PROPERTIES -> {
                    assetValues.forEach { assetItem ->
                        propertyResources[assetItem.key] = PropertyResource(
                            key = assetItem.key,
                            value = assetItem.value
                        )
                    }
                }

                AssetKind.TRACKINGS -> {
                    assetValues.forEach { assetItem ->
                        trackingResources[assetItem.key] = TrackingResource(
                            assetItem.key,
                            assetItem.trackers.map { Impression(it.uri, false) }
                        )
                    }
                }

            }
        }

        // A single load covers badge, image and video requests, and the callback receives every
        // map built above.
        ResourceLoader.loadResources(
            AdRequest(
                context = context,
                imageRequests = imageRequests,
                videoRequests = videoRequests,
            ),
            AssetResolveCallback(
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
     * Only kinds present in the map are checked, so an empty map passes. Example: imageKeys {a, b}
     * with item keys [a, c, a] gives the intersection {a}; its size 1 differs from 2, so the
     * result is false.
     */
    fun hasAllRequiredAssets(
        requiredAssetsProvider: MediaExtensionAd.ResourceKeys,
        assets: Map<AssetKind, List<AssetItem>>
    ): Boolean = assets.all { (kind, items) ->
        val requiredAssets = when (kind) {
            AssetKind.TEXTS -> requiredAssetsProvider.textKeys
            AssetKind.IMAGES -> requiredAssetsProvider.imageKeys
            AssetKind.VASTS -> requiredAssetsProvider.linkKeys
            AssetKind.PROPERTIES -> requiredAssetsProvider.buttonKeys
            // Tracking assets are never required.
            AssetKind.TRACKINGS -> emptySet()
        }
        val assetKeys = items.map { it.key }
        // intersect returns a set, so a duplicate item key counts once and an extra key not in the
        // required set adds nothing.
        assetKeys.intersect(requiredAssets).size == requiredAssets.size
    }

    /**
     * Carries the collections built in resolveAssets. imageResources and videoResources are filled
     * here, and the rest are passed through into the result.
     */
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
                // The dark image is optional per tag, while the default image above is required.
                val imageForDarkMode = response.getImageAlt(id)
                imageResources[id] = ImageResource(
                    key = id,
                    link = AssetItem.toLink(assetItem) ?: mediaExt.link,
                    image = image,
                    imageForDarkMode = imageForDarkMode,
                    altText = mediaExt.alt
                )
            }

            // Loaded images whose key is not a collected image tag are treated as badges.
            val badgeImages = response.images.filterNot { it.key in imageAssets }
            badgeImages.forEach { (id, trackingInfo) ->
                val badgeAsset = mediaExt.badges[id] ?: return@forEach
                imageResources[id] = ImageResource(
                    key = id,
                    link = badgeAsset.link,
                    image = NdaImage(
                        trackingInfo.defaultImage,
                        badgeAsset.width,
                        badgeAsset.height
                    ),
                    altText = badgeAsset.ext?.alt?.takeIf { it.isNotBlank() } ?: mediaExt.alt,
                    style = badgeAsset.ext?.style
                )
            }

            // Build video resources for the collected VAST assets
            vastAssets.forEach { (id, assetItem) ->
                val vast = Validate.checkNotNull(response.getVast(id))
                // Dark-theme VAST is optional; it is present only when the "_dark" request above
                // was added and loaded.
                val vastForDarkTheme = response.getVastDark(id)
                videoResources[id] = VideoResource(
                    key = id,
                    link = AssetItem.toLink(assetItem) ?: mediaExt.link,
                    resolvedVast = vast,
                    resolvedVastForDarkMode = vastForDarkTheme
                )
            }

            // The original request lists travel with the resources, so the result records what was
            // requested alongside what loaded.
            deferred.setResult(
                ResolvedAdResources(
                    imageRequests = imageRequests,
                    videoAdsRequests = videoAdsRequests,
                    resolvedLabelResources = labelResources,
                    resolvedImageResources = imageResources,
                    resolvedVideoResources = videoResources,
                    resolvedPropertyResources = propertyResources,
                    resolvedTrackingResources = trackingResources
                )
            )
        }

        override fun onFailure(request: AdRequest, exception: java.lang.Exception) {
            // Any loading failure fails the whole resolution, and partly built resources are
            // discarded.
            deferred.setException(exception)
        }
    }
}
