/*
 * Models the parts of a native ad (media, badges, labels and images) as a sealed hierarchy that
 * can be parsed from JSON, written back to JSON and passed through Android Parcels. Each
 * component's companion parses its JSONObject and settles the unclickable flag and link through
 * the shared parseCommonFields. A component without a link of its own takes the link handed down
 * by its parent: a media passes its resolved link to its ext, and the ext passes it to each badge.
 * Every writeToParcel must write fields in exactly the order its matching Creator reads them, with
 * a leading 1 or 0 int marking whether a nullable nested value follows. An exception while parsing
 * a node is caught and turns that node into null instead of failing the outer parse.
 */
package com.naver.gfpsdk.internal

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.ColorInt
import androidx.annotation.VisibleForTesting
import com.naver.ads.util.ColorUtils
import com.naver.ads.util.NumberUtils
import com.naver.ads.util.json.JSONUnmarshallable
import kotlinx.parcelize.parcelableCreator
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * 네이티브 컴포넌트에 대한 모델 클래스입니다.
 */
sealed class NativeComponent {
    /**
     * 클릭 여부.
     * `true`인 경우 컴포넌트를 클릭할 수 없습니다.
     */
    abstract val unclickable: Boolean

    /**
     * 클릭 시 이동하는 광고 정보입니다.
     */
    abstract val link: NativeData.Link?

    data class NativeMedia(
        override val unclickable: Boolean,
        override val link: NativeData.Link?,
        val type: MediaKind,
        val src: String,
        val body: String,
        val tsrc: String,
        val width: Int,
        val height: Int,
        val ext: NativeMediaExt?
    ) : NativeComponent(), Parcelable {

        // Extra data for a media component: asset lists grouped by MediaAssetType, badges keyed by
        // lowercase BadgeKey names, and a link. When built by parseFromJSON, the link is the
        // parentLink argument, not anything read from the ext JSON.
        data class NativeMediaExt(
            val alt: String,
            val type: Int,
            val assets: Map<MediaAssetType, List<NativeMediaExtAsset>>,
            val link: NativeData.Link?,
            val badges: Map<String, NativeBadge>
        ) : Parcelable {

            /**
             * One keyed asset entry. Every string field becomes empty when its key is missing from
             * JSON, because each is read with optString; valueForDarkMode also defaults to empty
             * in the constructor.
             */
            data class NativeMediaExtAsset(
                val key: String,
                val type: String,
                val value: String,
                val valueForDarkMode: String = "",
                val curl: String,
                val trackers: List<NativeImageTracker>
            ) : Parcelable {

                /**
                 * Each tracker is written only as its uri. Parsing rebuilds every tracker from
                 * that uri with false as the second argument, so other tracker state is not kept
                 * across a JSON round trip.
                 */
                fun toJson(): JSONObject {
                    return JSONObject().apply {
                        put(KEY_KEY, key)
                        put(KEY_TYPE, type)
                        put(KEY_VALUE, value)
                        put(KEY_VALUE_DARK, valueForDarkMode)
                        put(KEY_CURL, curl)
                        put(KEY_TRACKERS, JSONArray(trackers.map { it.uri }))
                    }
                }

                override fun toString(): String =
                    "MediaExtAsset(key=$key, type=$type, value=$value, valueForDarkMode=$valueForDarkMode, " +
                        "curl=$curl, trackers=$trackers)"

                override fun describeContents() = 0

                /**
                 * Layout is five strings, then the tracker count, then each tracker in list order.
                 * NativeMediaExtAssetCreator reads in this same order, so the two must change
                 * together.
                 */
                override fun writeToParcel(parcel: Parcel, flags: Int) {
                    with(parcel) {
                        writeString(key)
                        writeString(type)
                        writeString(value)
                        writeString(valueForDarkMode)
                        writeString(curl)
                        writeInt(trackers.size)
                        trackers.forEach { tracker ->
                            tracker.writeToParcel(parcel, flags)
                        }
                    }
                }

                companion object : JSONUnmarshallable<NativeMediaExtAsset> {
                    @JvmField
                    val CREATOR: Parcelable.Creator<NativeMediaExtAsset> = NativeMediaExtAssetCreator()

                    /**
                     * A null input returns null at once, and any exception thrown while building
                     * the asset also yields null.
                     */
                    override fun createFromJSONObject(jsonObject: JSONObject?): NativeMediaExtAsset? {
                        jsonObject ?: return null
                        return runCatching {
                            val key = jsonObject.optString(KEY_KEY)
                            val type = jsonObject.optString(KEY_TYPE)
                            val value = jsonObject.optString(KEY_VALUE)
                            val valueForDarkMode = jsonObject.optString(KEY_VALUE_DARK)
                            val curl = jsonObject.optString(KEY_CURL)

                            // The trackers array may be missing, in which case optJSONArray passes
                            // null to toStringList; each string it returns becomes a
                            // NativeImageTracker.
                            val trackers =
                                toStringList(jsonObject.optJSONArray(KEY_TRACKERS)).map {
                                    NativeImageTracker(it, false)
                                }

                            NativeMediaExtAsset(
                                key = key,
                                type = type,
                                value = value,
                                valueForDarkMode = valueForDarkMode,
                                curl = curl,
                                trackers = trackers
                            )
                        }.getOrNull()
                    }

                    @JvmStatic
                    fun toLink(asset: NativeMediaExtAsset): NativeData.Link? {
                        // Returns no link when there is neither a click URL nor a tracker.
                        // Otherwise a link is built with an empty second argument.
                        if (asset.curl.isBlank() && asset.trackers.isEmpty()) return null
                        return NativeData.Link(asset.curl, "", asset.trackers)
                    }
                }

                internal class NativeMediaExtAssetCreator : Parcelable.Creator<NativeMediaExtAsset> {
                    /**
                     * The non-null assertions depend on writeToParcel having written non-null
                     * strings; a parcel holding a null string in these slots throws here.
                     */
                    override fun createFromParcel(parcel: Parcel): NativeMediaExtAsset {
                        val key = parcel.readString()!!
                        val type = parcel.readString()!!
                        val value = parcel.readString()!!
                        val valueForDarkMode = parcel.readString()!!
                        val curl = parcel.readString()!!
                        // The count read here is both the initial capacity and the loop bound, so
                        // a count of 0 gives an empty tracker list.
                        val trackersSize = parcel.readInt()
                        val trackers: MutableList<NativeImageTracker> = ArrayList(trackersSize)
                        for (i in 0 until trackersSize) {
                            trackers.add(NativeImageTracker.CREATOR.createFromParcel(parcel))
                        }
                        return NativeMediaExtAsset(
                            key = key,
                            type = type,
                            value = value,
                            valueForDarkMode = valueForDarkMode,
                            curl = curl,
                            trackers = trackers
                        )
                    }

                    override fun newArray(size: Int): Array<NativeMediaExtAsset?> = arrayOfNulls(size)
                }
            }

            /**
             * Asset lists are keyed by lowercase enum names (IMAGES becomes "images") and empty
             * lists are dropped, which matches what parseFromJSON keeps. The link is written here,
             * but parseFromJSON never reads it back.
             */
            fun toJson(): JSONObject {
                return JSONObject().apply {
                    put(KEY_ALT, alt)
                    put(KEY_RTYPE, type)

                    val assetsJson = JSONObject()

                    // Example: assets {IMAGES: [a], TEXTS: []} produces {"images": [a.toJson()]},
                    // and TEXTS is omitted altogether.
                    assets.filterValues { it.isNotEmpty() }.forEach { (key, value) ->
                        assetsJson.put(key.name.lowercase(Locale.US), JSONArray(value.map { it.toJson() }))
                    }

                    put(KEY_RASSETS, assetsJson)

                    // With org.json, putting a null value removes the key, so a null link leaves
                    // no "link" entry at all.
                    put(KEY_LINK, link?.toJson())

                    val badgesJson = JSONObject()

                    badges.forEach { (key, value) ->
                        badgesJson.put(key, value.toJson())
                    }

                    put(KEY_BADGES, badgesJson)
                }
            }

            override fun toString(): String =
                "MediaExt(alt=$alt, type=$type, assets=$assets, link=$link, badges=$badges)"

            override fun describeContents() = 0

            /**
             * Layout: alt, type, asset entry count, and for each entry the enum name, list size
             * and assets; then a link flag with the optional link; then the badge count and each
             * key followed by its badge.
             */
            override fun writeToParcel(parcel: Parcel, flags: Int) {
                with(parcel) {
                    writeString(alt)
                    writeInt(type)
                    writeInt(assets.size)
                    assets.forEach { (key, value) ->
                        writeString(key.name)
                        writeInt(value.size)
                        value.forEach {
                            it.writeToParcel(parcel, flags)
                        }
                    }
                    // A 1 flag means a link follows and a 0 flag means none. The Creator reads
                    // this int before deciding whether to read a link.
                    if (link != null) {
                        writeInt(1)
                        link.writeToParcel(parcel, flags)
                    } else {
                        writeInt(0)
                    }
                    writeInt(badges.size)
                    badges.forEach { (key, value) ->
                        writeString(key)
                        value.writeToParcel(parcel, flags)
                    }
                }
            }

            companion object : JSONUnmarshallable<NativeMediaExt> {
                @JvmField
                val CREATOR: Parcelable.Creator<NativeMediaExt> = NativeMediaExtCreator()

                /**
                 * Passes a null parentLink, so the resulting ext has a null link and no badge
                 * inherits a link.
                 */
                override fun createFromJSONObject(jsonObject: JSONObject?): NativeMediaExt? = parseFromJSON(jsonObject, null)

                fun parseFromJSON(
                    jsonObject: JSONObject?,
                    parentLink: NativeData.Link?
                ): NativeMediaExt? {
                    jsonObject ?: return null
                    // Any exception while reading alt, assets or badges makes the whole ext null.
                    return runCatching {
                        val alt = jsonObject.optString(KEY_ALT)
                        val type = jsonObject.optInt(KEY_RTYPE)
                        val assets = jsonObject.optJSONObject(KEY_RASSETS)?.let { json ->
                            MediaAssetType.values().map { mediaAssetType ->
                                mediaAssetType to toList(
                                    json.optJSONArray(mediaAssetType.name.lowercase(Locale.US))
                                ) {
                                    // Each array element goes through the asset factory, which
                                    // returns null for a null element or a failed parse.
                                    NativeMediaExtAsset.createFromJSONObject(it)
                                }
                            }.filter { it.second.isNotEmpty() }.toMap()
                        } ?: emptyMap()
                        // Only the "election" and "election2" keys are looked up, so other keys
                        // under "badges" are ignored. A badge that parses to null is dropped
                        // through the labelled return, and its key is left out of the map.
                        val badges: Map<String, NativeBadge> = jsonObject.optJSONObject(KEY_BADGES)?.let { json ->
                            BadgeKey.values().mapNotNull {
                                val key = it.toKey()
                                // Passing parentLink lets a clickable badge with no link of its
                                // own use the media's link.
                                val badge = NativeBadge.parse(json.optJSONObject(key), parentLink = parentLink)
                                key to (badge ?: return@mapNotNull null)
                            }.toMap()
                        } ?: emptyMap()

                        // Uses parentLink directly as the ext's link, whatever the ext JSON
                        // contains.
                        NativeMediaExt(
                            alt = alt,
                            type = type,
                            assets = assets,
                            link = parentLink,
                            badges = badges
                        )
                    }.getOrNull()
                }
            }

            internal class NativeMediaExtCreator : Parcelable.Creator<NativeMediaExt> {
                /**
                 * Reads fields in the exact order NativeMediaExt.writeToParcel wrote them; reading
                 * one field out of order shifts every later read.
                 */
                override fun createFromParcel(parcel: Parcel): NativeMediaExt {
                    val alt = parcel.readString()!!
                    val type = parcel.readInt()
                    val assetsSize = parcel.readInt()
                    // LinkedHashMap keeps the parceled entry order, which matches the order
                    // writeToParcel iterated the map in.
                    val assets: MutableMap<MediaAssetType, List<NativeMediaExtAsset>> = LinkedHashMap(assetsSize)
                    for (i in 0 until assetsSize) {
                        // valueOf throws IllegalArgumentException on a name that is not a
                        // MediaAssetType constant.
                        val key = MediaAssetType.valueOf(parcel.readString()!!)
                        val assetSize = parcel.readInt()
                        val assetList: MutableList<NativeMediaExtAsset> = ArrayList(assetSize)
                        for (j in 0 until assetSize) {
                            assetList.add(NativeMediaExtAsset.CREATOR.createFromParcel(parcel))
                        }
                        assets[key] = assetList
                    }
                    // Reads the presence flag first and reads a Link only when the flag is
                    // nonzero.
                    val link = if (parcel.readInt() == 0) null else parcelableCreator<NativeData.Link>().createFromParcel(parcel)
                    val badgesSize = parcel.readInt()
                    val badges: MutableMap<String, NativeBadge> = LinkedHashMap(badgesSize)
                    for (i in 0 until badgesSize) {
                        // A null key read from the parcel is stored under the empty string.
                        val key: String = parcel.readString() ?: ""
                        val badge: NativeBadge = NativeBadge.CREATOR.createFromParcel(parcel)
                        badges[key] = badge
                    }

                    return NativeMediaExt(
                        alt = alt,
                        type = type,
                        assets = assets,
                        link = link,
                        badges = badges
                    )
                }

                override fun newArray(size: Int): Array<NativeMediaExt?> = arrayOfNulls(size)
            }
        }

        // The media kind is written as its numeric code, so UNKNOWN appears as -1. The parse side
        // turns it back with MediaKind.fromCode.
        fun toJson(): JSONObject {
            return JSONObject().apply {
                put(KEY_UNCLICKABLE, unclickable)
                put(KEY_LINK, link?.toJson())
                put(KEY_TYPE, type.code)
                put(KEY_SRC, src)
                put(KEY_BODY, body)
                put(KEY_TSRC, tsrc)
                put(KEY_WIDTH, width)
                put(KEY_HEIGHT, height)
                put(KEY_EXT, ext?.toJson())
            }
        }

        override fun toString(): String =
            "Media(unclickable=$unclickable, link=$link, type=$type, src=$src, body=$body, tsrc=$tsrc, " +
                "width=$width, height=$height, ext=$ext)"

        override fun describeContents() = 0

        // Layout: clickability as 1 or 0, flagged link, kind name, three strings, width, height,
        // flagged ext.
        override fun writeToParcel(dest: Parcel, flags: Int) {
            with(dest) {
                writeInt(if (unclickable) 1 else 0)
                if (link != null) {
                    writeInt(1)
                    link.writeToParcel(this, flags)
                } else {
                    writeInt(0)
                }
                // Writes the enum name rather than the JSON code; NativeMediaCreator restores it
                // with MediaKind.valueOf.
                writeString(type.name)
                writeString(src)
                writeString(body)
                writeString(tsrc)
                writeInt(width)
                writeInt(height)
                if (ext != null) {
                    writeInt(1)
                    ext.writeToParcel(this, flags)
                } else {
                    writeInt(0)
                }
            }
        }

        // Mirrors NativeMedia.writeToParcel field by field. Kotlin evaluates the locals in source
        // order, which keeps the reads aligned with the writes.
        internal class NativeMediaCreator : Parcelable.Creator<NativeMedia> {
            override fun createFromParcel(parcel: Parcel): NativeMedia {
                // Any nonzero int counts as true, matching the 1 written for true.
                val unclickable = parcel.readInt() != 0
                val link: NativeData.Link? = if (parcel.readInt() == 0) null else parcelableCreator<NativeData.Link>().createFromParcel(parcel)
                val type = MediaKind.valueOf(parcel.readString()!!)
                val src = parcel.readString()!!
                val body = parcel.readString()!!
                val tsrc = parcel.readString()!!
                val width = parcel.readInt()
                val height = parcel.readInt()
                val ext = if (parcel.readInt() == 0) null else NativeMediaExt.CREATOR.createFromParcel(parcel)
                return NativeMedia(
                    unclickable, link, type, src, body, tsrc, width, height, ext
                )
            }

            override fun newArray(size: Int): Array<NativeMedia?> = arrayOfNulls(size)
        }

        companion object : ComponentJsonParser<NativeMedia> {
            @JvmField
            val CREATOR: Parcelable.Creator<NativeMedia> = NativeMediaCreator()

            /**
             * Resolves clickability and link first, then reads the media fields. A null input, or
             * any exception during the build, returns null.
             */
            @JvmStatic
            override fun parse(
                jsonObject: JSONObject?,
                parentLink: NativeData.Link?
            ): NativeMedia? {
                jsonObject ?: return null
                return runCatching {
                    val (unclickable, link) = parseCommonFields(jsonObject, parentLink)
                    // A missing "type" key reads as 0 through optInt, and 0 maps to UNKNOWN.
                    val type = MediaKind.fromCode(jsonObject.optInt(KEY_TYPE))
                    val src = jsonObject.optString(KEY_SRC)
                    val body = jsonObject.optString(KEY_BODY)
                    val tsrc = jsonObject.optString(KEY_TSRC)
                    val width = jsonObject.optInt(KEY_WIDTH)
                    val height = jsonObject.optInt(KEY_HEIGHT)
                    // The ext receives the resolved link, not the raw parentLink. For an
                    // unclickable media that link is null, so the ext's link is null and its
                    // badges inherit nothing.
                    val ext = NativeMediaExt.parseFromJSON(jsonObject.optJSONObject(KEY_EXT), link)

                    NativeMedia(
                        unclickable = unclickable,
                        link = link,
                        type = type,
                        src = src,
                        body = body,
                        tsrc = tsrc,
                        width = width,
                        height = height,
                        ext = ext
                    )
                }.getOrNull()
            }
        }
    }

    /**
     * Media kinds with their JSON codes; UNKNOWN's -1 is also the fallback for codes that match
     * nothing.
     */
    enum class MediaKind(val code: Int) {
        IMAGE(1),
        VIDEO(2),
        UNKNOWN(-1);

        companion object {
            @JvmStatic
            fun fromCode(code: Int?): MediaKind {
                values().forEach {
                    if (code != null && it.code == code) return it
                }
                return UNKNOWN
            }
        }
    }

    /**
     * The lowercase names of these constants are the JSON keys under "rassets", and the exact
     * names are what goes into a Parcel.
     */
    enum class MediaAssetType {
        IMAGES, VASTS, TEXTS, PROPERTIES, TRACKINGS
    }

    /**
     * A badge component: image source, size and optional ext, plus the shared clickability and
     * link.
     */
    data class NativeBadge(
        override val unclickable: Boolean,
        override val link: NativeData.Link?,
        val src: String,
        val width: Int,
        val height: Int,
        val ext: NativeBadgeExt?
    ) : NativeComponent(), Parcelable {

        /**
         * alt is nullable in the type, but createFromJSONObject always gives a string, because
         * optString returns empty for a missing key. A null alt only arrives through the
         * constructor or a parcel.
         */
        data class NativeBadgeExt(
            val alt: String?,
            val style: StyleRecord?
        ) : Parcelable {

            fun toJson(): JSONObject {
                return JSONObject().apply {
                    put(KEY_ALT, alt)
                    put(KEY_STYLE, style?.toJSONObject())
                }
            }

            override fun toString(): String = "BadgeExt(alt=$alt, style=$style)"

            override fun describeContents() = 0

            /**
             * Writes alt even when null, then a presence flag before the optional style.
             */
            override fun writeToParcel(dest: Parcel, flags: Int) {
                with(dest) {
                    writeString(alt)
                    if (style != null) {
                        writeInt(1)
                        style.writeToParcel(this, flags)
                    } else {
                        writeInt(0)
                    }
                }
            }

            companion object : JSONUnmarshallable<NativeBadgeExt> {
                @JvmField
                val CREATOR: Parcelable.Creator<NativeBadgeExt> = NativeBadgeExtCreator()

                /**
                 * A null input returns null. An exception while reading alt or style also gives
                 * null, which leaves the badge with no ext.
                 */
                override fun createFromJSONObject(jsonObject: JSONObject?): NativeBadgeExt? {
                    jsonObject ?: return null
                    return runCatching {
                        NativeBadgeExt(
                            alt = jsonObject.optString(KEY_ALT),
                            style = StyleRecord.createFromJSONObject(jsonObject.optJSONObject(KEY_STYLE))
                        )
                    }.getOrNull()
                }
            }

            internal class NativeBadgeExtCreator : Parcelable.Creator<NativeBadgeExt> {
                /**
                 * alt is read without a non-null assertion, so a null alt survives the parcel
                 * round trip.
                 */
                override fun createFromParcel(parcel: Parcel): NativeBadgeExt = NativeBadgeExt(
                    alt = parcel.readString(),
                    style = if (parcel.readInt() == 0) null else parcelableCreator<StyleRecord>().createFromParcel(parcel)
                )

                override fun newArray(size: Int): Array<NativeBadgeExt?> = arrayOfNulls(size)
            }
        }

        /**
         * Writes the same keys that NativeBadge.parse reads; a null link or ext leaves its key
         * out.
         */
        fun toJson(): JSONObject {
            return JSONObject().apply {
                put(KEY_UNCLICKABLE, unclickable)
                put(KEY_LINK, link?.toJson())
                put(KEY_SRC, src)
                put(KEY_WIDTH, width)
                put(KEY_HEIGHT, height)
                put(KEY_EXT, ext?.toJson())
            }
        }

        override fun toString(): String =
            "Badge(unclickable=$unclickable, link=$link, src=$src, width=$width, height=$height, ext=$ext)"

        override fun describeContents() = 0

        /**
         * Layout: clickability, flagged link, src, width, height, flagged ext. NativeBadgeCreator
         * reads in this order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            with(dest) {
                writeInt(if (unclickable) 1 else 0)
                if (link != null) {
                    writeInt(1)
                    link.writeToParcel(this, flags)
                } else {
                    writeInt(0)
                }
                writeString(src)
                writeInt(width)
                writeInt(height)
                if (ext != null) {
                    writeInt(1)
                    ext.writeToParcel(this, flags)
                } else {
                    writeInt(0)
                }
            }
        }

        companion object : ComponentJsonParser<NativeBadge> {
            @JvmField
            val CREATOR: Parcelable.Creator<NativeBadge> = NativeBadgeCreator()

            @JvmStatic
            override fun parse(jsonObject: JSONObject?, parentLink: NativeData.Link?): NativeBadge? {
                jsonObject ?: return null
                return runCatching {
                    val (unclickable, link) = parseCommonFields(jsonObject, parentLink)
                    NativeBadge(
                        unclickable = unclickable,
                        link = link,
                        src = jsonObject.optString(KEY_SRC),
                        width = jsonObject.optInt(KEY_WIDTH),
                        height = jsonObject.optInt(KEY_HEIGHT),
                        ext = NativeBadgeExt.createFromJSONObject(jsonObject.optJSONObject(KEY_EXT))
                    )
                }.getOrNull()
            }
        }

        internal class NativeBadgeCreator : Parcelable.Creator<NativeBadge> {
            /**
             * Named arguments are evaluated in the order written, so this list must stay in the
             * same order as NativeBadge.writeToParcel.
             */
            override fun createFromParcel(parcel: Parcel): NativeBadge = NativeBadge(
                unclickable = parcel.readInt() != 0,
                link = if (parcel.readInt() == 0) null else parcelableCreator<NativeData.Link>().createFromParcel(parcel),
                src = parcel.readString()!!,
                width = parcel.readInt(),
                height = parcel.readInt(),
                ext = if (parcel.readInt() == 0) null else NativeBadgeExt.CREATOR.createFromParcel(parcel)
            )

            override fun newArray(size: Int): Array<NativeBadge?> = arrayOfNulls(size)
        }
    }

    /**
     * Badge slots accepted in the media ext's "badges" object.
     */
    enum class BadgeKey {
        ELECTION, ELECTION2;

        /**
         * Kotlin's lowercase() does not depend on the device locale, so ELECTION always maps to
         * "election" and ELECTION2 to "election2".
         */
        fun toKey(): String = name.lowercase()
    }

    /**
     * A text label component with an optional ext that holds its style.
     */
    data class NativeLabel(
        override val unclickable: Boolean,
        override val link: NativeData.Link?,
        val text: String,
        val ext: NativeLabelExt?
    ) : NativeComponent(), Parcelable {
        /**
         * Wraps an optional NativeLabelStyle; a missing "style" object gives an ext whose style is
         * null.
         */
        data class NativeLabelExt(
            val style: NativeLabelStyle?
        ) : Parcelable {
            fun toJson(): JSONObject {
                return JSONObject().apply {
                    put(KEY_STYLE, style?.toJson())
                }
            }

            override fun toString(): String = "LabelExt(style=$style)"

            override fun describeContents() = 0

            /**
             * A lone flag int, followed by the style only when the flag is 1.
             */
            override fun writeToParcel(dest: Parcel, flags: Int) {
                with(dest) {
                    if (style != null) {
                        writeInt(1)
                        style.writeToParcel(this, flags)
                    } else {
                        writeInt(0)
                    }
                }
            }

            companion object : JSONUnmarshallable<NativeLabelExt> {
                @JvmField
                val CREATOR: Parcelable.Creator<NativeLabelExt> = NativeLabelExtCreator()

                /**
                 * An exception while parsing the style makes the whole ext null rather than an ext
                 * with a null style.
                 */
                override fun createFromJSONObject(jsonObject: JSONObject?): NativeLabelExt? {
                    jsonObject ?: return null
                    return runCatching {
                        NativeLabelExt(
                            style = NativeLabelStyle.createFromJSONObject(jsonObject.optJSONObject(KEY_STYLE))
                        )
                    }.getOrNull()
                }
            }

            internal class NativeLabelExtCreator : Parcelable.Creator<NativeLabelExt> {
                /**
                 * Reads the flag and then, if it is set, the style through
                 * NativeLabelStyle.CREATOR.
                 */
                override fun createFromParcel(parcel: Parcel): NativeLabelExt = NativeLabelExt(
                    style = if (parcel.readInt() == 0) null else NativeLabelStyle.CREATOR.createFromParcel(parcel)
                )

                override fun newArray(size: Int): Array<NativeLabelExt?> = arrayOfNulls(size)
            }
        }

        /**
         * Mirrors NativeLabel.parse keys; a null link or ext is left out of the output.
         */
        fun toJson(): JSONObject {
            return JSONObject().apply {
                put(KEY_UNCLICKABLE, unclickable)
                put(KEY_LINK, link?.toJson())
                put(KEY_TEXT, text)
                put(KEY_EXT, ext?.toJson())
            }
        }

        override fun toString(): String = "Label(unclickable=$unclickable, link=$link, text=$text, ext=$ext)"

        override fun describeContents() = 0

        /**
         * Layout: clickability, flagged link, text, flagged ext. NativeLabelCreator reads in this
         * order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            with(dest) {
                writeInt(if (unclickable) 1 else 0)
                if (link != null) {
                    writeInt(1)
                    link.writeToParcel(this, flags)
                } else {
                    writeInt(0)
                }
                writeString(text)
                if (ext != null) {
                    writeInt(1)
                    ext.writeToParcel(this, flags)
                } else {
                    writeInt(0)
                }
            }
        }

        companion object : ComponentJsonParser<NativeLabel> {
            @JvmField
            val CREATOR: Parcelable.Creator<NativeLabel> = NativeLabelCreator()

            @JvmStatic
            override fun parse(jsonObject: JSONObject?, parentLink: NativeData.Link?): NativeLabel? {
                jsonObject ?: return null

                return runCatching {
                    val (unclickable, link) = parseCommonFields(jsonObject, parentLink)
                    NativeLabel(
                        unclickable = unclickable,
                        link = link,
                        text = jsonObject.optString(KEY_TEXT),
                        ext = NativeLabelExt.createFromJSONObject(jsonObject.optJSONObject(KEY_EXT))
                    )
                }.getOrNull()
            }
        }

        internal class NativeLabelCreator : Parcelable.Creator<NativeLabel> {
            /**
             * Argument order here must match NativeLabel.writeToParcel, since each read consumes
             * the next value in the parcel.
             */
            override fun createFromParcel(parcel: Parcel): NativeLabel = NativeLabel(
                unclickable = parcel.readInt() != 0,
                link = if (parcel.readInt() == 0) null else parcelableCreator<NativeData.Link>().createFromParcel(parcel),
                text = parcel.readString()!!,
                ext = if (parcel.readInt() == 0) null else NativeLabelExt.CREATOR.createFromParcel(parcel)
            )

            override fun newArray(size: Int): Array<NativeLabel?> = arrayOfNulls(size)
        }
    }

    /**
     * Label styling with separate default and dark variants, either of which may be absent. This
     * type is not itself a NativeComponent.
     */
    data class NativeLabelStyle(
        val defaultStyle: NativeLabelStyleProperties?,
        val darkStyle: NativeLabelStyleProperties?
    ) : Parcelable {

        /**
         * Colors are stored as ARGB ints. Null means the JSON gave no usable color, and a null
         * labelSpans means no span list was parsed.
         */
        data class NativeLabelStyleProperties(
            val isBold: Boolean,
            @ColorInt val defaultBgColor: Int?,
            @ColorInt val bgColor: Int?,
            @ColorInt val textColor: Int?,
            @ColorInt val borderColor: Int?,
            val labelSpans: List<NativeLabelSpan>?
        ) : Parcelable {

            /**
             * A styled range inside the label text. startPos is kept 0-based in memory while the
             * JSON value is 1-based; endPos is kept exactly as in the JSON.
             */
            data class NativeLabelSpan(
                val startPos: Int,
                val endPos: Int,
                val isBold: Boolean,
                @ColorInt val textColor: Int?
            ) : Parcelable {

                /**
                 * Reverses the parse shift. Example: a JSON span with startPos 3 and endPos 5 is
                 * stored as 2 and 5, and toJson writes 3 and 5 again.
                 */
                fun toJson(): JSONObject {
                    return JSONObject().apply {
                        put(KEY_START_POS, startPos + 1)
                        put(KEY_END_POS, endPos)
                        // Bold is written as the int 1 or 0 rather than a JSON boolean, matching
                        // how the parse side reads it with optInt.
                        put(KEY_BOLD, if (isBold) 1 else 0)
                        // A null textColor removes the key. Otherwise the ARGB int becomes
                        // "#RRGGBBAA" through toHexColor.
                        put(KEY_TEXT_COLOR, textColor?.let {
                            toHexColor(it)
                        })
                    }
                }

                override fun toString(): String =
                    "LabelSpan(startPos=$startPos, endPos=$endPos, isBold=$isBold, textColor=$textColor)"

                override fun describeContents() = 0

                /**
                 * Layout: start, end, bold as 1 or 0, then a flag and, only when set, the color
                 * int.
                 */
                override fun writeToParcel(dest: Parcel, flags: Int) {
                    with(dest) {
                        writeInt(startPos)
                        writeInt(endPos)
                        writeInt(if (isBold) 1 else 0)
                        if (textColor != null) {
                            writeInt(1)
                            writeInt(textColor)
                        } else {
                            writeInt(0)
                        }
                    }
                }

                companion object : JSONUnmarshallable<NativeLabelSpan> {
                    @JvmField
                    val CREATOR: Parcelable.Creator<NativeLabelSpan> = NativeLabelSpanCreator()

                    /**
                     * A null input returns null, and any parse exception also gives null for this
                     * span.
                     */
                    override fun createFromJSONObject(jsonObject: JSONObject?): NativeLabelSpan? {
                        jsonObject ?: return null
                        return runCatching {
                            // positions are 1-based in JSON
                            val startPos = jsonObject.optInt(KEY_START_POS) - 1
                            // endPos is not shifted, so only the start moves between the JSON and
                            // in-memory positions.
                            val endPos = jsonObject.optInt(KEY_END_POS)
                            // A blank or missing color string gives null without calling the
                            // parser; span colors have no separate alpha key.
                            val textColor = jsonObject.optString(KEY_TEXT_COLOR).let {
                                if (it.isBlank()) null else it
                            }?.let { ColorUtils.parseRGBAColor(it) }
                            val isBold = NumberUtils.toTrueOrFalseBoolean(jsonObject.optInt(KEY_BOLD))

                            NativeLabelSpan(
                                startPos = startPos,
                                endPos = endPos,
                                isBold = isBold,
                                textColor = textColor
                            )
                        }.getOrNull()
                    }
                }

                internal class NativeLabelSpanCreator : Parcelable.Creator<NativeLabelSpan> {
                    /**
                     * textColor consumes a second int only when its flag is nonzero, matching the
                     * optional write in writeToParcel.
                     */
                    override fun createFromParcel(parcel: Parcel): NativeLabelSpan = NativeLabelSpan(
                        startPos = parcel.readInt(),
                        endPos = parcel.readInt(),
                        isBold = parcel.readInt() != 0,
                        textColor = if (parcel.readInt() == 0) null else parcel.readInt()
                    )

                    override fun newArray(size: Int): Array<NativeLabelSpan?> = arrayOfNulls(size)
                }
            }

            /**
             * No alpha keys are written back. Whatever alpha byte the stored int holds appears as
             * the last two hex digits produced by toHexColor.
             */
            fun toJson(): JSONObject {
                return JSONObject().apply {
                    put(KEY_BOLD, if (isBold) 1 else 0)
                    put(KEY_DEFAULT_BG_COLOR, defaultBgColor?.let { toHexColor(it) })
                    put(KEY_BG_COLOR, bgColor?.let { toHexColor(it) })
                    put(KEY_TEXT_COLOR, textColor?.let {
                        toHexColor(it)
                    })
                    put(KEY_BORDER_COLOR, borderColor?.let {
                        toHexColor(it)
                    })
                    // A null span list is written as an empty array, so the "spannable" key is
                    // always present.
                    put(KEY_SPANNABLE, JSONArray(labelSpans?.map { it.toJson() } ?: emptyList<JSONObject>()))
                }
            }

            override fun toString(): String =
                "LabelStyleProperties(isBold=$isBold, defaultBgColor=$defaultBgColor, bgColor=$bgColor, " +
                    "textColor=$textColor, borderColor=$borderColor, labelSpans=$labelSpans)"

            override fun describeContents() = 0

            /**
             * Layout: bold, then four colors each as a flag plus an optional value, then a flag
             * with an optional span count and spans.
             */
            override fun writeToParcel(dest: Parcel, flags: Int) {
                with(dest) {
                    writeInt(if (isBold) 1 else 0)
                    if (defaultBgColor != null) {
                        writeInt(1)
                        writeInt(defaultBgColor)
                    } else {
                        writeInt(0)
                    }
                    if (bgColor != null) {
                        writeInt(1)
                        writeInt(bgColor)
                    } else {
                        writeInt(0)
                    }
                    if (textColor != null) {
                        writeInt(1)
                        writeInt(textColor)
                    } else {
                        writeInt(0)
                    }
                    if (borderColor != null) {
                        writeInt(1)
                        writeInt(borderColor)
                    } else {
                        writeInt(0)
                    }
                    if (labelSpans != null) {
                        writeInt(1)
                        writeInt(labelSpans.size)
                        with(dest) {
                            labelSpans.forEach {
                                it.writeToParcel(dest, flags)
                            }
                        }
                    } else {
                        writeInt(0)
                    }
                }
            }

            companion object : JSONUnmarshallable<NativeLabelStyleProperties> {
                @JvmField
                val CREATOR: Parcelable.Creator<NativeLabelStyleProperties> = NativeLabelStylePropertiesCreator()

                /**
                 * Background, default background and border colors each combine a color string
                 * with an alpha number. The text color is read without alpha. Any exception makes
                 * the whole properties object null.
                 */
                override fun createFromJSONObject(jsonObject: JSONObject?): NativeLabelStyleProperties? {
                    jsonObject ?: return null
                    return runCatching {
                        val isBold = NumberUtils.toTrueOrFalseBoolean(jsonObject.optInt(KEY_BOLD))
                        val defaultBgColor = parseColor(
                            jsonObject.optString(KEY_DEFAULT_BG_COLOR),
                            jsonObject.optDouble(KEY_DEFAULT_BG_ALPHA)
                        )
                        val bgColor = parseColor(
                            jsonObject.optString(KEY_BG_COLOR),
                            jsonObject.optDouble(KEY_BG_COLOR_ALPHA)
                        )
                        // A blank text color gives null, as in NativeLabelSpan.
                        val textColor = jsonObject.optString(KEY_TEXT_COLOR).let {
                            if (it.isBlank()) null else it
                        }?.let { ColorUtils.parseRGBAColor(it) }
                        val borderColor = parseColor(
                            jsonObject.optString(KEY_BORDER_COLOR),
                            jsonObject.optDouble(KEY_BORDER_ALPHA)
                        )
                        // Each array element is parsed as a span by the mapper passed to toList.
                        val labelSpans = toList(jsonObject.optJSONArray(KEY_SPANNABLE)) {
                            NativeLabelSpan.createFromJSONObject(it)
                        }

                        NativeLabelStyleProperties(
                            isBold = isBold,
                            defaultBgColor = defaultBgColor,
                            bgColor = bgColor,
                            textColor = textColor,
                            borderColor = borderColor,
                            labelSpans = labelSpans
                        )
                    }.getOrNull()
                }

                /**
                 * Returns null when the color string is blank or parses to null, even if an alpha
                 * is given. A NaN alpha (optDouble's result for a missing or non-numeric key)
                 * leaves the parsed color unchanged. Otherwise the alpha, narrowed to Float, is
                 * applied with ColorUtils.setAlphaComponent.
                 */
                fun parseColor(colorResponse: String, alphaResponse: Double): Int? {
                    val color = colorResponse.let {
                        if (it.isBlank()) null else it
                    }?.let {
                        ColorUtils.parseRGBAColor(it)
                    }
                    val alpha = alphaResponse.let {
                        // NaN cannot be caught with ==, so isNaN is the check that tells a missing
                        // alpha apart from a real value.
                        if (it.isNaN()) null else it
                    }?.toFloat()

                    // Checked after the alpha is computed, so an alpha alone never produces a
                    // color.
                    if (color == null) return null

                    if (alpha != null) {
                        return ColorUtils.setAlphaComponent(color, alpha)
                    }
                    return color
                }
            }

            internal class NativeLabelStylePropertiesCreator : Parcelable.Creator<NativeLabelStyleProperties> {
                override fun createFromParcel(parcel: Parcel): NativeLabelStyleProperties {
                    // Kotlin evaluates these named arguments in the order written. Each nullable
                    // color reads its flag and then its value only when the flag is nonzero, which
                    // must match writeToParcel exactly.
                    return NativeLabelStyleProperties(
                        isBold = parcel.readInt() != 0,
                        defaultBgColor = if (parcel.readInt() == 0) null else parcel.readInt(),
                        bgColor = if (parcel.readInt() == 0) null else parcel.readInt(),
                        textColor = if (parcel.readInt() == 0) null else parcel.readInt(),
                        borderColor = if (parcel.readInt() == 0) null else parcel.readInt(),
                        labelSpans = if (parcel.readInt() == 0) {
                            null
                        } else {
                            // The span count read here comes right after the list flag, in the
                            // same order writeToParcel wrote them.
                            val labelSpansSize: Int = parcel.readInt()
                            val labelSpans: MutableList<NativeLabelSpan> = ArrayList(labelSpansSize)
                            for (j in 0 until labelSpansSize) {
                                labelSpans.add(NativeLabelSpan.CREATOR.createFromParcel(parcel))
                            }
                            labelSpans
                        }
                    )
                }

                override fun newArray(size: Int): Array<NativeLabelStyleProperties?> = arrayOfNulls(size)
            }
        }

        /**
         * Null variants are left out because putting null removes the key.
         */
        fun toJson(): JSONObject {
            return JSONObject().apply {
                put(KEY_DEFAULT, defaultStyle?.toJson())
                put(KEY_DARK, darkStyle?.toJson())
            }
        }

        override fun toString(): String = "LabelStyle(default=$defaultStyle, dark=$darkStyle)"

        override fun describeContents() = 0

        /**
         * Two flagged sections, default first and then dark. NativeLabelStyleCreator reads them in
         * that order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            with(dest) {
                if (defaultStyle != null) {
                    writeInt(1)
                    defaultStyle.writeToParcel(this, flags)
                } else {
                    writeInt(0)
                }
                if (darkStyle != null) {
                    writeInt(1)
                    darkStyle.writeToParcel(this, flags)
                } else {
                    writeInt(0)
                }
            }
        }

        companion object : JSONUnmarshallable<NativeLabelStyle> {
            @JvmField
            val CREATOR: Parcelable.Creator<NativeLabelStyle> = NativeLabelStyleCreator()

            /**
             * Each variant is parsed on its own, so a missing or broken "dark" object still leaves
             * the default style in place.
             */
            override fun createFromJSONObject(jsonObject: JSONObject?): NativeLabelStyle? {
                jsonObject ?: return null
                return runCatching {
                    NativeLabelStyle(
                        defaultStyle = NativeLabelStyleProperties.createFromJSONObject(jsonObject.optJSONObject(KEY_DEFAULT)),
                        darkStyle = NativeLabelStyleProperties.createFromJSONObject(jsonObject.optJSONObject(KEY_DARK))
                    )
                }.getOrNull()
            }
        }

        internal class NativeLabelStyleCreator : Parcelable.Creator<NativeLabelStyle> {
            /**
             * The default variant must be read before the dark one to match writeToParcel.
             */
            override fun createFromParcel(parcel: Parcel): NativeLabelStyle = NativeLabelStyle(
                defaultStyle = if (parcel.readInt() == 0) null else NativeLabelStyleProperties.CREATOR.createFromParcel(parcel),
                darkStyle = if (parcel.readInt() == 0) null else NativeLabelStyleProperties.CREATOR.createFromParcel(parcel)
            )

            override fun newArray(size: Int): Array<NativeLabelStyle?> = arrayOfNulls(size)
        }
    }

    /**
     * A plain image component: source, size, optional ext, and the shared clickability and link.
     */
    data class NativeImage(
        override val unclickable: Boolean,
        override val link: NativeData.Link?,
        val src: String,
        val width: Int,
        val height: Int,
        val ext: NativeImageExt?
    ) : NativeComponent(), Parcelable {

        /**
         * Holds only alt text. From JSON it is empty rather than null when the key is missing.
         */
        data class NativeImageExt(
            val alt: String
        ) : Parcelable {

            fun toJson(): JSONObject {
                return JSONObject().apply {
                    put(KEY_ALT, alt)
                }
            }

            override fun toString(): String = "ImageExt(alt=$alt)"

            override fun describeContents() = 0

            /**
             * Only alt is written, so NativeImageExtCreator reads exactly one string back.
             */
            override fun writeToParcel(dest: Parcel, flags: Int) {
                with(dest) {
                    writeString(alt)
                }
            }

            companion object : JSONUnmarshallable<NativeImageExt> {
                @JvmField
                val CREATOR: Parcelable.Creator<NativeImageExt> = NativeImageExtCreator()

                /**
                 * A null input returns null; otherwise optString gives an empty alt when the key
                 * is missing.
                 */
                override fun createFromJSONObject(jsonObject: JSONObject?): NativeImageExt? {
                    jsonObject ?: return null
                    return runCatching {
                        NativeImageExt(alt = jsonObject.optString(KEY_ALT))
                    }.getOrNull()
                }
            }

            internal class NativeImageExtCreator : Parcelable.Creator<NativeImageExt> {
                /**
                 * The non-null assertion holds because alt is a non-null String when written.
                 */
                override fun createFromParcel(parcel: Parcel): NativeImageExt = NativeImageExt(
                    alt = parcel.readString()!!
                )

                override fun newArray(size: Int): Array<NativeImageExt?> = arrayOfNulls(size)
            }
        }

        /**
         * Same keys as NativeBadge.toJson, and the same omission of null link and ext.
         */
        fun toJson(): JSONObject {
            return JSONObject().apply {
                put(KEY_UNCLICKABLE, unclickable)
                put(KEY_LINK, link?.toJson())
                put(KEY_SRC, src)
                put(KEY_WIDTH, width)
                put(KEY_HEIGHT, height)
                put(KEY_EXT, ext?.toJson())
            }
        }

        override fun toString(): String =
            "Image(unclickable=$unclickable, link=$link, src=$src, width=$width, height=$height, ext=$ext)"

        override fun describeContents() = 0

        /**
         * Layout: clickability, flagged link, src, width, height, flagged ext. NativeImageCreator
         * reads in this order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            with(dest) {
                writeInt(if (unclickable) 1 else 0)
                if (link != null) {
                    writeInt(1)
                    link.writeToParcel(this, flags)
                } else {
                    writeInt(0)
                }
                writeString(src)
                writeInt(width)
                writeInt(height)
                if (ext != null) {
                    writeInt(1)
                    ext.writeToParcel(this, flags)
                } else {
                    writeInt(0)
                }
            }
        }

        internal class NativeImageCreator : Parcelable.Creator<NativeImage> {
            /**
             * Argument order must stay in step with NativeImage.writeToParcel.
             */
            override fun createFromParcel(parcel: Parcel): NativeImage = NativeImage(
                unclickable = parcel.readInt() != 0,
                link = if (parcel.readInt() == 0) null else parcelableCreator<NativeData.Link>().createFromParcel(parcel),
                src = parcel.readString()!!,
                width = parcel.readInt(),
                height = parcel.readInt(),
                ext = if (parcel.readInt() == 0) null else NativeImageExt.CREATOR.createFromParcel(parcel)
            )

            override fun newArray(size: Int): Array<NativeImage?> = arrayOfNulls(size)
        }

        companion object : ComponentJsonParser<NativeImage> {
            @JvmField
            val CREATOR: Parcelable.Creator<NativeImage> = NativeImageCreator()

            @JvmStatic
            override fun parse(jsonObject: JSONObject?, parentLink: NativeData.Link?): NativeImage? {
                jsonObject ?: return null
                return runCatching {
                    val (unclickable, link) = parseCommonFields(jsonObject, parentLink)
                    NativeImage(
                        unclickable = unclickable,
                        link = link,
                        src = jsonObject.optString(KEY_SRC),
                        width = jsonObject.optInt(KEY_WIDTH),
                        height = jsonObject.optInt(KEY_HEIGHT),
                        ext = NativeImageExt.createFromJSONObject(jsonObject.optJSONObject(KEY_EXT))
                    )
                }.getOrNull()
            }
        }
    }

    /**
     * JSON key names shared by every component. KEY_TYPE serves both the media kind (an int code)
     * and the asset type (a string), and KEY_TEXT_COLOR and KEY_BOLD serve both style properties
     * and spans.
     */
    companion object {
        internal const val KEY_UNCLICKABLE = "unclickable"
        internal const val KEY_LINK = "link"
        internal const val KEY_TEXT = "text"
        internal const val KEY_WIDTH = "w"
        internal const val KEY_HEIGHT = "h"
        internal const val KEY_KEY = "key"
        internal const val KEY_VALUE = "value"
        internal const val KEY_VALUE_DARK = "value-dark"
        internal const val KEY_CURL = "curl"
        internal const val KEY_TRACKERS = "trackers"
        internal const val KEY_BODY = "body"
        internal const val KEY_SRC = "src"
        internal const val KEY_TSRC = "tsrc"
        internal const val KEY_TYPE = "type"
        internal const val KEY_EXT = "ext"
        internal const val KEY_RTYPE = "rtype"
        internal const val KEY_ALT = "alt"
        internal const val KEY_RASSETS = "rassets"
        internal const val KEY_BADGES = "badges"
        internal const val KEY_STYLE = "style"
        internal const val KEY_DEFAULT = "default"
        internal const val KEY_DARK = "dark"
        internal const val KEY_DEFAULT_BG_COLOR = "defaultBgColor"
        internal const val KEY_DEFAULT_BG_ALPHA = "defaultBgAlpha"
        internal const val KEY_BG_COLOR = "bgColor"
        internal const val KEY_BG_COLOR_ALPHA = "bgColorAlpha"
        internal const val KEY_BORDER_COLOR = "borderColor"
        internal const val KEY_BORDER_ALPHA = "borderAlpha"
        internal const val KEY_TEXT_COLOR = "textColor"
        internal const val KEY_BOLD = "bold"
        internal const val KEY_SPANNABLE = "spannable"
        internal const val KEY_START_POS = "startPos"
        internal const val KEY_END_POS = "endPos"

        // Moves the alpha byte from the front to the end: ARGB int -> "#RRGGBBAA".
        @VisibleForTesting
        internal fun toHexColor(color: Int): String {
            // Example: 0x80FF0000 (alpha 0x80, red 0xFF) rotates to 0xFF000080 and formats as
            // "#FF000080"; %08X keeps leading zeros, so 0x00000001 gives "#00000100".
            return String.format("#%08X", color.rotateLeft(8))
        }

        /**
         * Settles the clickability and link that every component shares. An unclickable component
         * gets no link, even when a parent link exists. A clickable one gets its own parsed link,
         * or the parent's when it has none.
         */
        private fun parseCommonFields(
            jsonObject: JSONObject,
            parentLink: NativeData.Link?
        ): Pair<Boolean, NativeData.Link?> {
            return runCatching {
                // A missing "unclickable" key reads as false, so components are clickable unless
                // the JSON says otherwise.
                val unclickable = jsonObject.optBoolean(NativeComponent.KEY_UNCLICKABLE)
                val link = if (unclickable) {
                    null
                } else {
                    // Example: with no "link" object in the JSON, or one that parses to null, the
                    // elvis falls back to parentLink.
                    NativeData.Link.createFromJSONObject(jsonObject.optJSONObject(NativeComponent.KEY_LINK)) ?: parentLink
                }

                // If anything above throws, the fallback is clickable with no link, so the parent
                // link is dropped as well.
                Pair(unclickable, link)
            }.getOrDefault(
                Pair(
                    false,
                    null
                )
            )
        }
    }
}
