/*
 * Fires ad event trackers by marking them played and sending a GET request in the background.
 * Failures while building the request are swallowed, so nothing is sent.
 */
package com.naver.gfpsdk.internal

import android.net.Uri
import com.naver.ads.Nas
import com.naver.ads.deferred.Deferrer
import com.naver.ads.network.raw.HttpMethod
import com.naver.ads.network.raw.HttpRequestProperties

object TrackerSender {
    @JvmStatic
    fun sendAll(trackers: List<AdEventTracker>) {
        trackers.forEach(::send)
    }

    @JvmStatic
    fun send(tracker: AdEventTracker) {
        tracker.takeIf { !it.isCompleted() || !it.isReady() }?.run {
            play()
            // The label takes precedence over the URI when it is present.
            sendGetRequest(label ?: uri)
        }
    }

    @JvmStatic
    fun sendGetRequest(uri: String) {
        uri
            .runCatching {
                HttpRequestProperties.Builder()
                    .uri(Uri.parse(this))
                    .method(HttpMethod.GET)
                    .headers("User-Agent" to Nas.getUserAgent())
                    .build()
                    .let(CallerFactory::createDefaultCaller)
            }
            .getOrNull()
            ?.run {
                // Only the call itself runs off the calling thread. Its result is not used.
                Deferrer.callInBackground { execute() }
            }
    }
}
