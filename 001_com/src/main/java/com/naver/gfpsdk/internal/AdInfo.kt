/*
 * Holds one ad response: creative markup, sizes, timing, pricing and optional nested parts. It
 * converts that response between org.json objects and Android Parcels. JSON comes in through
 * createFromJSONObject or createWithLink, which differ only in where the native link for slots
 * comes from, and toJsonObject writes the same keys back out. writeToParcel and
 * CREATOR.createFromParcel are a pair: the reader must take exactly the fields the writer put, in
 * the same order, including an int 0/1 marker before each nullable nested object. The JSON
 * factories turn any exception during parsing into a null result instead of throwing.
 */
package com.naver.gfpsdk.internal

import android.os.Parcel
import android.os.Parcelable
import com.naver.ads.util.json.JSONUnmarshallable
import com.naver.gfpsdk.AdContextInfo
import com.naver.gfpsdk.Gfp
import com.naver.gfpsdk.internal.services.adcall.InterstitialInfo
import kotlinx.parcelize.parcelableCreator
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every constructor field takes part in data-class equals, hashCode and copy. expireTimeMillis is
 * declared in the body, so it does not; it is recomputed each time an instance is built, including
 * after unparceling.
 */
data class AdInfo(
    val adm: String,
    val responseSize: AdSize?,
    val requestSizes: List<AdSize>,
    val sdkRequestInfo: Map<String, String>,
    val timeout: Long,
    val template: String,
    val bidPrice: String,
    val nativeData: NativeData?,
    val adStyle: AdStyle?,
    val adChoice: AdChoice?,
    val expireTime: Long,
    val baseUrl: String?,
    val videoLoadTimeout: Long,
    val rewardedInfo: RewardedInfo?,
    val creativeId: String,
    val slots: List<PickedAd>,
    val omid: OmidVendor?,
    val placeId: String?,
    val campaignId: String?,
    val adContextInfo: AdContextInfo?,
    val interstitialInfo: InterstitialInfo?
) : Parcelable {

    // expireTime is given in seconds
    val expireTimeMillis = expireTime * 1000

    /**
     * A null, empty or blank baseUrl falls back to Gfp.Api.getGfpServerUrl(). This matters because
     * JSON parsing uses optString, so a missing "baseUrl" key becomes "" rather than null and must
     * still fall back. A value of "  " also falls back, while any non-blank value is returned
     * unchanged.
     */
    fun resolveBaseUrl(): String {
        return baseUrl?.takeIf { it.isNotBlank() } ?: Gfp.Api.getGfpServerUrl()
    }

    /**
     * Uses the same KEY_ constants the factories read, so the output can be parsed again. With
     * org.json, put with a null value removes the key. Each null optional part is therefore absent
     * from the result rather than stored as JSON null, and optJSONObject gives null again when it
     * is read back.
     */
    internal fun toJsonObject(): JSONObject =
        JSONObject().apply {
            put(KEY_ADM, adm)
            put(KEY_RESPONSE_SIZE, responseSize?.toJson())
            put(KEY_REQUEST_SIZES, JSONArray(requestSizes.map { it.toJson() }))
            // sdkRequestInfo becomes a nested object with one string property per map entry; an
            // empty map writes an empty object.
            put(KEY_SDK_REQUEST_INFO, JSONObject().apply {
                for ((key, value) in sdkRequestInfo) {
                    put(key, value)
                }
            })
            put(KEY_TIMEOUT, timeout)
            put(KEY_TEMPLATE, template)
            put(KEY_BID_PRICE, bidPrice)
            put(KEY_NATIVE_DATA, nativeData?.toJson())
            put(KEY_AD_STYLE, adStyle?.toJson())
            put(KEY_AD_CHOICE, adChoice?.toJSONObject())
            // Written in its raw seconds unit, not expireTimeMillis, so reparsing gives back the
            // same expireTime.
            put(KEY_EXP, expireTime)
            put(KEY_BASE_URL, baseUrl)
            put(KEY_VIDEO_LOAD_TIMEOUT, videoLoadTimeout)
            put(KEY_REWARDED_INFO, rewardedInfo?.toJSONObject())
            put(KEY_CREATIVE_ID, creativeId)
            put(KEY_SLOTS, JSONArray(slots.map { it.toJson() }))
            put(KEY_OMID, omid?.toJSONObject())
            put(KEY_PLACE_ID, placeId)
            put(KEY_CID, campaignId)
            put(KEY_AD_CONTEXT, adContextInfo?.toJsonObject())
            put(KEY_INSTL_INFO, interstitialInfo?.toJson())
        }

    /**
     * Zero declares that the parcelled contents hold no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here is the wire format that createFromParcel reads in sequence, so adding,
     * removing or reordering a field needs the identical change in both places. Each nullable
     * nested object is preceded by int 1 when present and 0 when absent. The nullable strings
     * baseUrl, placeId and campaignId get no marker, because writeString carries null itself.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(adm)
            if (responseSize == null) {
                writeInt(0)
            } else {
                writeInt(1)
                responseSize.writeToParcel(this, flags)
            }
            run {
                // Collections are written as a count followed by the elements. The reader uses the
                // count both to size its collection and as its loop count, so an empty list writes
                // just 0.
                writeInt(requestSizes.size)
                for (v in requestSizes) {
                    v.writeToParcel(this, flags)
                }
            }
            run {
                // Each entry is written as its key string followed by its value string; the reader
                // takes them in that pairing.
                writeInt(sdkRequestInfo.size)
                for ((v1, v2) in sdkRequestInfo) {
                    writeString(v1)
                    writeString(v2)
                }
            }
            writeLong(timeout)
            writeString(template)
            writeString(bidPrice)
            if (nativeData == null) {
                writeInt(0)
            } else {
                writeInt(1)
                nativeData.writeToParcel(this, flags)
            }
            if (adStyle == null) {
                writeInt(0)
            } else {
                writeInt(1)
                adStyle.writeToParcel(this, flags)
            }
            if (adChoice == null) {
                writeInt(0)
            } else {
                writeInt(1)
                adChoice.writeToParcel(this, flags)
            }
            // Stored in seconds, as received; the millisecond form is derived again on reading.
            writeLong(expireTime)
            writeString(baseUrl)
            writeLong(videoLoadTimeout)
            if (rewardedInfo == null) {
                writeInt(0)
            } else {
                writeInt(1)
                rewardedInfo.writeToParcel(this, flags)
            }
            writeString(creativeId)
            run {
                writeInt(slots.size)
                for (v in slots) {
                    v.writeToParcel(this, flags)
                }
            }
            if (omid == null) {
                writeInt(0)
            } else {
                writeInt(1)
                omid.writeToParcel(this, flags)
            }
            writeString(placeId)
            writeString(campaignId)
            if (adContextInfo == null) {
                writeInt(0)
            } else {
                writeInt(1)
                adContextInfo.writeToParcel(this, flags)
            }
            if (interstitialInfo == null) {
                writeInt(0)
            } else {
                writeInt(1)
                interstitialInfo.writeToParcel(this, flags)
            }
        }
    }

    companion object : JSONUnmarshallable<AdInfo> {

        @JvmField
        val CREATOR = object : Parcelable.Creator<AdInfo> {

            override fun newArray(size: Int): Array<AdInfo?> {
                return arrayOfNulls(size)
            }

            // When it returns, the result is non-null. adm, template, bidPrice, creativeId and
            // every map key and value are forced with !!, so a null string at any of those
            // positions throws NullPointerException instead of producing null.
            override fun createFromParcel(parcel: Parcel): AdInfo? {
                var tmpResponseSize: AdSize? = null
                var tmpRequestSizes: MutableList<AdSize>
                var tmpSdkRequestInfo: MutableMap<String, String>
                var tmpNativeData: NativeData? = null
                var tmpAdStyle: AdStyle? = null
                var tmpAdChoice: AdChoice? = null
                var tmpRewardedInfo: RewardedInfo? = null
                var tmpSlots: MutableList<PickedAd>
                var tmpOmidVendor: OmidVendor? = null
                var tmpAdContextInfo: AdContextInfo? = null
                var tmpInterstitialInfo: InterstitialInfo? = null
                return with(parcel) {
                    val tmpAdm = readString()
                    // A 0 marker means the writer had null. Any other value means a nested AdSize
                    // follows and reads its own fields from the current position.
                    if (readInt() == 0) tmpResponseSize = null else {
                        tmpResponseSize = parcelableCreator<AdSize>().createFromParcel(this)
                    }
                    run {
                        val _size = readInt()
                        tmpRequestSizes = ArrayList(_size)
                        // Reads exactly as many AdSize entries as the count written, so the parcel
                        // position lands on the map count next.
                        repeat(_size) {
                            tmpRequestSizes.add(parcelableCreator<AdSize>().createFromParcel(this))
                        }
                    }
                    run {
                        val _size = readInt()
                        // LinkedHashMap keeps entries in read order, which is the iteration order
                        // of the map that was written.
                        tmpSdkRequestInfo = LinkedHashMap(_size)
                        repeat(_size) {
                            // The key is read before the value, matching the key-then-value order
                            // used when writing.
                            tmpSdkRequestInfo[readString()!!] = readString()!!
                        }
                    }
                    val tmpTimeout = readLong()
                    val tmpTemplate = readString()
                    val tmpBidPrice = readString()
                    if (readInt() == 0) tmpNativeData = null else {
                        tmpNativeData = parcelableCreator<NativeData>().createFromParcel(this)
                    }
                    if (readInt() == 0) tmpAdStyle = null else {
                        tmpAdStyle = parcelableCreator<AdStyle>().createFromParcel(this)
                    }
                    if (readInt() == 0) tmpAdChoice = null else {
                        tmpAdChoice = parcelableCreator<AdChoice>().createFromParcel(this)
                    }
                    // Read back as seconds, matching writeLong(expireTime).
                    val tmpExpireTime = readLong()
                    val tmpBaseUrl = readString()
                    val tmpVideoLoadTimeout = readLong()
                    if (readInt() == 0) tmpRewardedInfo = null else {
                        tmpRewardedInfo = parcelableCreator<RewardedInfo>().createFromParcel(this)
                    }
                    val tmpCreativeId = readString()
                    run {
                        val _size = readInt()
                        tmpSlots = ArrayList(_size)
                        repeat(_size) {
                            // Slots are restored through PickedAd.CREATOR directly, while the
                            // other nested types go through parcelableCreator.
                            tmpSlots.add(PickedAd.CREATOR.createFromParcel(this))
                        }
                    }
                    if (readInt() == 0) tmpOmidVendor = null else {
                        tmpOmidVendor = parcelableCreator<OmidVendor>().createFromParcel(this)
                    }
                    val tmpPlaceId = readString()
                    val tmpCampaignId = readString()
                    if (readInt() == 0) tmpAdContextInfo = null else {
                        tmpAdContextInfo = parcelableCreator<AdContextInfo>().createFromParcel(this)
                    }
                    if (readInt() == 0) tmpInterstitialInfo = null else {
                        tmpInterstitialInfo = parcelableCreator<InterstitialInfo>().createFromParcel(this)
                    }
                    // Building through the constructor recomputes expireTimeMillis from
                    // tmpExpireTime; for example, 3600 gives 3600000.
                    AdInfo(
                        adm = tmpAdm!!,
                        responseSize = tmpResponseSize,
                        requestSizes = tmpRequestSizes,
                        sdkRequestInfo = tmpSdkRequestInfo,
                        timeout = tmpTimeout,
                        template = tmpTemplate!!,
                        bidPrice = tmpBidPrice!!,
                        nativeData = tmpNativeData,
                        adStyle = tmpAdStyle,
                        adChoice = tmpAdChoice,
                        expireTime = tmpExpireTime,
                        baseUrl = tmpBaseUrl,
                        videoLoadTimeout = tmpVideoLoadTimeout,
                        rewardedInfo = tmpRewardedInfo,
                        creativeId = tmpCreativeId!!,
                        slots = tmpSlots,
                        omid = tmpOmidVendor,
                        placeId = tmpPlaceId,
                        campaignId = tmpCampaignId,
                        adContextInfo = tmpAdContextInfo,
                        interstitialInfo = tmpInterstitialInfo
                    )
                }
            }
        }

        /**
         * These keys are shared by toJsonObject and both JSON factories, so renaming one changes
         * both the written and the parsed format.
         */
        const val KEY_ADM = "adm"
        const val KEY_RESPONSE_SIZE = "responseSize"
        const val KEY_REQUEST_SIZES = "requestSizes"
        const val KEY_SDK_REQUEST_INFO = "sdkRequestInfo"
        const val KEY_TIMEOUT = "timeout"
        const val KEY_TEMPLATE = "template"
        const val KEY_BID_PRICE = "bidPrice"
        const val KEY_NATIVE_DATA = "nativeData"
        const val KEY_AD_STYLE = "adStyle"
        const val KEY_AD_CHOICE = "adchoice"
        const val KEY_EXP = "exp"
        const val KEY_BASE_URL = "baseUrl"
        const val KEY_VIDEO_LOAD_TIMEOUT = "videoLoadTimeout"
        const val KEY_REWARDED_INFO = "rewardedInfo"
        const val KEY_CREATIVE_ID = "crid"
        const val KEY_SLOTS = "slots"
        const val KEY_OMID = "omid"
        const val KEY_PLACE_ID = "placeId"
        const val KEY_CID = "cid"
        const val KEY_AD_CONTEXT = "adContext"
        const val KEY_INSTL_INFO = "instlInfo"

        /**
         * Returns null for a null input, or when anything inside runCatching throws. Missing
         * string keys become "" through optString and missing numbers become 0 through optLong.
         * For example, an object holding only "adm" yields timeout 0, expireTime 0, template ""
         * and baseUrl "".
         */
        @JvmStatic
        override fun createFromJSONObject(jsonObject: JSONObject?): AdInfo? {
            return if (jsonObject != null) {
                runCatching {
                    // nativeData is parsed before the constructor call because the slots below
                    // need its link. Each slot is built with the link from this ad's own native
                    // data, or with null when there is none.
                    val nativeData =
                        NativeData.createFromJSONObject(jsonObject.optJSONObject(KEY_NATIVE_DATA))
                    // adContextInfo is constructed only when the "adContext" string is non-empty,
                    // so a missing key gives null rather than an AdContextInfo wrapping "".
                    AdInfo(
                        adm = jsonObject.optString(KEY_ADM),
                        responseSize = AdSize.createFromJSONObject(
                            jsonObject.optJSONObject(
                                KEY_RESPONSE_SIZE
                            )
                        ),
                        requestSizes = jsonObject.optJSONArray(KEY_REQUEST_SIZES)
                            .toList { AdSize.createFromJSONObject(it) },
                        sdkRequestInfo = jsonObject.optJSONObject(KEY_SDK_REQUEST_INFO).toMap(),
                        timeout = jsonObject.optLong(KEY_TIMEOUT),
                        template = jsonObject.optString(KEY_TEMPLATE),
                        bidPrice = jsonObject.optString(KEY_BID_PRICE),
                        nativeData = nativeData,
                        adStyle = AdStyle.createFromJSONObject(jsonObject.optJSONObject(KEY_AD_STYLE)),
                        adChoice = AdChoice.createFromJSONObject(jsonObject.optJSONObject(KEY_AD_CHOICE)),
                        expireTime = jsonObject.optLong(KEY_EXP),
                        baseUrl = jsonObject.optString(KEY_BASE_URL),
                        videoLoadTimeout = jsonObject.optLong(KEY_VIDEO_LOAD_TIMEOUT),
                        rewardedInfo = RewardedInfo.createFromJSONObject(jsonObject.optJSONObject(
                            KEY_REWARDED_INFO
                        )),
                        creativeId = jsonObject.optString(KEY_CREATIVE_ID),
                        slots = jsonObject.optJSONArray(KEY_SLOTS).toList {
                            PickedAd.createWithLink(
                                it,
                                nativeData?.link
                            )
                        },
                        omid = OmidVendor.createFromJSONObject(jsonObject.optJSONObject(KEY_OMID)),
                        placeId = jsonObject.optString(KEY_PLACE_ID),
                        campaignId = jsonObject.optString(KEY_CID),
                        adContextInfo = jsonObject.optString(KEY_AD_CONTEXT)
                            .takeIf { it.isNotEmpty() }
                            ?.let { AdContextInfo(it) },
                        interstitialInfo = InterstitialInfo.createFromJSONObject(jsonObject.optJSONObject(KEY_INSTL_INFO))
                    )
                }.getOrNull()
            } else {
                // A null input gives null without entering runCatching.
                null
            }
        }

        /**
         * Parses the same keys as createFromJSONObject, except that the native link comes from the
         * caller. That link is passed to NativeData.fromJsonWithLink and to every slot, instead of
         * being taken from this ad's own native data. Like createFromJSONObject, it returns null
         * for null input or on any exception thrown while parsing.
         */
        @JvmStatic
        fun createWithLink(jsonObject: JSONObject?, link: NativeData.Link?): AdInfo? = if (jsonObject != null) {
            runCatching {
                val nativeData =
                    NativeData.fromJsonWithLink(jsonObject.optJSONObject(KEY_NATIVE_DATA), link)
                // Here adContextInfo is always constructed from the string, even when it is "".
                // The object is kept only if its own isNotEmpty() returns true; otherwise the
                // field is null.
                AdInfo(
                    adm = jsonObject.optString(KEY_ADM),
                    responseSize = AdSize.createFromJSONObject(jsonObject.optJSONObject(
                        KEY_RESPONSE_SIZE)),
                    requestSizes = jsonObject.optJSONArray(KEY_REQUEST_SIZES)
                        .toList { AdSize.createFromJSONObject(it) },
                    sdkRequestInfo = jsonObject.optJSONObject(KEY_SDK_REQUEST_INFO).toMap(),
                    timeout = jsonObject.optLong(KEY_TIMEOUT),
                    template = jsonObject.optString(KEY_TEMPLATE),
                    bidPrice = jsonObject.optString(KEY_BID_PRICE),
                    nativeData = nativeData,
                    adStyle = AdStyle.createFromJSONObject(jsonObject.optJSONObject(KEY_AD_STYLE)),
                    adChoice = AdChoice.createFromJSONObject(jsonObject.optJSONObject(KEY_AD_CHOICE)),
                    expireTime = jsonObject.optLong(KEY_EXP),
                    baseUrl = jsonObject.optString(KEY_BASE_URL),
                    videoLoadTimeout = jsonObject.optLong(KEY_VIDEO_LOAD_TIMEOUT),
                    rewardedInfo = RewardedInfo.createFromJSONObject(jsonObject.optJSONObject(
                        KEY_REWARDED_INFO)),
                    creativeId = jsonObject.optString(KEY_CREATIVE_ID),
                    slots = jsonObject.optJSONArray(KEY_SLOTS).toList { PickedAd.createWithLink(it, link) },
                    omid = OmidVendor.createFromJSONObject(jsonObject.optJSONObject(
                        KEY_OMID)),
                    placeId = jsonObject.optString(KEY_PLACE_ID),
                    campaignId = jsonObject.optString(KEY_CID),
                    adContextInfo = AdContextInfo(jsonObject.optString(KEY_AD_CONTEXT)).takeIf { it.isNotEmpty() },
                    interstitialInfo = InterstitialInfo.createFromJSONObject(jsonObject.optJSONObject(KEY_INSTL_INFO)))
            }.getOrNull()
        } else {
            // A null input gives null without any parsing.
            null
        }
    }
}
