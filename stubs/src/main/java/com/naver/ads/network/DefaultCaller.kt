// Stand-in for the base library's DefaultCaller (com.naver.ads.network): written from the callers in this project.
package com.naver.ads.network

import com.naver.ads.deferred.CancellationToken

/** Sends a plain request (a tracker GET); any 2xx answer succeeds, whatever the body. */
class DefaultCaller(
    requestFactory: Request.Factory,
    cancellationToken: CancellationToken?,
    tags: Map<out Any?, Any?>,
) : BaseCaller<DefaultResponse>(requestFactory, cancellationToken, tags) {

    override fun unmarshalResponseBody(body: String): DefaultResponse = DefaultResponse()
}
