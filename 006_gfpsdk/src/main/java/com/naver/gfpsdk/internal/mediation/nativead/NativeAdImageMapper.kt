/*
 * Builds resource requests for a native ad's images and media from its component data, wrapping
 * the image requests and video ad requests made by the given factories in one request object with
 * the context. Blank or missing URLs are skipped, so the request then holds empty lists, except
 * for the badge, which yields null instead. Media produces either a video request with thumbnail
 * images or a main image, each optionally paired with a blurred copy.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import androidx.core.net.toUri
import com.naver.ads.image.ImageRequest
import com.naver.ads.image.tramsform.BlurTransformation
import com.naver.ads.video.VastRequestSource
import com.naver.ads.video.VideoAdsRequest
import com.naver.gfpsdk.internal.ImageRequestFactory
import com.naver.gfpsdk.internal.NativeComponent
import com.naver.gfpsdk.internal.ResourceRequest as AdRequest
import com.naver.gfpsdk.internal.VideoAdsRequestFactory

internal object NativeAdImageMapper {
    fun imageResources(
        context: Context,
        image: NativeComponent.NativeImage?,
        imageRequestFactory: ImageRequestFactory,
        key: String
    ): AdRequest {
        // A blank src is treated like a missing image: the result is a request with both lists
        // empty rather than null.
        val imageUrl = image?.src?.takeIf { it.isNotBlank() }

        return imageUrl?.let {
            AdRequest(context, listOf(imageRequestFactory.create(it.toUri(), key)), emptyList())
        } ?: AdRequest(context, emptyList(), emptyList())
    }

    fun badgeResources(
        context: Context,
        badge: NativeComponent.NativeBadge?,
        imageRequestFactory: ImageRequestFactory,
        key: String
    ): AdRequest? {
        // Unlike imageResources, a missing or blank badge source returns null, so no request is
        // made for it.
        val imageUrl = badge?.src?.takeIf { it.isNotBlank() }

        return imageUrl?.let {
            AdRequest(context, listOf(imageRequestFactory.create(it.toUri(), key)), emptyList())
        }
    }

    fun mediaResources(
        context: Context,
        media: NativeComponent.NativeMedia?,
        imageRequestFactory: ImageRequestFactory,
        videoAdsRequestFactory: VideoAdsRequestFactory,
        addBlurImage: Boolean,
    ): AdRequest {
        val videoAdsRequests = mutableListOf<VideoAdsRequest>()
        val imageRequests = mutableListOf<ImageRequest>()

        media?.let { safeMedia ->
            when (safeMedia.type) {
                NativeComponent.MediaKind.VIDEO -> {
                    // The thumbnail is requested only when the VAST XML body is non-blank; a blank
                    // body yields no video and no thumbnails even if tsrc is set.
                    safeMedia.body.takeIf { it.isNotBlank() }?.let {
                        videoAdsRequests.add(
                            videoAdsRequestFactory.create(
                                vastRequestSource = VastRequestSource.XmlSource(it),
                                key = "main_video"
                            )
                        )

                        safeMedia.tsrc.takeIf { it.isNotBlank() }?.let {
                            imageRequests.add(imageRequestFactory.create(it.toUri(), "main_video_thumbnail_image"))

                            // The blurred thumbnail reuses the same URL with a blur transform
                            // under its own key, so two image requests are made for one URL.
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
                NativeComponent.MediaKind.IMAGE -> {
                    safeMedia.src.takeIf { it.isNotBlank() }?.let {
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
                // Unknown media kinds add nothing, giving a request with two empty lists.
                NativeComponent.MediaKind.UNKNOWN -> {}
            }
        }

        // Images and videos go into separate lists of one request; for video, the image list order
        // is thumbnail then blurred thumbnail.
        return AdRequest(context, imageRequests, videoAdsRequests)
    }

    fun extraImageResources(
        context: Context,
        extraImages: Map<String, NativeComponent.NativeImage?>,
        imageRequestFactory: ImageRequestFactory
    ): AdRequest {
        val resources = mutableListOf<ImageRequest>()

        // Each extra image keeps its map key as the request key; entries with a null image or a
        // blank src are dropped.
        val extraResults = extraImages.mapNotNull { (key, image) ->
            val url = image?.src?.takeIf { it.isNotBlank() }

            url?.let {
                resources.add(imageRequestFactory.create(url.toUri(), key))
            }
        }
        return AdRequest(context, resources, emptyList())
    }
}
