/*
 * Loads every image and VAST video of one ResourceRequest, collects the results by tag, and
 * reports a single success or failure to the callback. All image requests are handed to
 * ImageLoader together; each video request gets its own VastParser. Every result, good or bad, is
 * reported to a MultiTaskHandler sized to the request's task count, and that handler forwards the
 * final outcome. Image-load and VAST-parse errors are also written to the ad debugger store when
 * an ad call id is present.
 */
package com.naver.gfpsdk.internal

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import com.naver.ads.image.ImageCallback
import com.naver.ads.image.ImageLoader
import com.naver.ads.image.ImageRequest
import com.naver.ads.util.MultiTaskHandler
import com.naver.ads.video.VastRequestSource
import com.naver.ads.video.VideoAdLoadError
import com.naver.ads.video.vast.ResolvedVast
import com.naver.ads.video.vast.VastParser
import com.naver.ads.video.vast.VastParserListener
import com.naver.ads.video.vast.raw.Extension
import com.naver.gfpsdk.ResolvedImage
import org.json.JSONObject

/**
 * Holds no state of its own: each loadResources call keeps its own maps and task handler.
 */
internal object ResourceLoader {

    /**
     * Requests resources. If at least one request is ImageRequest, it downloads the Bitmap.
     *
     * @param resourceRequest ResourceRequest
     * @param callback ResourceCallback
     * @param enableDiskCache Whether to use the disk cache.
     */
    @JvmStatic
    fun loadResources(
        resourceRequest: ResourceRequest,
        callback: ResourceCallback,
        enableDiskCache: Boolean = false
    ) {
        // A zero or negative task count succeeds at once with two empty maps, and nothing is
        // loaded.
        val taskCount = resourceRequest.taskCount
        if (taskCount <= 0) {
            callback.onSuccess(resourceRequest, ResourceResponse(emptyMap(), emptyMap()))
            return
        }

        // Map<Tag, Response>, ImageCallback is able to have darkModeImage or not.
        val images = mutableMapOf<String, ImageResponse>()
        // Map<Tag, ResolvedVast>
        val vasts = mutableMapOf<String, ResolvedVast>()

        // Every image and video result below reports to this handler through taskCompleted or
        // taskFailed. Its two callbacks pass the final outcome to the caller, and on success they
        // hand over the images and vasts maps filled by the load callbacks.
        val taskHandler = object : MultiTaskHandler(taskCount) {
            override fun onAllTasksCompleted() {
                callback.onSuccess(resourceRequest, ResourceResponse(images, vasts))
            }

            override fun onCompletedByError(errorMessage: String) {
                callback.onFailure(resourceRequest, IllegalStateException(errorMessage))
            }
        }

        // Image
        if (resourceRequest.imageRequests.isNotEmpty()) {
            // Each image failure is logged to the debugger and counted as a failed task.
            ImageLoader.enqueue(resourceRequest.imageRequests, object : ImageCallback {
                override fun onFailure(request: ImageRequest, e: Exception) {
                    reportImageLoadError(resourceRequest.adCallId, request.uri.toString(), e.message)
                    taskHandler.taskFailed(e.message ?: "Failed to request image.")
                }

                override fun onResponse(request: ImageRequest, response: Bitmap) {
                    // The tag and the darkMode flag come from the request's extra bundle. A
                    // response without a tag fails its task and is not stored.
                    val tag: String? = request.extra?.getString("tag")
                    if (request.extra != null && tag != null) {
                        val darkMode = request.extra?.getBoolean("darkMode") ?: false

                        // converts response(bitmap) to ResolvedImage.
                        val resolvedImage = ResolvedImage(
                            BitmapDrawable(Resources.getSystem(), response),
                            request.uri,
                            request.densityFactor,
                            response.width,
                            response.height,
                        )

                        // Default and dark-mode images for the same tag merge into one
                        // ImageResponse. If the default image arrives first, the entry is
                        // (default, null), and the dark image then fills darkModeImage. If the
                        // dark image arrives first, the entry is (dark, dark), and the default
                        // image later replaces defaultImage.
                        val imageResponse = images[tag]?.let {
                            if (darkMode) {
                                it.copy(darkModeImage = resolvedImage)
                            } else {
                                it.copy(defaultImage = resolvedImage)
                            }
                        } ?: ImageResponse(
                            defaultImage = resolvedImage,
                            darkModeImage = if (darkMode) resolvedImage else null
                        )

                        images[tag] = imageResponse
                        taskHandler.taskCompleted()
                    } else {
                        taskHandler.taskFailed("Tag is required.")
                    }
                }
            }, enableDiskCache)
        }

        // Video
        val videoRequests = resourceRequest.videoRequests
        // Each request needs its own parser. A source that is not a VastRequestSource fails one
        // task without parsing.
        videoRequests.forEach { request ->
            val source = request.source
            if (source is VastRequestSource) {
                val vastParser = VastParser.create(resourceRequest.context)
                vastParser.parse(source, request, object : VastParserListener {
                    override fun onParsedResolvedVast(resolvedVast: ResolvedVast) {
                        // As with images, a tag is required for the result to be stored under it.
                        val tag = request.extra?.getString("tag")
                        if (request.extra != null && tag != null) {
                            vasts[tag] = resolvedVast
                            taskHandler.taskCompleted()
                        } else {
                            taskHandler.taskFailed("Tag is required.")
                        }
                    }

                    // The extensions are not used; only the error message is logged and counted as
                    // a failure.
                    override fun onFailedToParse(error: VideoAdLoadError, extensions: List<Extension>) {
                        reportVastParseError(resourceRequest.adCallId, error.message)
                        taskHandler.taskFailed(error.message ?: "Failed to parse ResolvedVast.")
                    }
                }, enableDiskCache)
            } else {
                taskHandler.taskFailed("Source is not instance of VastRequestSource.")
            }
        }
    }

    /**
     * Nothing is logged without an ad call id. A null message is recorded as "Unknown error".
     */
    private fun reportImageLoadError(adCallId: String?, imageUrl: String?, errorMessage: String?) {
        if (adCallId == null) return
        val error = errorMessage ?: "Unknown error"
        AdDebuggerEventStore.logAdCallEvent(adCallId, EventType.IMAGE_LOAD_ERROR, null, true) {
            JSONObject().apply {
                put("imageUrl", imageUrl)
                put("error", error)
            }.toString()
        }
    }

    private fun reportVastParseError(adCallId: String?, errorMessage: String?) {
        if (adCallId == null) return
        val error = errorMessage ?: "Unknown error"
        AdDebuggerEventStore.logAdCallEvent(adCallId, EventType.VAST_PARSE_ERROR, null, true) {
            JSONObject().apply {
                put("error", error)
            }.toString()
        }
    }
}
