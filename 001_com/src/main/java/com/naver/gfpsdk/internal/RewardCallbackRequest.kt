/*
 * Builds a GET request to a reward callback URL that carries the reward details in one query
 * parameter. The init block runs buildParams and encodeParams during construction, so the request
 * properties are ready at once as an already-resolved Deferred. buildParams merges fields of the
 * reward parameter with app properties and the SDK version. encodeParams joins the non-null
 * entries as key=value pairs and Base64-encodes the result. Factory creates a new request for each
 * cancellation token from one stored parameter.
 */
package com.naver.gfpsdk.internal

import android.util.Base64
import androidx.annotation.VisibleForTesting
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

internal class RewardCallbackRequest(
    rewardCallbackParam: RewardCallbackParam,
    override val cancellationToken: CancellationToken?,
) : BaseRequest(cancellationToken) {

    override val rawRequestProperties: Deferred<HttpRequestProperties>

    init {
        // The encoded parameters are added under query key k, and Validate.checkNotNull guards the
        // built URI against null.
        val uri = Validate.checkNotNull(
            HttpUrlBuilder.from(rewardCallbackParam.callbackUrl)
                .addQueryParam(KEY_PARAMS, encodeParams(rewardCallbackParam))
                .toUri()
        )

        rawRequestProperties = Deferrer.forResult(
            HttpRequestProperties.Builder()
                .uri(uri)
                .method(HttpMethod.GET)
                .headers(HttpHeaders().put("Content-Type", "application/json;charset=UTF-8"))
                .build()
        )
    }

    @VisibleForTesting
    fun buildParams(rewardCallbackParam: RewardCallbackParam): Map<String, Any?> {
        val props = Nas.applicationProperties
        val sdkProps = InternalGfpSdk.sdkProperties
        // Map insertion order fixes the order of pairs in the encoded string; the system name is
        // always Android.
        return mapOf(
            KEY_RID to rewardCallbackParam.rid,
            KEY_RT to rewardCallbackParam.rt,
            KEY_APP_VERSION to props.version,
            KEY_APP_NAME to props.name,
            KEY_URL to rewardCallbackParam.url,
            KEY_APP_PACKAGE_NAME to rewardCallbackParam.appPackageName,
            KEY_PI to rewardCallbackParam.pi,
            KEY_CID to rewardCallbackParam.cid,
            KEY_CRID to rewardCallbackParam.crid,
            KEY_SYSTEM_NAME to "Android",
            KEY_SDK_VERSION to sdkProps.sdkVersion,
            KEY_STN to rewardCallbackParam.stn,
        )
    }

    @VisibleForTesting
    fun encodeParams(rewardCallbackParam: RewardCallbackParam): String {
        val queryPairs = buildParams(rewardCallbackParam)
        // Null entries are dropped rather than sent as text, and the rest are joined in map order;
        // for example, rid=1 and rt=2 give rid=1&rt=2.
        val queryString = queryPairs
            .filter { it.value != null }
            .map { (key, value) -> "${key}=${value}" }
            .joinToString(separator = PARAM_SEPARATOR)

        // The URL-safe alphabet, no padding and no line breaks keep the result usable as a single
        // query value; the bytes are the UTF-8 encoding of the joined string.
        return Base64.encodeToString(
            queryString.toByteArray(),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
    }

    internal class Factory(private val rewardCallbackParam: RewardCallbackParam) : Request.Factory {
        override fun create(cancellationToken: CancellationToken?): Request =
            RewardCallbackRequest(rewardCallbackParam, cancellationToken)
    }

    companion object {
        private const val PARAM_SEPARATOR = "&"
        private const val KEY_RID = "rid"
        private const val KEY_RT = "rt"
        private const val KEY_APP_VERSION = "av"
        private const val KEY_APP_NAME = "an"
        private const val KEY_URL = "u"
        private const val KEY_APP_PACKAGE_NAME = "apn"
        private const val KEY_PI = "pi"
        private const val KEY_CID = "cid"
        private const val KEY_CRID = "crid"
        private const val KEY_SYSTEM_NAME = "sn"
        private const val KEY_SDK_VERSION = "sv"
        private const val KEY_STN = "stn"
        private const val KEY_PARAMS = "k"
    }
}
