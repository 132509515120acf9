/*
 * Describes a GET request for a video ad schedule, built by a factory that pairs fixed schedule
 * parameters with each caller's cancellation token. The URL is the GFP server base plus one path
 * segment and five query parameters taken from the parameter object. The finished properties are
 * wrapped in an already-resolved Deferred.
 */
package com.naver.gfpsdk.internal

import android.net.Uri
import com.naver.ads.Nas
import com.naver.ads.deferred.CancellationToken
import com.naver.ads.deferred.Deferred
import com.naver.ads.deferred.Deferrer
import com.naver.ads.network.BaseRequest
import com.naver.ads.network.Request
import com.naver.ads.network.raw.HttpMethod
import com.naver.ads.network.raw.HttpRequestProperties
import com.naver.ads.network.raw.HttpUrlBuilder
import com.naver.ads.util.Validate
import com.naver.gfpsdk.Gfp
import com.naver.gfpsdk.VideoAdScheduleParam

/**
 * As a data class, two requests with equal parameters and equal tokens compare equal.
 */
internal data class VideoScheduleRequest(
    val videoAdScheduleParam: VideoAdScheduleParam,
    override val cancellationToken: CancellationToken?
) : BaseRequest(cancellationToken) {

    /**
     * Evaluated once when the request object is constructed, so the server URL and user agent are
     * read at that moment rather than when the request is sent.
     */
    override val rawRequestProperties: Deferred<HttpRequestProperties> = run {
        val url: Uri = Validate.checkNotNull(
            HttpUrlBuilder.from(Gfp.Api.getGfpServerUrl())
                .addPathSegments(PATH)
                .addQueryParam(PARAM_AD_SCHEDULE_ID, videoAdScheduleParam.adScheduleId)
                .addQueryParam(PARAM_POLICY, videoAdScheduleParam.adSchedulePolicy)
                .addQueryParam(PARAM_CHANNEL_TYPE, videoAdScheduleParam.channelType)
                .addQueryParam(PARAM_DURATION, videoAdScheduleParam.duration)
                .addQueryParam(PARAM_START_OFFSET, videoAdScheduleParam.contentStartOffset)
                .toUri()
        )
        val requestProperties = HttpRequestProperties.Builder()
            .uri(url)
            .method(HttpMethod.GET)
            .headers("User-Agent" to Nas.getUserAgent())
            .callTimeoutMillis(TIMEOUT_MILLIS)
            .build()

        Deferrer.forResult(requestProperties)
    }

    /**
     * Holds only the parameters; each create call returns a new request, so every attempt can
     * carry its own cancellation token.
     */
    class VideoScheduleRequestFactory(
        private val videoAdScheduleParam: VideoAdScheduleParam
    ) : Request.Factory {

        override fun create(cancellationToken: CancellationToken?): Request {
            return VideoScheduleRequest(videoAdScheduleParam, cancellationToken)
        }
    }

    companion object {
        private const val PATH = "vas"
        private const val TIMEOUT_MILLIS = 5000 // 5 seconds

        private const val PARAM_AD_SCHEDULE_ID = "vsi" // Ad Schedule Id
        private const val PARAM_POLICY = "rl" // Ad Schedule Policy
        private const val PARAM_CHANNEL_TYPE = "ct" // Channel Type
        private const val PARAM_DURATION = "vcl" // Content Duration
        private const val PARAM_START_OFFSET = "so" // Content Start Offset
    }
}
