/*
 * Connects personalized shopping requests to the shared network caller, supplying only the step
 * that turns the raw response body into a PersonalizedShoppingResponse.
 */
package com.naver.gfpsdk.internal

import com.naver.ads.deferred.CancellationToken
import com.naver.ads.network.BaseCaller
import org.json.JSONObject

internal class ResponseCaller(
    requestFactory: PersonalizedShoppingRequest.PersonalizedShoppingRequestFactory,
    cancellationToken: CancellationToken?,
    tags: Map<Any, Any?>,
) : BaseCaller<PersonalizedShoppingResponse>(requestFactory, cancellationToken, tags) {
    public override fun unmarshalResponseBody(body: String): PersonalizedShoppingResponse? {
        // The JSONObject constructor throws JSONException on a body that is not valid JSON.
        return PersonalizedShoppingResponse.createFromJSONObject(JSONObject(body))
    }
}
