/*
 * Sends a single video ad schedule request and reports the outcome to a GfpVideoAdScheduleManager.
 * The caller is built at construction with a cancellation token, and execute enqueues it once. Its
 * callback turns a non-empty schedule into adScheduleLoaded and every other outcome into
 * adScheduleError. destroy cancels that token, which the request shares.
 */
package com.naver.gfpsdk

import androidx.annotation.VisibleForTesting
import com.naver.ads.NasLogger
import com.naver.ads.deferred.CancellationTokenSource
import com.naver.ads.network.Caller
import com.naver.ads.network.RequestException
import com.naver.ads.network.Response
import com.naver.ads.network.UnmarshallException
import com.naver.gfpsdk.internal.CallerFactory
import com.naver.gfpsdk.internal.VideoScheduleCaller
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

internal class VideoScheduleProcessor(
    videoAdScheduleParam: VideoAdScheduleParam,
    private val videoAdScheduleManager: GfpVideoAdScheduleManager
) {
    private val cancellationTokenSource = CancellationTokenSource()
    /**
     * Must be declared before videoScheduleCaller: property initializers run top to bottom, so the
     * token already exists when the caller is created.
     */
    private val cancellationToken = cancellationTokenSource.token
    private val executed = AtomicBoolean(false)

    @VisibleForTesting
    internal val videoScheduleCaller: VideoScheduleCaller =
        CallerFactory.createVideoScheduleCaller(videoAdScheduleParam, cancellationToken)

    @Throws(IllegalStateException::class)
    fun execute() {
        // The atomic swap lets exactly one call enqueue, even across threads; every later call
        // throws.
        if (!executed.compareAndSet(false, true)) {
            throw IllegalStateException("You have already requested the VideoSchedule.")
        }
        videoScheduleCaller.enqueue(object : Caller.Callback<VideoScheduleResponse> {
            override fun onResponse(caller: Caller<VideoScheduleResponse>, response: Response<VideoScheduleResponse>) {
                // A response with no ad breaks is reported as an error, not as a loaded schedule.
                val videoAdSchedule = response.body.takeUnless { it.adBreaks.isEmpty() }

                if (videoAdSchedule != null) {
                    videoAdScheduleManager.adScheduleLoaded(videoAdSchedule)
                } else {
                    NasLogger.w(LOG_TAG, "videoAdSchedule is empty.")
                    videoAdScheduleManager.adScheduleError(
                        GfpError.invoke(
                            GfpErrorType.VIDEO_SCHEDULE_REQUEST_ERROR,
                            "GFP_AD_SCHEDULE_EMPTY",
                            "videoAdSchedule is empty."
                        )
                    )
                }
            }

            override fun onFailure(caller: Caller<VideoScheduleResponse>, exception: Exception) {
                videoAdScheduleManager.adScheduleError(
                    GfpError.invoke(
                        GfpErrorType.VIDEO_SCHEDULE_REQUEST_ERROR,
                        when {
                            // A RequestException maps to a server error, unmarshalling or
                            // cancellation to an internal error, and any other exception to a
                            // network error.
                            exception is RequestException -> "GFP_SERVER_ERROR"
                            exception is UnmarshallException || exception is CancellationException -> "GFP_INTERNAL_ERROR"
                            else -> "GFP_NETWORK_ERROR"
                        },
                        exception.message
                    )
                )
            }
        })
    }

    fun destroy() {
        cancellationTokenSource.cancel()
    }

    companion object {
        private val LOG_TAG = VideoScheduleProcessor::class.java.simpleName
    }
}
