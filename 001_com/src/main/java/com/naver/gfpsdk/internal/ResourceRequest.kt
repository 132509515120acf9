package com.naver.gfpsdk.internal

import android.content.Context
import com.naver.ads.image.ImageRequest
import com.naver.ads.video.VideoAdsRequest

/**
 * The images and VASTs of one ad that [ResourceLoader] loads; each request is one task.
 */
internal data class ResourceRequest(
    val context: Context,
    val imageRequests: List<ImageRequest>,
    val videoRequests: List<VideoAdsRequest>,
    val adCallId: String? = null,
) {
    val taskCount: Int
        get() = imageRequests.size + videoRequests.size
}

/**
 * The result of [ResourceLoader.loadResources]: every resource loaded, or the first failure.
 */
internal interface ResourceCallback {
    fun onSuccess(request: ResourceRequest, response: ResourceResponse)

    fun onFailure(request: ResourceRequest, exception: Exception)
}
