package com.naver.gfpsdk.internal

import com.naver.ads.deferred.CancellationToken
import com.naver.ads.network.BaseCaller
import com.naver.ads.network.Caller
import org.json.JSONObject

/**
 * Calls an NDA ad's personalized API (a GET with the user's cookie, as the personalized
 * shopping request makes it) and reads the body as an AdResponse2.
 */
internal object AdCallFactory {

    @JvmStatic
    fun create(requestUrl: String, cancellationToken: CancellationToken?): Caller<AdResponse2> =
        AdResponseCaller(requestUrl, cancellationToken)

    private class AdResponseCaller(requestUrl: String, cancellationToken: CancellationToken?) :
        BaseCaller<AdResponse2>(
            PersonalizedShoppingRequest.PersonalizedShoppingRequestFactory(requestUrl),
            cancellationToken,
            mapOf()
        ) {
        override fun unmarshalResponseBody(body: String): AdResponse2 =
            AdResponse2.createFromJSONObject(JSONObject(body))
    }
}
