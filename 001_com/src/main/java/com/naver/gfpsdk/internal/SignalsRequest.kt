package com.naver.gfpsdk.internal

import com.naver.ads.deferred.CancellationToken
import com.naver.ads.network.BaseCaller
import com.naver.ads.network.Request
import org.json.JSONObject

/**
 * The initialization call: sends the request that the factory builds and decodes the body to an
 * [InitializationResponse].
 */
internal class SignalsRequest(
    requestFactory: Request.Factory,
    cancellationToken: CancellationToken?,
    tags: Map<Any, Any?>
) : BaseCaller<InitializationResponse>(
    requestFactory,
    cancellationToken,
    tags
) {
    override fun unmarshalResponseBody(body: String): InitializationResponse? {
        return InitializationResponse.createFromJSONObject(JSONObject(body))
    }
}
