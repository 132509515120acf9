// Stand-in for the base library's Request (com.naver.ads.network): written from the callers in this project.
package com.naver.ads.network

import com.naver.ads.deferred.CancellationToken
import com.naver.ads.deferred.Deferred
import com.naver.ads.network.raw.HttpRequestProperties

/** A request: where it goes and what it sends, possibly worked out asynchronously. */
interface Request {

    val cancellationToken: CancellationToken?

    val rawRequestProperties: Deferred<HttpRequestProperties>

    interface Factory {
        fun create(cancellationToken: CancellationToken?): Request
    }
}
