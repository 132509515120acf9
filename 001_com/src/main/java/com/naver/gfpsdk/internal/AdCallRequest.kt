/*
 * Builds the HTTP GET request for an ad call to the GFP server. Its URI carries the ad unit, page,
 * user, device, advertising, consent and provider-signal values as query parameters. The request
 * resolves its properties lazily: it fetches advertising properties from Nas, then, on the
 * background executor, waits for the signals bundle and builds the URI through buildUriWithSignals
 * and buildRequestUri. It then adds headers and a call timeout. When fetching advertising
 * properties or signals fails, the code uses empty values instead, so a URI is still produced.
 */
package com.naver.gfpsdk.internal

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import com.naver.ads.Nas
import com.naver.ads.deferred.CancellationToken
import com.naver.ads.deferred.Deferred
import com.naver.ads.deferred.DeferredCompletionSource
import com.naver.ads.deferred.DeferredExecutors
import com.naver.ads.deferred.Deferrer
import com.naver.ads.network.BaseRequest
import com.naver.ads.network.Request
import com.naver.ads.network.raw.HttpHeaders
import com.naver.ads.network.raw.HttpMethod
import com.naver.ads.network.raw.HttpRequestProperties
import com.naver.ads.network.raw.HttpUrlBuilder
import com.naver.ads.persistence.NasConsentFlags
import com.naver.ads.properties.AdvertisingProperties
import com.naver.ads.util.BooleanUtils
import com.naver.ads.util.Validate
import com.naver.gfpsdk.AdParam
import com.naver.gfpsdk.Gfp
import com.naver.gfpsdk.mediation.ProviderType
import com.naver.gfpsdk.mediation.RtbProviderConfiguration
import com.naver.gfpsdk.mediation.SignalData

/**
 * An immutable request built by AdCallRequestFactory. The ad parameters, the pending signals
 * bundle and the caching flag are all the state it needs to build its HTTP properties later.
 */
internal data class AdCallRequest(
    val adParam: AdParam,
    val signalsBundleDeferred: Deferred<Bundle>,
    override val cancellationToken: CancellationToken?,
    val isCallForCaching: Boolean,
) : BaseRequest(cancellationToken) {

    /**
     * Every read returns the same Deferred, because it comes from the lazy below. The first read
     * is what starts the advertising lookup and the URI build.
     */
    override val rawRequestProperties: Deferred<HttpRequestProperties>
        get() = rawRequestPropertiesLazy.value

    /**
     * Lazy means the work runs at most once per instance, and only when first read, not at
     * construction. The continuation runs on the background executor because
     * buildRequestProperties blocks while awaiting the signals bundle. It receives the advertising
     * Deferred even when that Deferred has failed.
     */
    private val rawRequestPropertiesLazy: Lazy<Deferred<HttpRequestProperties>> = lazy {
        Nas.getAdvertisingProperties().continueWith({ deferred ->
            buildRequestProperties(this@AdCallRequest, deferred)
        }, DeferredExecutors.BACKGROUND_EXECUTOR)
    }

    /**
     * Each create call makes a new AdCallRequest with its own cancellation token, but all of them
     * share this one signals Deferred and the same AdParam. isCallForCaching defaults to false.
     */
    class AdCallRequestFactory(
        private val adParam: AdParam,
        private val signalsBundle: Deferred<Bundle>,
        private val isCallForCaching: Boolean = false
    ) : Request.Factory {
        override fun create(cancellationToken: CancellationToken?): Request {
            return AdCallRequest(adParam, signalsBundle, cancellationToken, isCallForCaching)
        }
    }

    companion object {

        const val PLATFORM_NAME = "Android"
        const val GFP_PATH_SEGMENT = "gfp/v1"
        const val AP_PREFIX = "gfp_ap"
        /**
         * This value is passed to the request builder in buildRequestProperties, so each call has
         * a 5,000 ms timeout.
         */
        const val CALL_TIMEOUT_MILLIS = 5_000
        /**
         * Sent under the ivt key only together with a non-blank app set id.
         */
        const val IVT_APP_SET_ID_TYPE = 2

        // PARAM : Essential
        const val PARAM_AD_UNIT_ID = "u"

        // PARAM : Android
        const val PARAM_SDK_VERSION = "sv"
        const val PARAM_SDK_NAME = "sn"
        const val PARAM_APP_VERSION = "av"
        const val PARAM_APP_NAME = "an"

        // PARAM : User
        const val PARAM_YEAR_OF_BIRTH = "yob"
        const val PARAM_GENDER = "g"
        const val PARAM_USER_LANGUAGE = "ul"
        const val PARAM_USER_COUNTRY = "uct"

        // PARAM : Device (mix user)
        const val PARAM_DEVICE_LANGUAGE = "dl"
        const val PARAM_DEVICE_LATITUDE = "dlt"
        const val PARAM_DEVICE_LONGITUDE = "dln"
        const val PARAM_DEVICE_IP = "dip"
        const val PARAM_DEVICE_MANUFACTURER = "dmk"
        const val PARAM_DEVICE_MODEL = "dmd"
        const val PARAM_DISPLAY_DENSITY = "ddt"
        const val PARAM_SCREEN_HEIGHT = "dh"
        const val PARAM_SCREEN_WIDTH = "dw"
        const val PARAM_CARRIER = "dcrr"

        // PARAM : Advertiser
        const val PARAM_USER_ID = "uid"
        const val PARAM_LIMIT_AD_TRACKING = "oo"
        const val PARAM_ADVERTISER_ID = "ai"

        // PARAM : Parameter
        const val PARAM_REFERER = "r"
        const val PARAM_CURRENT_PAGE = "c"
        const val PARAM_CUSTOM = "p"
        const val PARAM_CUSTOM_STRING = "pp"

        // Ad parameters
        const val PARAM_SEQUENCE = "seq"
        const val PARAM_VSI = "vsi"
        const val PARAM_VRI = "vri"
        const val PARAM_VCL = "vcl"
        const val PARAM_VSD = "vsd"
        const val PARAM_VRR = "vrr"
        const val PARAM_BLOCK_ADVERTISER = "ba"
        const val PARAM_BLOCK_EXTENSION = "bx"

        // IVT
        const val PARAM_APP_SET_ID = "iv"
        const val PARAM_IVT = "ivt"

        // etc
        const val PARAM_TIMESTAMP = "t"
        const val PARAM_OMID_PARTNER = "omp"
        const val PARAM_OMID_VERSION = "omv"
        const val PARAM_NETWORK_TYPE = "nt"

        // Content Info
        const val PARAM_CONTENT_INFO = "cti"

        // CCPA & GDPR & GPP
        const val PARAM_IAB_TCSTRING = "iabtcstring"
        const val PARAM_IAB_USPSTRING = "iabuspstring"
        const val PARAM_IAB_GPP_STRING = "iabgppstring"
        const val PARAM_IAB_GPP_SID = "iabgppsid"

        // Manage COPPA
        const val PARAM_TFUA = "tfua"
        const val PARAM_TFCD = "tfcd"

        // User properties
        const val PARAM_ABT = "abt"

        // Additional parameters
        const val PARAM_AAP = "aap"
        const val PARAM_USER_AGENT = "ua"
        const val PARAM_NID = "nid"
        const val PARAM_NC = "nc"
        const val PARAM_RCC = "rcc"
        const val PARAM_UTN = "utn"
        const val PARAM_UIM = "uim"
        const val PARAM_DC = "dc"

        /**
         * Blocks the calling thread twice: once awaiting advertising properties, and once while
         * collecting signals synchronously for the active RTB provider configurations. A thrown
         * exception or a null result gives the empty advertising properties. The collected bundle
         * goes into an already-completed Deferred, so the await in buildUriWithSignals returns at
         * once.
         */
        @WorkerThread
        internal fun buildUriBlocking(adParam: AdParam, context: Context): Uri {
            val adProperties = runCatching {
                Deferrer.await(Nas.getAdvertisingProperties())
                    ?: AdvertisingProperties.EMPTY_ADVERTISING_PROPERTIES
            }.getOrElse { AdvertisingProperties.EMPTY_ADVERTISING_PROPERTIES }

            val signalsBundleDeferred = DeferredCompletionSource<Bundle>().apply {
                trySetResult(
                    AdProviderManager.collectSignalsForProviders(
                        SignalData(context, adParam.adUnitId),
                        AdProviderManager
                            .activeProviderConfigurations
                            .filterIsInstance<RtbProviderConfiguration>()
                    )
                )
            }.deferred

            return buildUriWithSignals(adParam, adProperties, signalsBundleDeferred)
        }

        /**
         * Does not block. With empty advertising properties and an empty bundle, aap can hold at
         * most the APS and Prebid values from adParam.
         */
        internal fun buildUri(adParam: AdParam): Uri {
            val adProperties = AdvertisingProperties.EMPTY_ADVERTISING_PROPERTIES
            val signalsBundle = Bundle()
            return buildRequestUri(adParam, adProperties, signalsBundle)
        }

        /**
         * Must run off the main thread because it awaits the signals Deferred.
         */
        @WorkerThread
        fun buildUriWithSignals(
            adParam: AdParam,
            advertisingProperties: AdvertisingProperties,
            signalsBundleDeferred: Deferred<Bundle>,
            isCallForCaching: Boolean = false,
        ): Uri {
            // A null result or any exception gives an empty Bundle. Bundle-based provider signals
            // are then left out, and the URI is still built.
            val signalsBundle = runCatching {
                Deferrer.await(signalsBundleDeferred) ?: Bundle()
            }.getOrElse { Bundle() }

            return buildRequestUri(adParam, advertisingProperties, signalsBundle, isCallForCaching)
        }

        /**
         * Produces the pp value from the sequence alone.
         */
        @VisibleForTesting
        fun buildSequenceParameter(adParam: AdParam): String {
            val map = mutableMapOf<String, String>()
            // Only a sequence of zero or more is kept. For example, a sequence of 3 gives a map of
            // seq to "3", which is then formatted by getCustomParameterString. A null or negative
            // sequence leaves the map empty and returns "".
            adParam.sequence?.takeIf { it.toInt() >= 0 }?.let {
                map[PARAM_SEQUENCE] = it.toInt().toString()
            }
            return if (map.isEmpty()) "" else AdParam.getCustomParameterString(map)
        }

        /**
         * Visits every ProviderType and skips types whose paramKey is null. Each kept value
         * becomes "gfp_ap:<paramKey>,<Uri-encoded value>", and the entries are joined with ";".
         * For example, values "a b" and "c" under keys k1 and k2 give
         * "gfp_ap:k1,a%20b;gfp_ap:k2,c". With nothing kept, the result is "".
         */
        @VisibleForTesting
        fun buildProviderParameters(signalsBundle: Bundle, adParam: AdParam): String {
            return ProviderType.values()
                .mapNotNull { providerType ->
                    val paramKey = providerType.paramKey ?: return@mapNotNull null
                    // APS and Prebid values come from the ad parameters. Every other provider is
                    // looked up in the bundle by its enum name.
                    val signalValue = when (providerType) {
                        ProviderType.APS -> adParam.apsParameter
                        ProviderType.PREBID -> adParam.prebidParameter
                        else -> signalsBundle.getString(providerType.name)
                    }
                    // Null or blank values are dropped, so no empty entry gets into the list.
                    signalValue?.takeIf { it.isNotBlank() }?.let {
                        "$AP_PREFIX:" +
                            "$paramKey," +
                            Uri.encode(it)
                    }
                }
                .joinToString(";")
        }

        /**
         * Reads app, device, SDK, user and cache-store state at the moment of the call. Two URIs
         * built at different times can therefore differ, even for the same AdParam. Query
         * parameters are added in chain order.
         */
        private fun buildRequestUri(
            adParam: AdParam,
            advertisingProperties: AdvertisingProperties,
            signalsBundle: Bundle,
            callForCaching: Boolean = false,
        ): Uri {
            val appProperties = Nas.getApplicationProperties()
            val deviceProperties = Nas.getDeviceProperties()
            val sdkProperties = InternalGfpSdk.getSdkProperties2()
            val userProperties = InternalGfpSdk.getCurrentUserProperties()
            // The cache store supplies both the device IP and the request timestamp used below.
            val ipStore = InternalGfpSdk.getCacheStore()

            val uriBuilder: HttpUrlBuilder = HttpUrlBuilder.from(Gfp.Api.getGfpServerUrl())
                .addPathSegments(GFP_PATH_SEGMENT)
                .addQueryParam(PARAM_AD_UNIT_ID, adParam.adUnitId)
                .addQueryParam(PARAM_CONTENT_INFO, adParam.serializedContentInfo)
                .addQueryParam(PARAM_REFERER, adParam.getRefererPageUrl(false).ifEmpty { null })
                .addQueryParam(PARAM_CURRENT_PAGE, adParam.getCurrentPageUrl(false).ifEmpty { null })
                .addQueryParam(
                    PARAM_CUSTOM,
                    (userProperties.customParameter + adParam.customParam).let {
                        // The user-level custom parameters come first and the ad's own come
                        // second. In a Kotlin map merge the right side wins, so for a key present
                        // in both, the ad's value is sent.
                        AdParam.getCustomParameterString(it)
                    }
                )
                .also { urlBuilder ->
                    val sequenceParameter = buildSequenceParameter(adParam)
                    // pp is added only when a valid sequence exists. An empty string is never
                    // sent.
                    if (sequenceParameter.isNotEmpty()) {
                        urlBuilder.addQueryParam(PARAM_CUSTOM_STRING, sequenceParameter)
                    }
                }
            // The chain ends by setting dc to 1 for a caching call and 0 otherwise. The URI from
            // toUri then passes through Validate.checkNotNull before it is returned.
            return uriBuilder
                .addQueryParam(
                    PARAM_AAP,
                    buildProviderParameters(signalsBundle = signalsBundle, adParam = adParam)
                )
                .addQueryParam(PARAM_VSI, adParam.vsi)
                .addQueryParam(PARAM_VRI, adParam.vri)
                .addQueryParam(PARAM_VCL, adParam.vcl)
                .addQueryParam(PARAM_VSD, adParam.vsd)
                .addQueryParam(PARAM_VRR, adParam.vrr)
                .addQueryParam(PARAM_BLOCK_ADVERTISER, adParam.blockAdvertiser)
                .addQueryParam(PARAM_BLOCK_EXTENSION, adParam.blockExtension)
                .addQueryParam(PARAM_ADVERTISER_ID, advertisingProperties.advertiserId)
                .addQueryParam(
                    PARAM_LIMIT_AD_TRACKING,
                    BooleanUtils.toZeroOrOneInt(advertisingProperties.isLimitAdTracking)
                )
                .addQueryParam(PARAM_SDK_VERSION, sdkProperties.sdkVersion)
                .addQueryParam(PARAM_SDK_NAME, PLATFORM_NAME)
                .addQueryParam(PARAM_APP_VERSION, appProperties.getVersion())
                .addQueryParam(PARAM_APP_NAME, appProperties.getName())
                .addQueryParam(PARAM_DEVICE_IP, ipStore.getDeviceIp())
                .addQueryParam(PARAM_USER_ID, userProperties.id)
                .addQueryParam(PARAM_YEAR_OF_BIRTH, userProperties.yob)
                .addQueryParam(PARAM_USER_COUNTRY, userProperties.country)
                .addQueryParam(PARAM_USER_LANGUAGE, userProperties.language)
                .addQueryParam(PARAM_GENDER, userProperties.gender?.code)
                .addQueryParam(PARAM_ABT, userProperties.abt)
                .addQueryParam(PARAM_DEVICE_LANGUAGE, deviceProperties.getLanguage())
                .addQueryParam(PARAM_DEVICE_LATITUDE, deviceProperties.getLocation()?.latitude)
                .addQueryParam(PARAM_DEVICE_LONGITUDE, deviceProperties.getLocation()?.longitude)
                .also { urlBuilder ->
                    advertisingProperties.appSetId?.takeIf { it.isNotBlank() }?.let { appSetId ->
                        urlBuilder.addQueryParam(PARAM_APP_SET_ID, appSetId)
                        // The app set id and the ivt type marker are added as a pair, and only
                        // when the id is not blank.
                        urlBuilder.addQueryParam(PARAM_IVT, IVT_APP_SET_ID_TYPE)
                    }
                }
                .addQueryParam(PARAM_DISPLAY_DENSITY, deviceProperties.getDisplayMetricsDensity())
                .addQueryParam(PARAM_SCREEN_HEIGHT, deviceProperties.getRealScreenHeightInPixels())
                .addQueryParam(PARAM_SCREEN_WIDTH, deviceProperties.getRealScreenWidthInPixels())
                .addQueryParam(PARAM_DEVICE_MANUFACTURER, deviceProperties.getManufacturer())
                .addQueryParam(PARAM_DEVICE_MODEL, deviceProperties.getDeviceModel())
                .addQueryParam(PARAM_CARRIER, deviceProperties.getNetworkCarrierName())
                .addQueryParam(PARAM_TIMESTAMP, ipStore.getRequestTimeMillis())
                .addQueryParam(PARAM_OMID_PARTNER, sdkProperties.omidPartnerName)
                .addQueryParam(PARAM_OMID_VERSION, sdkProperties.sdkVersion)
                .addQueryParam(
                    PARAM_NETWORK_TYPE,
                    deviceProperties.getNetworkType().getOrtbTypeNumber()
                )
                .also { urlBuilder ->
                    NasConsentFlags.getTcfTcString()?.takeIf { it.isNotBlank() }?.let {
                        // Each consent string is added only when it is present and not blank, so
                        // unset consent adds no parameter.
                        urlBuilder.addQueryParam(PARAM_IAB_TCSTRING, it)
                    }

                    NasConsentFlags.getUsPrivacyString()?.takeIf { it.isNotBlank() }?.let {
                        urlBuilder.addQueryParam(PARAM_IAB_USPSTRING, it)
                    }

                    NasConsentFlags.getGppString()?.takeIf { it.isNotBlank() }?.let {
                        urlBuilder.addQueryParam(PARAM_IAB_GPP_STRING, it)
                    }

                    NasConsentFlags.getGppSid()?.takeIf { it.isNotBlank() }?.let {
                        // Underscores in the GPP section id become commas. For example, "2_6" is
                        // sent as "2,6".
                        urlBuilder.addQueryParam(PARAM_IAB_GPP_SID, it.replace("_", ","))
                    }
                }
                .also { urlBuilder ->
                    userProperties.tagForChildDirectedTreatment?.let {
                        // These flags are three-state: null leaves the parameter out, true sends
                        // 1, and false sends 0. The under-age-of-consent flag below follows the
                        // same rule.
                        urlBuilder.addQueryParam(PARAM_TFCD, if (it) 1 else 0)
                    }
                    userProperties.tagForUnderAgeOfConsent?.let {
                        urlBuilder.addQueryParam(PARAM_TFUA, if (it) 1 else 0)
                    }
                }
                .addQueryParam(PARAM_USER_AGENT, Nas.getUserAgent())
                .addQueryParam(PARAM_NID, userProperties.contentId)
                .addQueryParam(PARAM_NC, NacStorage.loadNac())
                .addQueryParam(PARAM_RCC, adParam.rewardCustomParamString)
                .addQueryParam(PARAM_UTN, adParam.userToken)
                .addQueryParam(PARAM_UIM, adParam.uim)
                .addQueryParam(PARAM_DC, BooleanUtils.toZeroOrOneInt(callForCaching))
                .toUri()
                .let { Validate.checkNotNull(it) }
        }

        /**
         * Runs on the background executor from the lazy above. A failed advertising Deferred falls
         * back to the empty properties. Building the URI blocks until the request's signals
         * Deferred finishes.
         */
        private fun buildRequestProperties(
            request: AdCallRequest,
            advertisingDeferred: Deferred<AdvertisingProperties>
        ): HttpRequestProperties {
            val advertisingProperties = advertisingDeferred
                .takeIf { it.isSuccessful }
                ?.result
                ?: AdvertisingProperties.EMPTY_ADVERTISING_PROPERTIES
            val uri = buildUriWithSignals(
                request.adParam,
                advertisingProperties,
                request.signalsBundleDeferred,
                request.isCallForCaching
            )
            // The user agent goes both in the header and in the ua query parameter. The call
            // timeout is CALL_TIMEOUT_MILLIS.
            return HttpRequestProperties.Builder()
                .uri(uri)
                .method(HttpMethod.GET)
                .headers(HttpHeaders().apply {
                    // The Cookie header is added only when the current user properties hold a
                    // non-null cookie string.
                    put("User-Agent", Nas.getUserAgent())

                    // Cannot set the cookie if it has not been set in the GFP SDK.
                    InternalGfpSdk.getCurrentUserProperties().cookieString?.also { cookie ->
                        put("Cookie", cookie)
                    }
                })
                .callTimeoutMillis(CALL_TIMEOUT_MILLIS)
                .build()
        }
    }
}
