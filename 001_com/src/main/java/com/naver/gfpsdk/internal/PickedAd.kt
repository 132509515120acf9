package com.naver.gfpsdk.internal

import android.os.Parcel
import android.os.Parcelable
import com.naver.ads.util.json.JSONUnmarshallable
import org.json.JSONObject

/**
 * One ad of the ad call response's waterfall (or one slot of an ad): who serves it, how it is
 * rendered, its trackers and its [AdInfo].
 *
 * @property renderType the render type label, see [AdNetwork]
 * @property creativeType the creative type label, see [AdFormat]
 * @property sourceType "S2S" for an ad the server picked, otherwise the client-side source
 * @property bidType "EMPTY" for an ad without a bid
 * @property vastMaxRedirect the VAST redirect limit (0 for the default)
 */
data class PickedAd(
    val adProviderName: String,
    val renderType: String,
    val creativeType: String,
    val connectionType: String,
    val sourceType: String,
    val bidType: String,
    val eventTracking: EventTracking?,
    val adInfo: AdInfo?,
    val vastMaxRedirect: Int,
    @get:JvmName("isVastSkippable")
    val vastSkippable: Boolean,
    private val trackerKey: String,
) : Parcelable {

    /**
     * The values the ad's server data gives: the same [AdInfo].
     */
    val responseData: AdInfo?
        get() = adInfo

    fun renderLabel(): String = renderType

    /**
     * The path under which the waterfall's trackers are sent for this ad; empty for none.
     */
    fun trackerKey(): String = trackerKey

    fun getCreativeId(): String = adInfo?.creativeId.orEmpty()

    fun getAdapterName(): String = adProviderName

    /**
     * Before an adapter is made, the render type stands for its class.
     */
    fun getAdapterClassName(): String = renderType

    fun toJson(): JSONObject = JSONObject().apply {
        put(KEY_AD_PROVIDER_NAME, adProviderName)
        put(KEY_RENDER_TYPE, renderType)
        put(KEY_CREATIVE_TYPE, creativeType)
        put(KEY_CONNECTION_TYPE, connectionType)
        put(KEY_SOURCE_TYPE, sourceType)
        put(KEY_BID_TYPE, bidType)
        put(KEY_EVENT_TRACKING, eventTracking?.toJson())
        put(KEY_AD_INFO, adInfo?.toJsonObject())
        put(KEY_VAST_MAX_REDIRECT, vastMaxRedirect)
        put(KEY_VAST_SKIPPABLE, vastSkippable)
        put(KEY_TRACKER_KEY, trackerKey)
    }

    override fun describeContents(): Int = 0

    /**
     * createFromParcel reads the fields in this order; a nullable object is preceded by 0 (null)
     * or 1.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(adProviderName)
            writeString(renderType)
            writeString(creativeType)
            writeString(connectionType)
            writeString(sourceType)
            writeString(bidType)
            if (eventTracking == null) {
                writeInt(0)
            } else {
                writeInt(1)
                eventTracking.writeToParcel(this, flags)
            }
            if (adInfo == null) {
                writeInt(0)
            } else {
                writeInt(1)
                adInfo.writeToParcel(this, flags)
            }
            writeInt(vastMaxRedirect)
            writeInt(if (vastSkippable) 1 else 0)
            writeString(trackerKey)
        }
    }

    companion object : JSONUnmarshallable<PickedAd> {
        const val KEY_AD_PROVIDER_NAME = "adProviderName"
        const val KEY_RENDER_TYPE = "renderType"
        const val KEY_CREATIVE_TYPE = "creativeType"
        const val KEY_CONNECTION_TYPE = "connectionType"
        const val KEY_SOURCE_TYPE = "sourceType"
        const val KEY_BID_TYPE = "bidType"
        const val KEY_EVENT_TRACKING = "eventTracking"
        const val KEY_AD_INFO = "adInfo"
        const val KEY_VAST_MAX_REDIRECT = "vastMaxRedirect"
        const val KEY_VAST_SKIPPABLE = "vastSkippable"
        const val KEY_TRACKER_KEY = "trackerKey"

        @JvmField
        val CREATOR: Parcelable.Creator<PickedAd> = object : Parcelable.Creator<PickedAd> {
            override fun createFromParcel(parcel: Parcel): PickedAd = with(parcel) {
                PickedAd(
                    adProviderName = readString().orEmpty(),
                    renderType = readString().orEmpty(),
                    creativeType = readString().orEmpty(),
                    connectionType = readString().orEmpty(),
                    sourceType = readString().orEmpty(),
                    bidType = readString().orEmpty(),
                    eventTracking = if (readInt() == 0) null else EventTracking.createFromParcel(this),
                    adInfo = if (readInt() == 0) null else AdInfo.CREATOR.createFromParcel(this),
                    vastMaxRedirect = readInt(),
                    vastSkippable = readInt() == 1,
                    trackerKey = readString().orEmpty()
                )
            }

            override fun newArray(size: Int): Array<PickedAd?> = arrayOfNulls(size)
        }

        /**
         * Missing strings become "" and a missing or invalid adInfo or eventTracking becomes null.
         */
        @JvmStatic
        fun fromJson(jsonObject: JSONObject): PickedAd =
            parse(jsonObject, AdInfo.createFromJSONObject(jsonObject.optJSONObject(KEY_AD_INFO)))

        /**
         * A slot of an ad: its native data falls back to the parent ad's link.
         */
        @JvmStatic
        fun createWithLink(jsonObject: JSONObject?, link: NativeData.Link?): PickedAd? =
            jsonObject?.let {
                runCatching {
                    parse(it, AdInfo.createWithLink(it.optJSONObject(KEY_AD_INFO), link))
                }.getOrNull()
            }

        @JvmStatic
        override fun createFromJSONObject(jsonObject: JSONObject?): PickedAd? =
            jsonObject?.let { runCatching { fromJson(it) }.getOrNull() }

        private fun parse(jsonObject: JSONObject, adInfo: AdInfo?): PickedAd = PickedAd(
            adProviderName = jsonObject.optString(KEY_AD_PROVIDER_NAME),
            renderType = jsonObject.optString(KEY_RENDER_TYPE),
            creativeType = jsonObject.optString(KEY_CREATIVE_TYPE),
            connectionType = jsonObject.optString(KEY_CONNECTION_TYPE),
            sourceType = jsonObject.optString(KEY_SOURCE_TYPE),
            bidType = jsonObject.optString(KEY_BID_TYPE),
            eventTracking = EventTracking.createFromJSONObject(jsonObject.optJSONObject(KEY_EVENT_TRACKING)),
            adInfo = adInfo,
            vastMaxRedirect = jsonObject.optInt(KEY_VAST_MAX_REDIRECT),
            vastSkippable = jsonObject.optBoolean(KEY_VAST_SKIPPABLE),
            trackerKey = jsonObject.optString(KEY_TRACKER_KEY)
        )
    }
}
