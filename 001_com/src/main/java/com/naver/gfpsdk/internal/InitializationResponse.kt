/*
 * Holds the result of SDK initialization as a parcelable tree of data classes and converts it
 * between JSON and objects in both directions. Each nested type's companion reads its own JSON
 * object with org.json opt getters inside runCatching, so a missing key becomes an empty or zero
 * default and a thrown exception turns that node into null. The top-level createFromJSONObject
 * builds the whole tree from these readers. toJson walks the same tree the other way through
 * member extension functions and leaves out keys whose values are null or empty. The round trip is
 * not exact: a null uid is written as no key and read back as an empty string.
 */
package com.naver.gfpsdk.internal

import android.os.Parcelable
import com.naver.ads.util.json.JSONUnmarshallable
import com.naver.gfpsdk.mediation.ProviderType
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import kotlin.jvm.JvmStatic
import kotlin.jvm.Transient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only the constructor properties are parceled and take part in equals, hashCode and copy, so
 * anything declared in the body is left out of all of them.
 */
@Parcelize
data class InitializationResponse(
    val uid: String?,
    val providers: List<Provider>,
    val logConfig: LogConfig?,
    val error: ResponseError?,
    val lastTimestamp: Long,
    val invalidRenderTypes: List<String> = emptyList(),
    val nac: String,
    val lastLaunchedAppVersion: String? = null,
    val extra: Extra? = null,
    val lastLaunchedPublisherCd: String? = null,
    val lastLaunchedServiceCd: String? = null
) : Parcelable {

    /**
     * Lives outside the constructor, so it is excluded from equals and copy, is not parceled, and
     * is not written by toJson; an unparceled or reparsed instance always starts with false.
     */
    @IgnoredOnParcel
    @Transient
    var processed = false

    /**
     * Recomputed on every access: each entry of invalidRenderTypes goes through
     * ProviderType.fromRenderType, and entries it maps to null are dropped, so three render types
     * of which one is unknown give a list of two.
     */
    val providerTypes: List<ProviderType>
        get() = invalidRenderTypes.mapNotNull { ProviderType.fromRenderType(it) }

    /**
     * Only sdkInitLastUpdateMillis, invalidRenderTypes and nac are always written. With a null
     * uid, no providers and every optional part null, the output holds just those three keys, for
     * example an empty invalidRenderTypes array and an empty nac.
     */
    fun toJson(): String {
        val jsonObject = JSONObject()

        // An empty uid is skipped as well as a null one; the parser reads either case back as an
        // empty string.
        uid?.takeIf { it.isNotEmpty() }?.let {
            jsonObject.put(KEY_UID, it)
        }

        if (providers.isNotEmpty()) {
            jsonObject.put(KEY_PROVIDERS, providers.toJsonArray())
        }

        logConfig?.let {
            jsonObject.put(KEY_LOG_CONFIG, it.toJsonObject())
        }

        error?.let {
            jsonObject.put(KEY_ERROR, it.toJsonObject())
        }

        jsonObject.put(KEY_SDK_INIT_LAST_UPDATE_MILLIS, lastTimestamp)

        // Written even when the list is empty, which gives an empty array rather than a missing
        // key.
        jsonObject.put(KEY_INVALID_RENDER_TYPES, JSONArray(invalidRenderTypes))

        jsonObject.put(KEY_NAC, nac)

        extra?.let {
            jsonObject.put(KEY_EXTRA, it.toJsonObject())
        }

        // Unlike the two launch codes below, an empty string here is still written, because only
        // null is checked.
        lastLaunchedAppVersion?.let {
            jsonObject.put(KEY_LAST_LAUNCHED_APP_VERSION, it)
        }

        lastLaunchedPublisherCd?.takeIf { it.isNotEmpty() }?.let {
            jsonObject.put(KEY_LAST_LAUNCHED_PUBLISHER_CD, it)
        }

        lastLaunchedServiceCd?.takeIf { it.isNotEmpty() }?.let {
            jsonObject.put(KEY_LAST_LAUNCHED_SERVICE_CD, it)
        }

        return jsonObject.toString()
    }

    /**
     * These converters are member extensions, so callers need an InitializationResponse in scope
     * as the dispatch receiver to use them.
     */
    fun List<Provider>.toJsonArray(): JSONArray {
        val jsonArray = JSONArray()
        for (provider in this) {
            jsonArray.put(provider.toJsonObject())
        }
        return jsonArray
    }

    /**
     * type and initPlaceId are always written, even when empty.
     */
    fun Provider.toJsonObject(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put(Provider.KEY_TYPE, type)
        jsonObject.put(Provider.KEY_INIT_PLACE_ID, initPlaceId)
        additionalInfo?.let {
            // additionalInfo is attached only when its JSON has at least one key, so an
            // AdditionalInfo whose three lists are all empty is dropped and comes back as null
            // when parsed.
            it.toJsonObject().takeIf { additionalInfoJson ->
                additionalInfoJson.length() > 0
            }?.let { additionalInfoJson ->
                jsonObject.put(Provider.KEY_ADDITIONAL_INFO, additionalInfoJson)
            }
        }
        return jsonObject
    }

    fun AdditionalInfo.toJsonObject(): JSONObject {
        val jsonObject = JSONObject()

        // Each list is written only when it holds entries, which is what lets the caller above
        // detect an empty result through length().
        if (productTypes.isNotEmpty()) {
            jsonObject.put(AdditionalInfo.KEY_PRODUCT_TYPES, JSONArray(productTypes))
        }
        if (appSignatureId.isNotEmpty()) {
            jsonObject.put(AdditionalInfo.KEY_APP_SIGNATURE_ID, JSONArray(appSignatureId))
        }
        if (adUnits.isNotEmpty()) {
            val adUnitsJsonArray = JSONArray()
            for (adUnit in adUnits) {
                adUnitsJsonArray.put(adUnit.toJsonObject())
            }
            jsonObject.put(AdditionalInfo.KEY_AD_UNITS, adUnitsJsonArray)
        }
        return jsonObject
    }

    fun AdUnit.toJsonObject(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put(AdUnit.KEY_AD_UNIT_ID, adUnitId)
        // Unlike the lists in AdditionalInfo, placements are always written, as an empty array
        // when there are none.
        val placementsJsonArray = JSONArray()
        for (placement in placements) {
            placementsJsonArray.put(placement.toJsonObject())
        }
        jsonObject.put(AdUnit.KEY_PLACEMENTS, placementsJsonArray)
        return jsonObject
    }

    fun Placement.toJsonObject(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put(Placement.KEY_WIDTH, width)
        jsonObject.put(Placement.KEY_HEIGHT, height)
        jsonObject.put(Placement.KEY_PLACE_ID, placeId)
        return jsonObject
    }

    /**
     * Writes the flag whatever its value; a missing key parses back as false through optBoolean.
     */
    fun LogConfig.toJsonObject(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put(LogConfig.KEY_CRASH_REPORT_ENABLE, crashReportEnable)
        return jsonObject
    }

    fun ResponseError.toJsonObject(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put(ResponseError.KEY_CODE, code)
        jsonObject.put(ResponseError.KEY_MESSAGE, message)
        return jsonObject
    }

    /**
     * A null location gives an empty object, which toJson still writes under the extra key.
     */
    fun Extra.toJsonObject(): JSONObject {
        val jsonObject = JSONObject()
        location?.let {
            jsonObject.put(Extra.KEY_LOCATION, it.toJsonObject())
        }
        return jsonObject
    }

    /**
     * The key constant lives in the Extra companion, and the Location parser reads the same key,
     * so both sides stay in step.
     */
    fun Extra.Location.toJsonObject(): JSONObject {
        val jsonObject = JSONObject()
        keyInfo?.let {
            jsonObject.put(Extra.KEY_KI, it)
        }
        return jsonObject
    }

    @Parcelize
    data class Provider(
        val type: String,
        val initPlaceId: String,
        val additionalInfo: AdditionalInfo?
    ) : Parcelable {
        /**
         * Both getters resolve the same type string again on every access and return null when it
         * is not recognised.
         */
        val providerType: ProviderType?
            get() = ProviderType.fromRenderType(type)

        val renderTypeInfo: AdNetwork?
            get() = AdNetwork.fromLabel(type)

        companion object : JSONUnmarshallable<Provider> {
            internal const val KEY_TYPE = "type"
            internal const val KEY_INIT_PLACE_ID = "initPlaceId"
            internal const val KEY_ADDITIONAL_INFO = "additionalInfo"

            @JvmStatic
            override fun createFromJSONObject(jsonObject: JSONObject?): Provider? {
                // A null input returns null before runCatching, so the caller cannot tell a
                // missing object from one that failed to parse.
                jsonObject ?: return null

                return runCatching {
                    // Stays null when the key is absent or when AdditionalInfo parsing fails,
                    // while the provider itself is still built.
                    var additionalInfo: AdditionalInfo? = null
                    jsonObject.optJSONObject(KEY_ADDITIONAL_INFO)?.let { additionalInfoJson ->
                        additionalInfo = AdditionalInfo.createFromJSONObject(additionalInfoJson)
                    }

                    // optString gives an empty string for a missing type or initPlaceId, so a
                    // provider object with neither key still parses.
                    Provider(
                        type = jsonObject.optString(KEY_TYPE),
                        initPlaceId = jsonObject.optString(KEY_INIT_PLACE_ID),
                        additionalInfo = additionalInfo
                    )
                }.getOrNull()
            }
        }
    }

    @Parcelize
    data class AdditionalInfo(
        val productTypes: List<String>,
        val appSignatureId: List<String>,
        val adUnits: List<AdUnit>
    ) : Parcelable {
        companion object : JSONUnmarshallable<AdditionalInfo> {
            internal const val KEY_PRODUCT_TYPES = "productTypes"
            internal const val KEY_APP_SIGNATURE_ID = "appSignatureId"
            internal const val KEY_AD_UNITS = "adUnits"

            @JvmStatic
            override fun createFromJSONObject(jsonObject: JSONObject?): AdditionalInfo? {
                jsonObject ?: return null

                // The lists are produced by toStringList and toList; if any step throws,
                // runCatching makes the whole AdditionalInfo null.
                return runCatching {
                    AdditionalInfo(
                        productTypes = toStringList(jsonObject.optJSONArray(KEY_PRODUCT_TYPES)),
                        appSignatureId = toStringList(jsonObject.optJSONArray(KEY_APP_SIGNATURE_ID)),
                        adUnits = toList(jsonObject.optJSONArray(KEY_AD_UNITS)) { AdUnit.createFromJSONObject(it) }
                    )
                }.getOrNull()
            }
        }
    }

    @Parcelize
    data class AdUnit(
        val adUnitId: String,
        val placements: List<Placement>
    ) : Parcelable {
        companion object : JSONUnmarshallable<AdUnit> {
            const val KEY_AD_UNIT_ID = "adUnitId"
            const val KEY_PLACEMENTS = "placements"

            @JvmStatic
            override fun createFromJSONObject(jsonObject: JSONObject?): AdUnit? {
                jsonObject ?: return null

                // A missing adUnitId becomes an empty string, and the placements are converted one
                // by one by the Placement parser.
                return runCatching {
                    AdUnit(
                        adUnitId = jsonObject.optString(KEY_AD_UNIT_ID),
                        placements = toList(jsonObject.optJSONArray(KEY_PLACEMENTS)) { Placement.createFromJSONObject(it) }
                    )
                }.getOrNull()
            }
        }
    }

    @Parcelize
    data class Placement(
        val width: Int,
        val height: Int,
        val placeId: String
    ) : Parcelable {
        companion object : JSONUnmarshallable<Placement> {
            const val KEY_WIDTH = "width"
            const val KEY_HEIGHT = "height"
            const val KEY_PLACE_ID = "placeId"

            @JvmStatic
            override fun createFromJSONObject(jsonObject: JSONObject?): Placement? {
                jsonObject ?: return null

                // optInt yields 0 for a missing or non-numeric width or height, so a placement
                // with no size parses as 0 by 0.
                return runCatching {
                    Placement(
                        width = jsonObject.optInt(KEY_WIDTH),
                        height = jsonObject.optInt(KEY_HEIGHT),
                        placeId = jsonObject.optString(KEY_PLACE_ID)
                    )
                }.getOrNull()
            }
        }
    }

    @Parcelize
    data class LogConfig(
        val crashReportEnable: Boolean
    ) : Parcelable {
        companion object : JSONUnmarshallable<LogConfig> {
            const val KEY_CRASH_REPORT_ENABLE = "crashReportEnable"

            @JvmStatic
            override fun createFromJSONObject(jsonObject: JSONObject?): LogConfig? {
                jsonObject ?: return null

                return runCatching {
                    LogConfig(
                        crashReportEnable = jsonObject.optBoolean(KEY_CRASH_REPORT_ENABLE)
                    )
                }.getOrNull()
            }
        }
    }

    /**
     * Reads a missing code as 0 and a missing message as an empty string.
     */
    @Parcelize
    data class ResponseError(
        val code: Int,
        val message: String
    ) : Parcelable {
        /**
         * Replaces the generated data-class text and prints only the code and message.
         */
        override fun toString(): String = "Error(code=$code, message=$message)"

        companion object : JSONUnmarshallable<ResponseError> {
            const val KEY_CODE = "code"
            const val KEY_MESSAGE = "message"

            @JvmStatic
            override fun createFromJSONObject(jsonObject: JSONObject?): ResponseError? {
                jsonObject ?: return null

                return runCatching {
                    ResponseError(
                        code = jsonObject.optInt(KEY_CODE),
                        message = jsonObject.optString(KEY_MESSAGE)
                    )
                }.getOrNull()
            }
        }
    }

    @Parcelize
    data class Extra(
        val location: Location?
    ) : Parcelable {
        @Parcelize
        data class Location(
            val keyInfo: String?
        ) : Parcelable {
            companion object : JSONUnmarshallable<Location> {
                @JvmStatic
                override fun createFromJSONObject(jsonObject: JSONObject?): Location? {
                    jsonObject ?: return null

                    return runCatching {
                        // An empty or missing key value is stored as null, which toJson then
                        // skips.
                        Location(
                            keyInfo = jsonObject.optString(KEY_KI).takeIf { it.isNotEmpty() }
                        )
                    }.getOrNull()
                }
            }
        }

        companion object : JSONUnmarshallable<Extra> {
            const val KEY_LOCATION = "location"
            const val KEY_KI = "ki"

            @JvmStatic
            override fun createFromJSONObject(jsonObject: JSONObject?): Extra? {
                jsonObject ?: return null

                return runCatching {
                    // optJSONObject returns null when the key is absent or not an object; let
                    // passes that null on, and the Location parser returns null for it.
                    Extra(
                        location = jsonObject.optJSONObject(KEY_LOCATION).let { locationJson ->
                            Location.createFromJSONObject(locationJson)
                        }
                    )
                }.getOrNull()
            }
        }
    }

    companion object : JSONUnmarshallable<InitializationResponse> {
        const val KEY_UID = "uid"
        const val KEY_PROVIDERS = "providers"
        const val KEY_LOG_CONFIG = "logConfig"
        const val KEY_ERROR = "error"
        /**
         * The JSON name differs from the property name lastTimestamp, so both toJson and the
         * parser must use this constant.
         */
        const val KEY_SDK_INIT_LAST_UPDATE_MILLIS = "sdkInitLastUpdateMillis"
        const val KEY_INVALID_RENDER_TYPES = "invalidRenderTypes"
        const val KEY_NAC = "nac"
        const val KEY_EXTRA = "extra"
        const val KEY_LAST_LAUNCHED_APP_VERSION = "lastLaunchedAppVersion"
        const val KEY_LAST_LAUNCHED_PUBLISHER_CD = "lastLaunchedPublisherCd"
        const val KEY_LAST_LAUNCHED_SERVICE_CD = "lastLaunchedServiceCd"
        const val EMPTY_JSON = "{}"

        @JvmStatic
        override fun createFromJSONObject(jsonObject: JSONObject?): InitializationResponse? {
            jsonObject ?: return null

            // The return inside the inline lambda leaves the function with the built object, and
            // any exception while building falls through to getOrElse, which returns null for the
            // whole response.
            runCatching {
                // lastLaunchedAppVersion is read with optString alone, so it becomes an empty
                // string rather than null when the key is missing. The two launch codes are turned
                // back into null when empty, and lastTimestamp falls back to 0.
                return InitializationResponse(
                    uid = jsonObject.optString(KEY_UID),
                    providers = toList(jsonObject.optJSONArray(KEY_PROVIDERS)) { Provider.createFromJSONObject(it) },
                    logConfig = jsonObject.optJSONObject(KEY_LOG_CONFIG).let { logConfigJson ->
                        LogConfig.createFromJSONObject(logConfigJson)
                    },
                    error = jsonObject.optJSONObject(KEY_ERROR).let { errorJson ->
                        ResponseError.createFromJSONObject(errorJson)
                    },
                    lastTimestamp = jsonObject.optLong(KEY_SDK_INIT_LAST_UPDATE_MILLIS, 0L),
                    invalidRenderTypes = toStringList(jsonObject.optJSONArray(KEY_INVALID_RENDER_TYPES)),
                    nac = jsonObject.optString(KEY_NAC),
                    lastLaunchedAppVersion = jsonObject.optString(KEY_LAST_LAUNCHED_APP_VERSION),
                    extra = jsonObject.optJSONObject(KEY_EXTRA).let { extraJson ->
                        Extra.createFromJSONObject(extraJson)
                    },
                    lastLaunchedPublisherCd = jsonObject.optString(KEY_LAST_LAUNCHED_PUBLISHER_CD)
                        .takeIf { it.isNotEmpty() },
                    lastLaunchedServiceCd = jsonObject.optString(KEY_LAST_LAUNCHED_SERVICE_CD)
                        .takeIf { it.isNotEmpty() }
                )
            }.getOrElse { return null }
        }
    }
}
