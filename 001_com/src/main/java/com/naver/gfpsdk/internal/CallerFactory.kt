/*
 * Builds each network caller by pairing a caller class with its matching request factory, passing
 * the cancellation token and tags through unchanged. Every method defaults to no token and an
 * empty tag map. The ad response caller also receives a Deferred of the signals Bundle and a
 * caching flag, both of which go only into its request factory. The personalized shopping factory
 * takes a caller-supplied URL, and the default caller wraps arbitrary HttpRequestProperties.
 */
package com.naver.gfpsdk.internal

import android.os.Bundle
import com.naver.ads.deferred.CancellationToken
import com.naver.ads.deferred.Deferred
import com.naver.ads.network.DefaultCaller
import com.naver.ads.network.DefaultRequest
import com.naver.ads.network.raw.HttpRequestProperties
import com.naver.gfpsdk.AdParam
import com.naver.gfpsdk.VideoAdScheduleParam

object CallerFactory {
    @JvmStatic
    internal fun createSignalsRequest(
        cancellationToken: CancellationToken? = null,
        tags: Map<Any, Any?> = mapOf(),
    ): SignalsRequest {
        // The signals request gets InitializationRequest's factory rather than a factory of its
        // own.
        return SignalsRequest(
            InitializationRequest.RequestFactory(),
            cancellationToken,
            tags,
        )
    }

    @JvmStatic
    internal fun createAdResponseCaller(
        adParam: AdParam,
        signalsBundleDeferred: Deferred<Bundle>,
        cancellationToken: CancellationToken? = null,
        tags: Map<Any, Any?> = mapOf(),
        isCallForCaching: Boolean = false,
    ): AdResponseCaller {
        // The signals Deferred is handed to the factory unresolved, so any waiting on it happens
        // inside the request factory rather than here.
        return AdResponseCaller(
            AdCallRequest.AdCallRequestFactory(adParam, signalsBundleDeferred, isCallForCaching),
            cancellationToken,
            tags,
        )
    }

    @JvmStatic
    internal fun createVideoScheduleCaller(
        videoAdScheduleParam: VideoAdScheduleParam,
        cancellationToken: CancellationToken? = null,
        tags: Map<Any, Any?> = mapOf(),
    ): VideoScheduleCaller {
        return VideoScheduleCaller(
            VideoScheduleRequest.VideoScheduleRequestFactory(videoAdScheduleParam),
            cancellationToken,
            tags,
        )
    }

    @JvmStatic
    internal fun createAdDebuggerCaller(
        cancellationToken: CancellationToken? = null,
        tags: Map<Any, Any?> = mapOf(),
    ): JsonResponseCaller {
        return JsonResponseCaller(
            AdDebuggerRequest.AdDebuggerRequestFactory(),
            cancellationToken,
            tags,
        )
    }

    @JvmStatic
    internal fun createResponseCaller(
        requestUrl: String,
        cancellationToken: CancellationToken? = null,
        tags: Map<Any, Any?> = mapOf(),
    ): ResponseCaller {
        return ResponseCaller(
            PersonalizedShoppingRequest.PersonalizedShoppingRequestFactory(requestUrl),
            cancellationToken,
            tags,
        )
    }

    /**
     * JvmOverloads generates Java overloads that leave out the trailing token and tags.
     */
    @JvmStatic
    @JvmOverloads
    internal fun createDefaultCaller(
        httpRequestProperties: HttpRequestProperties,
        cancellationToken: CancellationToken? = null,
        tags: Map<Any, Any?> = mapOf(),
    ): DefaultCaller {
        return DefaultCaller(
            DefaultRequest.Factory(httpRequestProperties),
            cancellationToken,
            tags,
        )
    }
}
