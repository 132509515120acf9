package com.naver.gfpsdk.internal.mediation.nativead

import androidx.core.net.toUri
import com.naver.ads.image.tramsform.BlurTransformation
import com.naver.ads.video.VastRequestSource
import com.naver.gfpsdk.internal.AdLoaders
import com.naver.gfpsdk.internal.AdRequest
import com.naver.gfpsdk.internal.ImageRequest
import com.naver.gfpsdk.internal.ImageRequestFactory
import com.naver.gfpsdk.internal.VideoAdsRequest
import com.naver.gfpsdk.internal.VideoAdsRequestFactory

/**
 * Turns loaded ad assets into AdRequest batches. A null asset and a blank URL are treated the same
 * way: no request is built.
 */
internal object NativeAdImageMapper {
    fun imageResources(
        image: AdLoaders.ImageAsset?,
        imageRequestFactory: ImageRequestFactory,
        key: String
    ): AdRequest {
        val imageUrl = image?.url?.takeIf { it.isNotBlank() }

        // With no usable URL this returns an empty AdRequest, not null, so callers always get a
        // request object.
        return imageUrl?.let {
            AdRequest(listOf(imageRequestFactory.create(it.toUri(), key)))
        } ?: AdRequest()
    }

    fun badgeResources(
        badge: AdLoaders.BadgeAsset?,
        imageRequestFactory: ImageRequestFactory,
        key: String
    ): AdRequest? {
        val imageUrl = badge?.url?.takeIf { it.isNotBlank() }

        // Unlike imageResources, a missing or blank badge URL gives null instead of an empty
        // request.
        return imageUrl?.let {
            AdRequest(listOf(imageRequestFactory.create(it.toUri(), key)))
        }
    }

    fun mediaResources(
        media: AdLoaders.MediaAsset?,
        imageRequestFactory: ImageRequestFactory,
        videoAdsRequestFactory: VideoAdsRequestFactory,
        addBlurImage: Boolean,
    ): AdRequest {
        val videoAdsRequests = mutableListOf<VideoAdsRequest>()
        val imageRequests = mutableListOf<ImageRequest>()

        media?.let { safeMedia ->
            when (safeMedia.type) {
                AdLoaders.MediaType.VIDEO -> {
                    // The thumbnail is requested only when the VAST XML is non-blank, so a video
                    // without XML adds no images even if it has a thumbnail URL.
                    safeMedia.vastXml.takeIf { it.isNotBlank() }?.let {
                        videoAdsRequests.add(
                            videoAdsRequestFactory.create(
                                vastRequestSource = VastRequestSource.XmlSource(it),
                                key = "main_video"
                            )
                        )

                        safeMedia.thumbnailUrl.takeIf { it.isNotBlank() }?.let {
                            imageRequests.add(imageRequestFactory.create(it.toUri(), "main_video_thumbnail_image"))

                            // The blurred copy loads the same URL under its own key, so the sharp
                            // and blurred images are cached separately.
                            if (addBlurImage) {
                                imageRequests.add(
                                    imageRequestFactory.create(
                                        url = it.toUri(),
                                        key = "main_blur_video_thumbnail_image",
                                        transform = BlurTransformation(15, 10)
                                    )
                                )
                            }
                        }
                    }
                }
                AdLoaders.MediaType.IMAGE -> {
                    safeMedia.imageUrl.takeIf { it.isNotBlank() }?.let {
                        imageRequests.add(imageRequestFactory.create(it.toUri(), "main_image"))

                        if (addBlurImage) {
                            imageRequests.add(
                                imageRequestFactory.create(
                                    url = it.toUri(),
                                    key = "main_blur_image",
                                    transform = BlurTransformation(15, 10)
                                )
                            )
                        }
                    }
                }
                // UNKNOWN media adds nothing, so the result holds empty image and video lists.
                AdLoaders.MediaType.UNKNOWN -> {}
            }
        }

        return AdRequest(imageRequests, videoAdsRequests)
    }

    fun extraImageResources(
        extraImages: Map<String, AdLoaders.ImageAsset?>,
        imageRequestFactory: ImageRequestFactory
    ): AdRequest {
        val resources = mutableListOf<ImageRequest>()

        val extraResults = extraImages.mapNotNull { (key, image) ->
            val url = image?.url?.takeIf { it.isNotBlank() }

            url?.let {
                // Each map key becomes the request key as given. Null assets and blank URLs are
                // skipped.
                resources.add(imageRequestFactory.create(url.toUri(), key))
            }
        }
        return AdRequest(resources)
    }
}
