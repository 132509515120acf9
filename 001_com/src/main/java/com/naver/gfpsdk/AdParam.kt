package com.naver.gfpsdk

import android.content.Context
import android.net.Uri
import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import com.naver.ads.NasLogger
import com.naver.ads.deferred.Deferrer
import com.naver.gfpsdk.internal.AdCallRequest
import java.io.Serializable

/**
 * A class that represents the corresponding ad parameters.
 */
class AdParam private constructor(val builder: Builder) : Serializable {
    companion object {
        private val TAG = AdParam::class.java.simpleName
        private const val EMPTY = ""
        /**
         * Keys listed here stay in toMap() output even when their value is null or empty.
         */
        internal val COMMON_KEYS = setOf(
            "adUnitId",
            "customParam",
            "currentPageUrl",
            "refererPageUrl",
            "keywords",
            "rewardCustomParam",
            "userToken",
        )

        /**
         * This method is equivalent to [fetchAdCallQuery].
         * @param adParam The [AdParam] from which to generate the Ad call query request.
         * @param context [Context]
         * @return Returns a [Result] class that represents a success containing a [Uri]
         * or failure with an exception.
         */
        fun resolveAdCallQuery(adParam: AdParam, context: Context, callback: Callback): Result<Uri> {
            // Exceptions from building the URI are caught. The callback gets onFailure, or
            // onSuccess when the URI has an encoded query. A successful URI with a null query
            // triggers neither.
            val result: Result<Uri> = runCatching {
                AdCallRequest.buildUriBlocking(adParam, context)
            }
            result.exceptionOrNull()?.let { e ->
                NasLogger.w(TAG, "Fail to get AdCallUri(${e.message}).")
                val errorMessage = e.message ?: "Fail to get AdCallUri"
                callback.onFailure(errorMessage)
            }
            result.getOrNull()?.encodedQuery?.let { query ->
                callback.onSuccess(query)
            }
            return result
        }

        /**
         * Collections, maps and strings count only when non-empty. Any other non-null value
         * counts, including 0L or 0.
         */
        private fun Any?.hasValue(): Boolean {
            return when (this) {
                is Collection<*> -> isNotEmpty()
                is Map<*, *> -> isNotEmpty()
                is CharSequence -> isNotEmpty()
                else -> this != null
            }
        }

        internal fun getCustomParameterString(customParam: Map<String, String>): String {
            // Uri.encode escapes ':' and ',', so those separators stay unambiguous even when keys
            // or values contain them.
            val encodedCustomParamMap = customParam.filterValues {
                it.isNotBlank()
            }.filterKeys {
                it.isNotBlank()
            }.map {
                Uri.encode(it.key) + ":" + Uri.encode(it.value)
            }
            val buffer = StringBuffer()
            for (temp in encodedCustomParamMap) {
                buffer.append(temp).append(",")
            }
            // Every entry adds a trailing comma, and this drops the last one. {"a": "1", "b": "2"}
            // gives "a:1,b:2", and an empty map gives "".
            if (buffer.length > 1) {
                buffer.deleteCharAt(buffer.length - 1)
            }
            return buffer.toString()
        }
    }

    /** Media unique identifier. **/
    val adUnitId = builder.adUnitId

    /**
     * Custom key-value parameters.
     */
    val customParam: Map<String, String> = builder.customParam

    private val currentPageUrl: String? = builder.currentPageUrl
    private val refererPageUrl: String? = builder.refererPageUrl
    val keywords: Set<String> = builder.keywords
    val prebidParam: Map<String, String> = builder.prebidParam
    /**
     * This is a var only so the deprecated setApsParam can replace it after build().
     */
    private var apsParam: GfpApsAdParam? = builder.apsAdParam

    /** Specifies content information for the content related to the ad. **/
    val contentInfo = builder.contentInfo
    val vsi = builder.vsi
    val vri = builder.vri
    val vcl = builder.vcl
    val vsd = builder.vsd
    val vrr = builder.vrr
    val sequence = builder.sequence

    /**
     * These sets are filled after build() and are not copied by buildUpon(), so a rebuilt AdParam
     * starts with both empty.
     */
    val adDuplicationKeys = mutableSetOf<String>()
    val advertiserDomains = mutableSetOf<String>()

    @VisibleForTesting
    internal val rewardCustomParam: Map<String, String> = builder.rewardCustomParam
    val userToken = builder.userToken
    val uim = builder.uim

    internal val blockExtension: String
        get() = if (adDuplicationKeys.isEmpty()) {
            EMPTY
        } else {
            // reduce seeds the result with the first key exactly as stored; only later blank keys
            // are skipped. The set keeps insertion order, so keys "a", " ", "b" give "a|b".
            adDuplicationKeys.reduce { acc, value ->
                if (value.isNotBlank()) {
                    "$acc|$value"
                } else {
                    acc
                }
            }
        }

    internal val blockAdvertiser: String
        get() = if (advertiserDomains.isEmpty()) {
            EMPTY
        } else {
            // Same joining rule as blockExtension: the first domain seeds the result and later
            // blank domains are skipped, so "x.com", "y.com" gives "x.com|y.com".
            advertiserDomains.reduce { acc, value ->
                if (value.isNotBlank()) {
                    "$acc|$value"
                } else {
                    acc
                }
            }
        }

    /**
     * Encoded and comma-joined the same way as customParam, for example "k:v,k2:v2".
     */
    internal val rewardCustomParamString: String
        get() = getCustomParameterString(rewardCustomParam)

    val prebidParameter: String
        get() {
            val prebidParameterList = prebidParam.map { (key, value) ->
                if (key.isBlank() || value.isBlank()) {
                    return@map null
                }
                Uri.encode(key) + ":" + Uri.encode(value)
            }
            // Nulls mark pairs with a blank key or value and are skipped, so no stray commas
            // appear. {"k": "v", "a b": "c"} gives "k:v,a%20b:c".
            return prebidParameterList.fold(EMPTY) { acc, value ->
                if (value == null) {
                    acc
                } else if (acc.isBlank()) {
                    value
                } else {
                    "$acc,$value"
                }
            }
        }

    /**
     * Generate the Ad call query request represented by [AdParam] asynchronously.
     * @param context [Context]
     * @param callback A class that you need to implement to be notified when
     * the Ad call query preparation is completed.
     */
    fun fetchAdCallQuery(context: Context, callback: Callback) {
        // The Result returned by resolveAdCallQuery is ignored here. The caller learns the outcome
        // only through the callback, which runs inside this deferred block.
        Deferrer.callInBackground {
            AdParam.resolveAdCallQuery(this, context, callback)
        }
    }

    internal val serializedContentInfo: String
        get() = contentInfo?.serialize() ?: EMPTY

    /**
     * Generate the [currentPageUrl] of the AdParam.
     * @param isEncodingNeeded Determines whether to encode value.
     * If it is 'false' value, it returns the raw value.
     */

    fun getCurrentPageUrl(isEncodingNeeded: Boolean): String {
        // A null URL yields "" whether or not encoding is requested.
        currentPageUrl ?: return EMPTY
        return if (isEncodingNeeded) {
            getCurrentPageUrl()
        } else {
            currentPageUrl
        }
    }

    fun getCurrentPageUrl(): String {
        return currentPageUrl?.let { Uri.encode(currentPageUrl) } ?: EMPTY
    }

    /**
     * Generate the [refererPageUrl] of the AdParam.
     * @param isEncodingNeeded Determines whether to encode value.
     * If it is 'false' value, it returns the raw value.
     */
    fun getRefererPageUrl(isEncodingNeeded: Boolean): String {
        refererPageUrl ?: return EMPTY
        return if (isEncodingNeeded) {
            getRefererPageUrl()
        } else {
            refererPageUrl
        }
    }

    fun getRefererPageUrl(): String {
        // Same rule as getCurrentPageUrl(): a null referer yields "", and anything else is fully
        // percent-encoded.
        return refererPageUrl?.let { Uri.encode(refererPageUrl) } ?: EMPTY
    }

    @Deprecated(
        message = "Use AdParam.Builder.setApsParam() instead.",
        replaceWith = ReplaceWith(
            "builder.setApsParam(apsParam)",
        ),
    )
    fun setApsParam(apsParam: GfpApsAdParam?) {
        this.apsParam = apsParam
    }

    fun getApsParam(): GfpApsAdParam? = apsParam

    /**
     * Empty when no APS parameter is set, so callers always get a non-null string.
     */
    val apsParameter: String
        get() = apsParam?.parameters ?: EMPTY

    internal fun toMap(): Map<String, Any?> {
        val paramMap = mapOf<String, Any?>(
            "adUnitId" to adUnitId,
            "customParam" to customParam,
            "currentPageUrl" to currentPageUrl,
            "refererPageUrl" to refererPageUrl,
            "keywords" to keywords,
            "prebidParam" to prebidParam,
            "adDuplicationKeys" to adDuplicationKeys,
            "advertiserDomains" to advertiserDomains,
            "apsParam" to apsParam,
            "contentInfo" to contentInfo?.toMap(),
            "vsi" to vsi,
            "vri" to vri,
            "vcl" to vcl,
            "vsd" to vsd,
            "vrr" to vrr,
            "sequence" to sequence,
            "rewardCustomParam" to rewardCustomParam,
            "userToken" to userToken,
            "uim" to uim,
        )

        return paramMap.filter {
            // COMMON_KEYS entries are kept even when null or empty. Other entries are dropped
            // unless hasValue is true, so a null vsi disappears while a null userToken stays as
            // null.
            it.key in COMMON_KEYS || it.value.hasValue()
        }
    }

    /**
     * Add ad call request parameters represented by [AdParam] synchronously.
     */
    val adCallQueryWithoutAsyncParams: String
        get() = AdCallRequest.buildUri(this).encodedQuery.orEmpty()

    /**
     * Recreates a new [AdParam.Builder] from the current [AdParam].
     * @return a [AdParam.Builder] object that is copy of the current one.
     */
    fun buildUpon(): Builder {
        // Collections are re-added through the add* filters. Nullable fields are copied only when
        // set, because the Builder setters accept non-null values only.
        return Builder()
            .setCustomParam(customParam)
            .setKeywords(keywords)
            .setPrebidParam(prebidParam)
            .setRewardCustomParam(rewardCustomParam)
            .apply {
                this@AdParam.adUnitId?.let {
                    setAdUnitId(it)
                }
                this@AdParam.contentInfo?.let {
                    setContentInfo(it)
                }
                this@AdParam.currentPageUrl?.let {
                    setCurrentPageUrl(it)
                }
                this@AdParam.refererPageUrl?.let {
                    setRefererPageUrl(it)
                }
                this@AdParam.vsi?.let {
                    setVsi(it)
                }
                this@AdParam.vri?.let {
                    setVri(it)
                }
                this@AdParam.vcl?.let {
                    setVcl(it)
                }
                this@AdParam.vsd?.let {
                    setVsd(it)
                }
                this@AdParam.vrr?.let {
                    setVrr(it)
                }
                this@AdParam.sequence?.let {
                    setSequence(it)
                }
                apsParam?.let {
                    setApsParam(it)
                }
                this@AdParam.userToken?.let {
                    setUserToken(it)
                }
                this@AdParam.uim?.let {
                    setUim(it)
                }
            }
    }

    class Builder : Serializable {
        internal var adUnitId: String? = null
        /**
         * build() passes this Builder itself, and AdParam keeps these same map and set instances
         * without copying them. Changing the Builder after build() changes the collections of
         * every AdParam built from it, but not its scalar fields.
         */
        internal val customParam: MutableMap<String, String> = mutableMapOf()
        internal var currentPageUrl: String? = null
        internal var refererPageUrl: String? = null
        internal val keywords: MutableSet<String> = mutableSetOf()
        internal val prebidParam: MutableMap<String, String> = mutableMapOf()
        internal var apsAdParam: GfpApsAdParam? = null
        internal var contentInfo: GfpContentInfo? = null
        internal var vsi: String? = null
        internal var vri: String? = null
        internal var vcl: Long? = null
        internal var vsd: Long? = null
        internal var vrr: Int? = null
        internal var sequence: Int? = null
        internal var userToken: String? = null

        internal val rewardCustomParam: MutableMap<String, String> = mutableMapOf()
        internal var uim: String? = null

        /**
         * @param adUnitId Media unique identifier.
         * @return The [Builder] for further configuration or for building the [AdParam].
         */
        fun setAdUnitId(adUnitId: String) = also { this.adUnitId = adUnitId }

        /**
         * Adds each non-null key-value of the given map as a custom parameter.
         * @param customParam Custom parameters to generate ad calls for the ad server.
         * @return The [Builder] for further configuration or for building the [AdParam].
         */
        fun setCustomParam(customParam: Map<out String, String>) = also {
            // The null checks matter for Java callers, whose maps can hold nulls despite the
            // Kotlin types. Entries are merged into the existing map, not replacing it, and a
            // repeated key keeps the later value.
            customParam.forEach { (key, value) ->
                if (key != null && value != null) {
                    addCustomParam(key, value)
                }
            }
        }

        /**
         * An AdParam key-value that allows you to send the key and value.
         * @param key The key of parameter
         * @param value The value of parameter mapped from key.
         * @return The [Builder] for further configuration or for building the [AdParam].
         */
        fun addCustomParam(key: String, value: String) = also {
            // Pairs with a blank key or value are silently dropped.
            if (key.isNotBlank() && value.isNotBlank()) {
                this.customParam[key] = value
            }
        }

        /**
         * Specifies content information for the content related to the ad.
         * @param contentInfo [GfpContentInfo].
         * @return The [Builder] for further configuration or for building the [AdParam].
         */
        fun setContentInfo(contentInfo: GfpContentInfo) = also { this.contentInfo = contentInfo }

        /**
         * A parameter that delivers a 'current page address' to SSP.
         * @param currentPageUrl page address
         * @return The [Builder] for further configuration or for building the [AdParam].
         */
        fun setCurrentPageUrl(currentPageUrl: String) = also { this.currentPageUrl = currentPageUrl }

        /**
         * A parameter that delivers a 'referrer page address' to SSP.
         * @param refererPage referrer page address
         * @return The [Builder] for further configuration or for building the [AdParam].
         */
        fun setRefererPageUrl(refererPage: String) = also { this.refererPageUrl = refererPage }

        /**
         * A parameter that can provide targeting keywords.
         * There is no limit on the number of keywords.
         * @param keywords a set of keywords
         * @return The [Builder] for further configuration or for building the [AdParam].
         */
        fun setKeywords(keywords: Set<String>) = apply {
            // Keywords are added to the existing set rather than replacing it. Nulls from Java
            // callers are skipped.
            keywords.forEach { keyword ->
                if (keyword != null) {
                    addKeyword(keyword)
                }
            }
        }

        /**
         * A parameter that can provide a keyword.
         * There is no limit on the number of keywords.
         * @param keyword a keyword
         * @return The [Builder] for further configuration or for building the [AdParam].
         */
        fun addKeyword(keyword: String) = apply {
            // Blank keywords are dropped, and duplicates collapse because keywords is a set.
            if (keyword.isNotBlank()) {
                keywords.add(keyword)
            }
        }

        /**
         * Specifies the streaming source identifier
         * for differentiation between multiple streaming sources.
         * @param vsi video streaming identifier
         * @return The [Builder] for further configuration or for building the [AdParam].
         */
        fun setVsi(vsi: String) = also { this.vsi = vsi }

        /**
         * Specifies a unique identifier for each content in a streaming source.
         * @param vri video content identifier
         * @return The [Builder] for further configuration or for building the [AdParam].
         */
        fun setVri(vri: String) = also { this.vri = vri }

        /**
         * Specifies the current playback time of the video.
         * @param vcl video current playback time in milliseconds
         * @return The [Builder] for further configuration or for building the [AdParam].
         */
        fun setVcl(vcl: Long) = also { this.vcl = vcl }

        /**
         * Specifies the duration of the video.
         * @param vsd video duration in milliseconds
         * @return The [Builder] for further configuration or for building the [AdParam].
         */
        fun setVsd(vsd: Long) = also { this.vsd = vsd }

        /**
         * Specifies how skippable a video ad is.
         * @param vrr The vrr code of a video ad skippable message
         * @return The [Builder] for further configuration or for building the [AdParam].
         */
        fun setVrr(vrr: Int) = also { this.vrr = vrr }

        /**
         * Specifies the sequence for the next or previous video exposures based on playback.
         * @param sequence The sequence value indicating the exposure sequence of the videos
         * @return The [Builder] for further configuration or for building the [AdParam].
         */
        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
        fun setSequence(sequence: Int) = also { this.sequence = sequence }

        /**
         * A parameter that can provide that you send APS sdk loading data to the server.
         * @param gfpApsAdParam The parameter generated from APS sdk loading process.
         * @return The [Builder] for further configuration or for building the [AdParam].
         */
        fun setApsParam(gfpApsAdParam: GfpApsAdParam) = also { this.apsAdParam = gfpApsAdParam }

        /**
         * Sends a client-side auction result to the ad server.
         * Value is a map of key-value pairs.
         * @param prebidParam prebid (client-side auction) parameter
         * @return The [Builder] for further configuration or for building the [AdParam].
         */
        fun setPrebidParam(prebidParam: Map<out String, String>) = also {
            // Merges into the existing prebid map. Null pairs from Java callers are skipped, and
            // blank pairs are dropped by addPrebidParam.
            prebidParam.forEach { (key, value) ->
                if (key != null && value != null) {
                    addPrebidParam(key, value)
                }
            }
        }

        /**
         * Sends a client-side auction result to the ad server.
         * Value is a key-value pair.
         * @param key The key of parameter
         * @param value The value of parameter mapped from key.
         * @return The [Builder] for further configuration or for building the [AdParam].
         */
        fun addPrebidParam(key: String, value: String) = also {
            // Pairs with a blank key or value are dropped, and a repeated key overwrites the
            // earlier value.
            if (key.isNotBlank() && value.isNotBlank()) {
                this.prebidParam[key] = value
            }
        }

        fun setRewardCustomParam(rewardCustomParam: Map<out String, String>) = also {
            // Merges into the existing map. Null pairs are skipped, and blank pairs are dropped by
            // addRewardCustomParam.
            rewardCustomParam.forEach { (key, value) ->
                if (key != null && value != null) {
                    addRewardCustomParam(key, value)
                }
            }
        }

        fun addRewardCustomParam(key: String, value: String) = also {
            if (key.isNotBlank() && value.isNotBlank()) {
                this.rewardCustomParam[key] = value
            }
        }

        fun setUserToken(userToken: String) = also {
            this.userToken = userToken
        }

        /**
         * Sets the UIM value.
         * @param uim UIM value.
         * @return The [Builder] for further configuration or for building the [AdParam].
         */
        fun setUim(uim: String) = also {
            this.uim = uim
        }

        fun build(): AdParam {
            return AdParam(this)
        }
    }

    /**
     * For each fetch, at most one of these is called, from inside the deferred block.
     */
    interface Callback {
        /**
         * Called when an ad call query's creation is completed.
         * @param result An ad call query.
         */
        fun onSuccess(result: String)

        /**
         * Called when failing to create an ad call query.
         * @param error An error message of the failure cause.
         */
        fun onFailure(error: String)
    }
}
