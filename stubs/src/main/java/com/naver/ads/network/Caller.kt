// Stand-in for the base library's Caller (com.naver.ads.network): written from the callers in this project.
package com.naver.ads.network

import com.naver.ads.deferred.Deferred
import com.naver.ads.network.raw.HttpRequest

/** Runs one request, either synchronously ([execute]) or in the background ([enqueue]). */
interface Caller<T> {

    /** The request as sent; holds null if the call failed before sending. */
    val rawRequest: Deferred<HttpRequest>

    /** Callbacks come on the main thread. */
    fun enqueue(callback: Callback<T>)

    /** Blocks; must not run on the main thread. */
    fun execute(): Response<T>

    interface Callback<T> {
        fun onPreRequest(rawRequest: HttpRequest) {}

        fun onResponse(caller: Caller<T>, response: Response<T>)

        fun onFailure(caller: Caller<T>, exception: Exception)
    }
}
