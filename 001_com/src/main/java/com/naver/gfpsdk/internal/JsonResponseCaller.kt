/*
 * A network caller whose response body is parsed as JSON and turned into an AdDebuggerResponse.
 */
package com.naver.gfpsdk.internal

import com.naver.ads.deferred.CancellationToken
import com.naver.ads.network.BaseCaller
import org.json.JSONObject

/**
 * Decodes a JSON response body to an [AdDebuggerResponse] object.
 */
internal class JsonResponseCaller(
    requestFactory: AdDebuggerRequest.AdDebuggerRequestFactory,
    cancellationToken: CancellationToken?,
    tags: Map<Any, Any?>
) : BaseCaller<AdDebuggerResponse>(
    requestFactory,
    cancellationToken,
    tags
) {
    override fun unmarshalResponseBody(body: String): AdDebuggerResponse? {
        // JSONObject throws JSONException when the body is not a JSON object.
        return AdDebuggerResponse.createFromJSONObject(JSONObject(body))
    }
}
