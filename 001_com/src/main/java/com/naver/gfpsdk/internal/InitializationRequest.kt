/*
 * Builds the POST request that sends SDK startup data as JSON to the GFP server path is/v2. The
 * endpoint and the whole body are computed in init and wrapped in an already-completed Deferred,
 * so all values are read when the request is constructed, not when it is sent. The body has three
 * parts: a providers array, a configs object of ad request timeouts and a context object of
 * publisher, app, device and SDK fields. RequestFactory builds each request from the current
 * InternalGfpSdk.sdkProperties. Through putJsonValue, a missing value is sent as "UNKNOWN" instead
 * of being dropped; serviceCd is the one field left out when it is empty.
 */
package com.naver.gfpsdk.internal

import com.naver.ads.Nas
import com.naver.ads.deferred.CancellationToken
import com.naver.ads.deferred.Deferred
import com.naver.ads.deferred.Deferrer
import com.naver.ads.network.BaseRequest
import com.naver.ads.network.Request
import com.naver.ads.network.raw.HttpHeaders
import com.naver.ads.network.raw.HttpMethod
import com.naver.ads.network.raw.HttpRequestProperties
import com.naver.ads.network.raw.HttpUrlBuilder
import com.naver.ads.util.Validate
import com.naver.gfpsdk.Gfp
import com.naver.gfpsdk.properties.SdkProperties
import org.json.JSONArray
import org.json.JSONObject

internal data class InitializationRequest(
    val sdkProperties: SdkProperties,
    override val cancellationToken: CancellationToken?
) : BaseRequest(cancellationToken) {

    /**
     * Reads InternalGfpSdk.sdkProperties on each create call, so every new request carries the
     * properties in effect at that moment.
     */
    class RequestFactory : Request.Factory {

        override fun create(cancellationToken: CancellationToken?): Request {
            return InitializationRequest(InternalGfpSdk.sdkProperties, cancellationToken)
        }
    }

    override val rawRequestProperties: Deferred<HttpRequestProperties>

    init {
        // The endpoint is the GFP server base URL with the segments is and v2 appended, checked to
        // be non-null before it is used.
        val endpoint = Validate.checkNotNull(
            HttpUrlBuilder
                .from(Gfp.Api.getGfpServerUrl())
                .addPathSegments(API_PATH)
                .toUri()
        )
        // createRequestBody can use sdkProperties here because primary-constructor properties are
        // set before the init block runs.
        rawRequestProperties = Deferrer.forResult(
            HttpRequestProperties.Builder()
                .uri(endpoint)
                .method(HttpMethod.POST)
                .headers(
                    HttpHeaders().put(
                        "Content-Type",
                        "application/json;charset=UTF-8"
                    )
                )
                .body(createRequestBody())
                .build()
        )
    }

    private fun createRequestBody(): JSONObject {
        val applicationProperties = Nas.getApplicationProperties()
        val deviceProperties = Nas.getDeviceProperties()
        // The providers array gets one {"type": label} object for each configured provider whose
        // c2sRenderType is non-null; with three configurations, one of which has no render type,
        // it holds two entries.
        return JSONObject().apply {

            // Elements
            put(providersKey, JSONArray().apply {
                // Providers
                AdProviderManager.providerConfigurations
                    .mapNotNull { it.providerType.c2sRenderType?.label }
                    .forEach { providerName ->
                        put(JSONObject().apply {
                            // Type
                            putJsonValue(typeKey, providerName)
                        })
                    }
            })

            // Each timeout passes through putJsonValue, so a numeric value is sent as its string
            // form and a null one as "UNKNOWN".
            JSONObject().apply {
                // Ad request timeout
                putJsonValue(bannerAdRequestTimeoutKey, sdkProperties.bannerAdRequestTimeout)
                putJsonValue(videoAdRequestTimeoutKey, sdkProperties.videoAdRequestTimeout)
                putJsonValue(unifiedAdRequestTimeoutKey, sdkProperties.unifiedAdRequestTimeout)
                putJsonValue(rewardedAdRequestTimeoutKey, sdkProperties.rewardedAdRequestTimeout)
                putJsonValue(interstitialAdRequestTimeoutKey, sdkProperties.interstitialAdRequestTimeout)
            }.also {
                put(configsKey, it)
            }

            JSONObject().apply {
                // Publisher CD
                putJsonValue(publisherCdKey, GfpSdkConfig.PUBLISHER_CD_FLAG.value)

                // Service CD
                val serviceCd = GfpSdkConfig.SERVICE_CD_FLAG.value.takeIf { it.isNotEmpty() }
                // putOpt with a null value adds nothing, so serviceCd is missing from the context
                // when the flag is empty, unlike the other context fields, which fall back to
                // "UNKNOWN".
                putOpt(serviceCdKey, serviceCd)

                // NAC
                putJsonValue(nacKey, NacStorage.loadNac())

                // OS
                putJsonValue(osKey, osName)

                // OS version
                putJsonValue(osVersionKey, deviceProperties.osVersion)

                // Application name
                putJsonValue(appNameKey, applicationProperties.name)

                // Application version
                putJsonValue(appVersionKey, applicationProperties.version)

                // SDK version
                putJsonValue(sdkVersionKey, sdkProperties.sdkVersion)

                // Bundle ID
                putJsonValue(bundleKey, applicationProperties.packageName)

                // Manufacturer
                putJsonValue(manufacturerKey, deviceProperties.manufacturer)

                // Device model
                putJsonValue(deviceModelKey, deviceProperties.deviceModel)

                // Network type
                putJsonValue(networkTypeKey, deviceProperties.networkType.categorizedName)

                // Carrier
                putJsonValue(carrierKey, deviceProperties.networkCarrierName)

                // Locale
                putJsonValue(localeKey, deviceProperties.locale)

                // Country
                putJsonValue(countryKey, deviceProperties.country)

                // Screen width
                putJsonValue(screenWidthKey, deviceProperties.screenWidth)

                // Screen height
                putJsonValue(screenHeightKey, deviceProperties.screenHeight)

                // Density
                putJsonValue(densityKey, deviceProperties.displayMetricsDensity)
            }.also {
                // The context object is nested under its own key, not merged into the top level.
                put(contextKey, it)
            }
        }
    }

    /**
     * Every value is stored as a string: strings go as they are, other types through toString, so
     * a density of 2.75 becomes "2.75", and null becomes UNKNOWN_VALUE.
     */
    private fun JSONObject.putJsonValue(name: String, value: Any?) {
        (value?.let {
            if (it is String) put(name, it) else put(name, it.toString())
        } ?: put(name, UNKNOWN_VALUE))
    }

    companion object {

        /**
         * Added to the server URL as path segments when the endpoint is built.
         */
        const val API_PATH = "is/v2"
        /**
         * Stored by putJsonValue for any null value.
         */
        const val UNKNOWN_VALUE = "UNKNOWN"

        // OS
        const val osName = "Android"

        /**
         * The key names below are the exact JSON field names the server receives; renaming one
         * changes the request body.
         */
        const val providersKey = "providers"
        const val typeKey = "type"

        /**
         * Keys for the timeout object and the five timeouts inside it.
         */
        const val configsKey = "configs"
        const val bannerAdRequestTimeoutKey = "bannerAdRequestTimeout"
        const val videoAdRequestTimeoutKey = "videoAdRequestTimeout"
        const val unifiedAdRequestTimeoutKey = "unifiedAdRequestTimeout"
        const val rewardedAdRequestTimeoutKey = "rewardedAdRequestTimeout"
        const val interstitialAdRequestTimeoutKey = "interstitialAdRequestTimeout"

        /**
         * Key of the context object, followed by the keys of the fields inside it.
         */
        const val contextKey = "context"
        const val publisherCdKey = "publisherCd"
        const val serviceCdKey = "serviceCd"
        const val osKey = "os"
        const val osVersionKey = "osVersion"
        const val appNameKey = "appName"
        const val appVersionKey = "appVersion"
        const val sdkVersionKey = "sdkVersion"
        const val bundleKey = "bundle"
        const val manufacturerKey = "manufacturer"
        const val deviceModelKey = "deviceModel"
        const val networkTypeKey = "networkType"
        const val carrierKey = "carrier"
        const val localeKey = "locale"
        const val countryKey = "country"
        const val screenWidthKey = "screenWidth"
        const val screenHeightKey = "screenHeight"
        const val densityKey = "density"

        const val nacKey = "nac"
    }
}
