/*
 * Builds the GET request for the ad debugger endpoint once the advertising id is known. On first
 * access, the request properties ask Nas for advertising properties. On the background executor
 * they then build a URL from the GFP server base, a fixed path and query parameters. The factory
 * makes a new request for each cancellation token.
 */
package com.naver.gfpsdk.internal

import com.naver.ads.Nas
import com.naver.ads.deferred.CancellationToken
import com.naver.ads.deferred.Deferred
import com.naver.ads.deferred.DeferredExecutors
import com.naver.ads.network.BaseRequest
import com.naver.ads.network.Request
import com.naver.ads.network.raw.HttpMethod
import com.naver.ads.network.raw.HttpRequestProperties
import com.naver.ads.network.raw.HttpUrlBuilder
import com.naver.ads.properties.AdvertisingProperties
import com.naver.ads.util.Validate
import com.naver.gfpsdk.Gfp

internal data class AdDebuggerRequest(
    override val cancellationToken: CancellationToken?
) : BaseRequest(cancellationToken) {

    companion object {
        const val PATH = "adDebugger/v1"
        const val QUERY_ADVERTISER_ID = "ai"
        const val QUERY_OS = "os"
        const val PLATFORM = "ANDROID"
        const val QUERY_PUBLISHER_CD = "publisherCd"
        const val QUERY_SDK_VERSION = "sdkVersion"
        const val QUERY_SERVICE_CD = "serviceCd"
    }

    class AdDebuggerRequestFactory : Request.Factory {
        override fun create(cancellationToken: CancellationToken?): Request {
            return AdDebuggerRequest(cancellationToken)
        }
    }

    /**
     * The lazy delegate starts the advertising lookup only when the properties are first read, and
     * every later read of this instance gets the same Deferred.
     */
    override val rawRequestProperties: Deferred<HttpRequestProperties> by lazy(RequestPropertiesProvider)

    private object RequestPropertiesProvider : Function0<Deferred<HttpRequestProperties>> {
        override fun invoke(): Deferred<HttpRequestProperties> = Nas.getAdvertisingProperties()
            .continueWith(
                ::buildRequestProperties,
                DeferredExecutors.BACKGROUND_EXECUTOR
            )

        // This runs whether or not the lookup succeeded, so a request is still built without an
        // advertising id.
        private fun buildRequestProperties(deferred: Deferred<AdvertisingProperties>): HttpRequestProperties {
            // Falls back to empty properties when the advertising id lookup failed
            val advertisingProperties = deferred.takeIf { it.isSuccessful }?.result
                ?: AdvertisingProperties.EMPTY_ADVERTISING_PROPERTIES
            val httpUrlBuilder = HttpUrlBuilder.from(Gfp.Api.getGfpServerUrl())
                .addPathSegments(PATH)
                .addQueryParam(QUERY_ADVERTISER_ID, advertisingProperties.advertiserId)
                .addQueryParam(QUERY_OS, PLATFORM)
                .addQueryParam(QUERY_PUBLISHER_CD, GfpSdkConfig.PUBLISHER_CD_FLAG.value)
                .addQueryParam(QUERY_SDK_VERSION, InternalGfpSdk.getSdkProperties().sdkVersion)
            // The service code is optional. With an empty flag the URL carries only ai, os,
            // publisherCd and sdkVersion.
            val serviceId = GfpSdkConfig.SERVICE_CD_FLAG.value
            if (serviceId.isNotEmpty()) {
                httpUrlBuilder.addQueryParam(QUERY_SERVICE_CD, serviceId)
            }
            // Guards against a null URI before it is handed to the request builder.
            val url = Validate.checkNotNull(httpUrlBuilder.toUri())
            return HttpRequestProperties.Builder()
                .uri(url)
                .method(HttpMethod.GET)
                .build()
        }
    }
}
