/*
 * Converts a native ad's content between JSON and a Parcelable NativeData, in both directions.
 * Parsing starts in the companion's createFromJSONObject or fromJsonWithLink. Each builds the Link
 * first and hands that same Link to every component parser and to both extra-map helpers. The
 * Extension block nests the StyleRecord, AiInfo and Api parsers. Every parser here returns null on
 * null input and also catches any Throwable and returns null. The desc2 and desc3 labels are read
 * from the top level into extraText, and toJson writes them back at the top level, so a round trip
 * keeps them where they came from.
 */
package com.naver.gfpsdk.internal

import android.os.Parcelable
import com.naver.ads.util.json.JSONUnmarshallable
import com.naver.gfpsdk.internal.NativeComponent.NativeImage
import com.naver.gfpsdk.internal.NativeComponent.NativeLabel
import com.naver.gfpsdk.internal.NativeComponent.NativeMedia
import kotlinx.parcelize.Parcelize
import org.json.JSONArray
import org.json.JSONObject

@Parcelize
data class NativeData(
    val link: Link?,
    val title: NativeLabel?,
    val media: NativeMedia?,
    val desc: NativeLabel?,
    val icon: NativeImage?,
    val sponsor: NativeLabel?,
    val cta: NativeLabel?,
    val notice: NativeLabel?,
    val extraText: Map<String, NativeLabel?>,
    val extraImage: Map<String, NativeImage?>,
    val ext: Extension?,
) : Parcelable {

    /**
     * Null components are passed to put with a null value, which org.json treats as removing the
     * key, so absent parts are simply left out of the output.
     */
    fun toJson(): JSONObject = JSONObject().also {
        it.put(LINK_KEY, link?.toJson())
        it.put(TITLE_KEY, title?.toJson())
        it.put(MEDIA_KEY, media?.toJson())
        it.put(DESC_KEY, desc?.toJson())
        it.put(ICON_KEY, icon?.toJson())
        it.put(SPONSOR_KEY, sponsor?.toJson())
        it.put(CTA_KEY, cta?.toJson())
        it.put(NOTICE_KEY, notice?.toJson())
        // desc2 and desc3 go back to the top level, where the parser found them; if either is
        // missing from extraText, the null put adds nothing.
        DESC_KEYS.forEach { key ->
            it.put(key, extraText[key]?.toJson())
        }
        it.put(EXTRA_TEXT_KEY, JSONObject().apply {
            // These keys are left out of the nested extraText object so that each label is written
            // only once.
            extraText.filterKeys { key -> key !in DESC_KEYS }
                .forEach { (key, value) ->
                    put(key, value?.toJson())
                }
        })
        it.put(EXTRA_IMAGE_KEY, JSONObject().apply {
            extraImage.forEach { (key, value) ->
                put(key, value?.toJson())
            }
        })
        it.put(EXT_KEY, ext?.toJson())
    }

    @Parcelize
    data class Link(
        val curl: String,
        val furl: String,
        val trackers: List<NativeImageTracker>,
    ) : Parcelable {

        /**
         * Each tracker is reduced to its uri, so the boolean given to NativeImageTracker at parse
         * time is not written back out.
         */
        fun toJson(): JSONObject = JSONObject().also {
            it.put(CURL_KEY, curl)
            it.put(FURL_KEY, furl)
            it.put(TRACKERS_KEY, JSONArray(trackers.map { tracker -> tracker.uri }))
        }

        companion object : JSONUnmarshallable<Link> {
            private const val CURL_KEY = "curl"
            private const val FURL_KEY = "furl"
            private const val TRACKERS_KEY = "trackers"

            /**
             * optString returns an empty string for a missing curl or furl, so those fields are
             * never null. Every tracker is built with false as its second argument. Any exception
             * while building the trackers makes the whole Link null.
             */
            override fun createFromJSONObject(jsonObject: JSONObject?): Link? {
                jsonObject ?: return null
                try {
                    val curl = jsonObject.optString(CURL_KEY)
                    val furl = jsonObject.optString(FURL_KEY)
                    val trackers = jsonObject.optJSONArray(TRACKERS_KEY).toStringList()
                        .map { url -> NativeImageTracker(url, false) }
                        .toList()

                    return Link(curl, furl, trackers)
                } catch (ignored: Throwable) {
                }

                return null
            }
        }
    }

    @Parcelize
    data class Extension(
        val style: StyleRecord?,
        val ai: AiInfo? = null,
        val api: Api? = null,
    ) : Parcelable {

        /**
         * Unlike NativeData.toJson, null parts are skipped explicitly rather than put with a null
         * value.
         */
        fun toJson(): JSONObject = JSONObject().also {
            style?.let { s -> it.put(STYLE_KEY, s.toJSONObject()) }
            ai?.let { a -> it.put(AI_KEY, a.toJson()) }
            api?.let { a -> it.put(API_KEY, a.toJson()) }
        }

        companion object : JSONUnmarshallable<Extension> {
            private const val STYLE_KEY = "style"
            private const val AI_KEY = "ai"
            private const val API_KEY = "api"

            @JvmStatic
            override fun createFromJSONObject(jsonObject: JSONObject?): Extension? {
                jsonObject ?: return null
                try {
                    // A missing sub-object gives optJSONObject null, which the AiInfo and Api
                    // parsers turn into null. An Extension is therefore still returned when the
                    // ext object exists but holds none of the three keys.
                    val style = StyleRecord.createFromJSONObject(jsonObject.optJSONObject(STYLE_KEY))
                    val ai = AiInfo.createFromJSONObject(jsonObject.optJSONObject(AI_KEY))
                    val api = Api.createFromJSONObject(jsonObject.optJSONObject(API_KEY))
                    return Extension(style, ai, api)
                } catch (ignored: Throwable) {
                }

                return null
            }
        }
    }

    @Parcelize
    data class AiInfo(
        val genText: Boolean,
        val genMedia: Boolean,
        val curl: String,
    ) : Parcelable {

        /**
         * True when either flag is set. For example, genText=false and genMedia=true gives true,
         * and only both false gives false.
         */
        val isGenerated: Boolean
            get() = genText || genMedia

        fun toJson(): JSONObject = JSONObject().also {
            it.put(GEN_TEXT_KEY, genText)
            it.put(GEN_MEDIA_KEY, genMedia)
            it.put(CURL_KEY, curl)
        }

        companion object : JSONUnmarshallable<AiInfo> {
            private const val GEN_TEXT_KEY = "genText"
            private const val GEN_MEDIA_KEY = "genMedia"
            private const val CURL_KEY = "curl"

            @JvmStatic
            override fun createFromJSONObject(jsonObject: JSONObject?): AiInfo? {
                jsonObject ?: return null
                try {
                    // Missing keys fall back to false and to an empty string, so a bare {} parses
                    // as AiInfo(false, false, "").
                    val genText = jsonObject.optBoolean(GEN_TEXT_KEY)
                    val genMedia = jsonObject.optBoolean(GEN_MEDIA_KEY)
                    val curl = jsonObject.optString(CURL_KEY)
                    return AiInfo(genText, genMedia, curl)
                } catch (ignored: Throwable) {
                }

                return null
            }
        }
    }

    @Parcelize
    data class Api(
        val shopping: String?,
    ) : Parcelable {

        fun toJson(): JSONObject = JSONObject().also {
            shopping?.let { s -> it.put(SHOPPING_KEY, s) }
        }

        companion object : JSONUnmarshallable<Api> {
            private const val SHOPPING_KEY = "shopping"

            @JvmStatic
            override fun createFromJSONObject(jsonObject: JSONObject?): Api? {
                jsonObject ?: return null
                try {
                    // optString yields an empty string for a missing key rather than null. In that
                    // case toJson writes "shopping":"" instead of omitting it.
                    return Api(jsonObject.optString(SHOPPING_KEY))
                } catch (ignored: Throwable) {
                }

                return null
            }
        }
    }

    companion object : JSONUnmarshallable<NativeData> {
        private const val LINK_KEY = "link"
        private const val TITLE_KEY = "title"
        private const val MEDIA_KEY = "media"
        private const val DESC_KEY = "desc"
        private const val ICON_KEY = "icon"
        private const val SPONSOR_KEY = "sponsor"
        private const val CTA_KEY = "cta"
        private const val NOTICE_KEY = "notice"
        private const val EXT_KEY = "ext"
        private const val EXTRA_TEXT_KEY = "extraText"
        private const val EXTRA_IMAGE_KEY = "extraImage"

        // Additional description labels sent at the top level and kept in extraText
        private val DESC_KEYS = arrayOf("desc2", "desc3")

        /**
         * The Link is parsed before anything else because every label, media and image parser
         * receives it. The Extension is the only part parsed without it. A throw in any step
         * discards everything parsed so far and returns null.
         */
        @JvmStatic
        override fun createFromJSONObject(jsonObject: JSONObject?): NativeData? {
            jsonObject ?: return null
            try {
                val link = Link.createFromJSONObject(jsonObject.optJSONObject(LINK_KEY))
                val title = NativeLabel.parse(jsonObject.optJSONObject(TITLE_KEY), link)
                val media = NativeMedia.parse(jsonObject.optJSONObject(MEDIA_KEY), link)
                val desc = NativeLabel.parse(jsonObject.optJSONObject(DESC_KEY), link)
                val icon = NativeImage.parse(jsonObject.optJSONObject(ICON_KEY), link)
                val sponsor = NativeLabel.parse(jsonObject.optJSONObject(SPONSOR_KEY), link)
                val cta = NativeLabel.parse(jsonObject.optJSONObject(CTA_KEY), link)
                val notice = NativeLabel.parse(jsonObject.optJSONObject(NOTICE_KEY), link)
                val extraText = parseExtraText(jsonObject, link)
                val extraImage = parseExtraImages(jsonObject, link)
                val ext = Extension.createFromJSONObject(jsonObject.optJSONObject(EXT_KEY))
                return NativeData(link, title, media, desc, icon, sponsor, cta, notice, extraText, extraImage, ext)
            } catch (ignored: Throwable) {
            }
            return null
        }

        @JvmStatic
        fun fromJsonWithLink(jsonObject: JSONObject?, link: Link?): NativeData? {
            jsonObject ?: return null
            try {
                val linkValue = Link.createFromJSONObject(jsonObject.optJSONObject(LINK_KEY)) ?: link
                val title = NativeLabel.parse(jsonObject.optJSONObject(TITLE_KEY), linkValue)
                val media = NativeMedia.parse(jsonObject.optJSONObject(MEDIA_KEY), linkValue)
                val desc = NativeLabel.parse(jsonObject.optJSONObject(DESC_KEY), linkValue)
                val icon = NativeImage.parse(jsonObject.optJSONObject(ICON_KEY), linkValue)
                val sponsor = NativeLabel.parse(jsonObject.optJSONObject(SPONSOR_KEY), linkValue)
                val cta = NativeLabel.parse(jsonObject.optJSONObject(CTA_KEY), linkValue)
                val notice = NativeLabel.parse(jsonObject.optJSONObject(NOTICE_KEY), linkValue)
                val extraText = parseExtraText(jsonObject, linkValue)
                val extraImage = parseExtraImages(jsonObject, linkValue)
                val ext = Extension.createFromJSONObject(jsonObject.optJSONObject(EXT_KEY))
                return NativeData(linkValue, title, media, desc, icon, sponsor, cta, notice, extraText, extraImage, ext)
            } catch (ignored: Throwable) {
            }
            return null
        }

        /**
         * The top-level desc2 and desc3 entries are read first and the nested extraText object
         * second. A nested key with the same name therefore overwrites the top-level label.
         * Entries whose label parses to null are skipped. An exception stops parsing but keeps the
         * entries already collected.
         */
        private fun parseExtraText(jsonObject: JSONObject?, link: Link?): Map<String, NativeLabel> {
            val extraText: MutableMap<String, NativeLabel> = mutableMapOf()
            jsonObject ?: return extraText.toMap()
            try {
                DESC_KEYS.forEach {
                    NativeLabel.parse(jsonObject.optJSONObject(it), link)?.let { label ->
                        extraText[it] = label
                    }
                }
                jsonObject.optJSONObject(EXTRA_TEXT_KEY)?.let { extra ->
                    extra.keys().forEach { key ->
                        NativeLabel.parse(extra.optJSONObject(key), link)?.let { label ->
                            extraText[key] = label
                        }
                    }
                }
            } catch (ignored: Throwable) {
            }
            // toMap returns a copy, so the mutable working map does not escape.
            return extraText.toMap()
        }

        /**
         * Follows the parseExtraText pattern but reads only the nested extraImage object. Entries
         * whose image parses to null are dropped. A failure part-way keeps the images gathered
         * before it.
         */
        private fun parseExtraImages(
            jsonObject: JSONObject?,
            link: Link?
        ): Map<String, NativeImage> {
            val extraImage: MutableMap<String, NativeImage> = mutableMapOf()
            jsonObject ?: return extraImage.toMap()
            try {
                jsonObject.optJSONObject(EXTRA_IMAGE_KEY)?.let { extra ->
                    extra.keys().forEach { key ->
                        NativeImage.parse(extra.optJSONObject(key), link)?.let {
                            extraImage[key] = it
                        }
                    }
                }
            } catch (ignored: Throwable) {
            }
            return extraImage.toMap()
        }
    }
}
