/*
 * Network caller for ad call responses: the response body is parsed into a JSONObject and turned
 * into an AdCallResponse, so a body that is not valid JSON makes parsing throw.
 */
package com.naver.gfpsdk.internal

import com.naver.ads.deferred.CancellationToken
import com.naver.ads.network.BaseCaller
import org.json.JSONObject

internal class AdResponseCaller(requestFactory: AdCallRequest.AdCallRequestFactory, cancellationToken: CancellationToken?, tags: Map<Any, Any?>) :
    BaseCaller<AdCallResponse>(requestFactory, cancellationToken, tags) {

    override fun unmarshalResponseBody(body: String): AdCallResponse? {
        val jsonObject = JSONObject(body)
        return AdCallResponse.createFromJSONObject(jsonObject)
    }
}
