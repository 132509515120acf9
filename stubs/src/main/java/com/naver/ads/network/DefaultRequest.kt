// Stand-in for the base library's DefaultRequest (com.naver.ads.network): written from the callers in this project.
package com.naver.ads.network

import com.naver.ads.deferred.CancellationToken
import com.naver.ads.deferred.Deferred
import com.naver.ads.deferred.Deferrer
import com.naver.ads.network.raw.HttpRequestProperties

/** A request with properties known up front. */
class DefaultRequest(
    properties: HttpRequestProperties,
    cancellationToken: CancellationToken?,
) : BaseRequest(cancellationToken) {

    override val rawRequestProperties: Deferred<HttpRequestProperties> = Deferrer.forResult(properties)

    class Factory(private val properties: HttpRequestProperties) : Request.Factory {
        override fun create(cancellationToken: CancellationToken?): Request = DefaultRequest(properties, cancellationToken)
    }
}
