// Stand-in for the base library's HttpRequest (com.naver.ads.network.raw): written from the callers in this project.
package com.naver.ads.network.raw

import com.naver.ads.deferred.CancellationToken

/** One request about to go out; cancelling the token aborts it. */
class HttpRequest(
    val properties: HttpRequestProperties,
    internal val cancellationToken: CancellationToken? = null,
)
