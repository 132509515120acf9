/*
 * Parses a video schedule response body as a JSON object to build a VideoScheduleResponse;
 * BaseCaller handles the rest.
 */
package com.naver.gfpsdk.internal

import com.naver.ads.deferred.CancellationToken
import com.naver.ads.network.BaseCaller
import com.naver.gfpsdk.VideoScheduleResponse
import org.json.JSONObject

internal class VideoScheduleCaller(
    requestFactory: VideoScheduleRequest.VideoScheduleRequestFactory,
    cancellationToken: CancellationToken?,
    tags: Map<Any, Any?>
) : BaseCaller<VideoScheduleResponse>(requestFactory, cancellationToken, tags) {

    /**
     * The JSONObject constructor throws JSONException when the body is not a JSON object.
     */
    override fun unmarshalResponseBody(body: String): VideoScheduleResponse? {
        val `object` = JSONObject(body)
        return VideoScheduleResponse.createFromJSONObject(`object`)
    }
}
