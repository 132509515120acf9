/*
 * Shows a debug page for one cached ad entry: a summary of its metadata, its raw JSON, and an
 * assets section built from the first ad's nativeData, plus a footer button that deletes the cache
 * file. The list is rebuilt by buildSections from cacheEntry and the shared assetSize field, so
 * every change to assetSize must be followed by a new buildSections call. In onViewCreated the
 * asset URLs are pulled from the raw JSON and their byte sizes are probed in the background. Each
 * URL is tried with a HEAD request, then a one-byte range GET, then a plain GET, and the results
 * are summed. The total, or -1 on failure, is written back to assetSize on the callback and the
 * list is rebuilt.
 */
package com.naver.gfpsdk.internal

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.naver.ads.deferred.Deferrer
import com.naver.gfpsdk.InternalGfpAdCacheManager
import com.naver.gfpsdk.R
import com.naver.gfpsdk.internal.DebugItemAdapter.DetailItem
import com.naver.gfpsdk.internal.DebugItemAdapter.ListItem
import com.naver.gfpsdk.internal.DebugItemAdapter.MediaSource
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The entry is nullable. With no entry the list stays empty, no delete footer is added and no size
 * probing starts.
 */
internal class AdCacheDebugFragment(
    private val cacheEntry: InternalGfpAdCacheManager.DebugCacheEntry? = null,
) : Fragment() {

    private val adapter = DebugItemAdapter()
    /**
     * Holds the asset size state read by buildAssetsSection. Null means the probe is still pending
     * and shows "...". Zero means no URLs were found, and no row is shown. A positive value is the
     * summed byte count. -1 means at least one URL failed, and an error row is shown.
     */
    private var assetSize: Long? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(
            R.layout.gfp__ad__debugger_list_fragment,
            container,
            false,
        )
    }

    /**
     * The footer is added before the adapter is assigned; ListView on older platform levels
     * accepted footers only in that order. The list is filled once right away, while assetSize is
     * still null, and filled again when the size result arrives.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val listView = view.findViewById<ListView>(R.id.gfp__ad__debugger_list)

        if (cacheEntry != null) {
            listView.addFooterView(createDeleteFooter(), null, true)
        }

        listView.adapter = adapter
        adapter.items = buildSections()

        val rawJson = cacheEntry?.rawJson
        if (rawJson != null) {
            val urls = extractAssetUrls(rawJson)
            // Zero is set without starting a background task. fetchTotalSize must not get an empty
            // list, because a fixed pool of zero threads cannot be created.
            if (urls.isEmpty()) {
                assetSize = 0L
                adapter.items = buildSections()
            } else {
                // The callbacks check isAdded because buildSections calls getString, which needs
                // the fragment to still be attached to a context.
                Deferrer.callInBackground { fetchTotalSize(urls) }
                    .addSuccessCallback { total ->
                        if (isAdded) {
                            assetSize = total
                            adapter.items = buildSections()
                        }
                    }
                    .addFailureCallback { error ->
                        if (isAdded) {
                            // A failure of the background call itself is stored the same way as a
                            // per-URL failure, so both show the same error row.
                            assetSize = -1L
                            adapter.items = buildSections()
                        }
                    }
            }
        }
    }

    /**
     * The pool has min(urls.size, MAX_THREADS) threads, so six URLs share four threads. Each
     * future is awaited in turn for up to TIMEOUT_SECONDS, so the total wait can exceed one
     * timeout. If any URL reports a negative size, times out or throws, the whole result becomes
     * -1 rather than a partial sum.
     */
    private fun fetchTotalSize(urls: List<String>): Long {
        val executor = Executors.newFixedThreadPool(minOf(urls.size, MAX_THREADS))
        try {
            val futures = urls.map { url ->
                executor.submit(Callable { resolveContentLength(url) })
            }
            var total = 0L
            var hasError = false
            for (future in futures) {
                try {
                    val size = future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    if (size < 0L) hasError = true else total += size
                } catch (_: Exception) {
                    hasError = true
                }
            }
            return if (hasError) -1L else total
        } finally {
            // shutdown accepts no new tasks but does not interrupt running ones, so probes whose
            // get timed out finish on their own connection timeouts.
            executor.shutdown()
        }
    }

    /**
     * Returns a new list on every call: the summary, a label, the foldable raw JSON under the file
     * name, and the assets section when one can be built. With no entry it returns an empty list.
     */
    private fun buildSections(): List<ListItem> {
        val entry = cacheEntry ?: return emptyList()
        val debugPages = mutableListOf<ListItem>()

        debugPages.add(buildEntrySummary(entry))
        debugPages.add(
            ListItem.Label(getString(R.string.gfp__ad__debugger_cached_ads_raw_json)),
        )
        debugPages.add(ListItem.TextFoldable(entry.fileName, null, formatRawJson(entry.rawJson)))

        buildAssetsSection(entry.rawJson)?.let { debugPages.add(it) }

        return debugPages
    }

    /**
     * Seven key/value rows in a fixed order. Missing provider, connection type and render type
     * show "N/A". The remaining-TTL row uses the error color when the entry is expired and the
     * pass color otherwise.
     */
    private fun buildEntrySummary(entry: InternalGfpAdCacheManager.DebugCacheEntry): ListItem.Section {
        val items = mutableListOf<DetailItem>()

        items.add(
            DetailItem.KeyValue(
                key = getString(R.string.gfp__ad__debugger_ad_log_tab_ad_unit_id),
                value = entry.adUnitId,
            ),
        )

        items.add(
            DetailItem.KeyValue(
                key = getString(R.string.gfp__ad__debugger_cached_ads_provider),
                value = entry.adProviderName ?: "N/A",
            ),
        )

        items.add(
            DetailItem.KeyValue(
                key = getString(R.string.gfp__ad__debugger_cached_ads_connection_type),
                value = entry.connectionType ?: "N/A",
            ),
        )

        items.add(
            DetailItem.KeyValue(
                key = getString(R.string.gfp__ad__debugger_cached_ads_render_type),
                value = entry.renderType ?: "N/A",
            ),
        )

        items.add(
            DetailItem.KeyValue(
                key = getString(R.string.gfp__ad__debugger_cached_ads_cached_at),
                value = formatTimestamp(entry.cachedTimestamp),
            ),
        )

        items.add(
            DetailItem.KeyValue(
                key = getString(R.string.gfp__ad__debugger_cached_ads_expires_at),
                value = formatTimestamp(entry.expireTimestamp),
            ),
        )

        // An expired entry shows the expired label instead of a duration, so formatRemainingTtl
        // only gets called for entries that are not expired.
        val remainingText = if (entry.isExpired) {
            getString(R.string.gfp__ad__debugger_cached_ads_expired)
        } else {
            formatRemainingTtl(entry.remainingTtlMillis)
        }
        items.add(
            DetailItem.KeyValue(
                key = getString(R.string.gfp__ad__debugger_cached_ads_remaining_ttl),
                value = remainingText,
                valueColorRes = if (entry.isExpired) {
                    R.color.gfp__ad__debugger_color_error
                } else {
                    R.color.gfp__ad__debugger_color_pass
                },
            ),
        )

        return ListItem.Section(
            title = getString(R.string.gfp__ad__debugger_ad_log_tab_summary),
            items = items,
        )
    }

    /**
     * Follows the path ads[0].adInfo.nativeData. A null or malformed JSON string is caught, and
     * any missing step returns null, so the section is left out instead of showing up empty.
     */
    private fun buildAssetsSection(rawJson: String?): ListItem.Section? {
        val json = try {
            JSONObject(rawJson)
        } catch (_: Exception) {
            return null
        }
        val ads = json.optJSONArray("ads")
        val firstAd = ads?.optJSONObject(0) ?: return null
        val adInfo = firstAd.optJSONObject("adInfo") ?: return null
        val nativeDataJson = adInfo.optJSONObject("nativeData") ?: return null

        val sectionItems = mutableListOf<DetailItem>()

        addTextItems(nativeDataJson, sectionItems)

        // A size of exactly zero falls through all three branches, so no asset-size row appears
        // when there were no URLs to measure.
        val size = assetSize
        if (size == null) {
            sectionItems.add(
                DetailItem.KeyValue(
                    key = getString(R.string.gfp__ad__debugger_cached_ads_asset_size),
                    value = "...",
                ),
            )
        } else if (size > 0) {
            sectionItems.add(
                DetailItem.KeyValue(
                    key = getString(R.string.gfp__ad__debugger_cached_ads_asset_size),
                    value = LabelFormatter.Formatter.formatSize(size),
                ),
            )
        } else if (size < 0) {
            sectionItems.add(
                DetailItem.KeyValue(
                    key = getString(R.string.gfp__ad__debugger_cached_ads_asset_size),
                    value = getString(R.string.gfp__ad__debugger_cached_ads_asset_size_failed),
                    valueColorRes = R.color.gfp__ad__debugger_color_error,
                ),
            )
        }

        // optString returns an empty string for a missing key, so the emptiness check is what
        // filters out an absent icon.
        val iconSrc = nativeDataJson.optJSONObject("icon")?.optString("src")
        if (iconSrc != null && iconSrc.isNotEmpty()) {
            sectionItems.add(DetailItem.ImagePreview(label = "Icon", imageUrl = iconSrc))
        }

        val (imageUrls, videoItems) = collectMediaAndImages(nativeDataJson, adInfo)
        addMediaSections(sectionItems, imageUrls, videoItems)

        // Returns null when no text, size, icon or media rows were produced, so an empty section
        // header never shows.
        if (sectionItems.isEmpty()) return null

        return ListItem.Section(
            title = getString(R.string.gfp__ad__debugger_cached_ads_assets),
            items = sectionItems,
        )
    }

    /**
     * JSON에서 에셋 URL을 추출한다.
     * 아이콘 외에 rassets가 있으면 rassets와 media.src를, 없으면 slots를, 없으면 media.src를 사용
     */
    private fun extractAssetUrls(rawJson: String): List<String> {
        // Uses the same rassets, then slots, then media precedence as collectMediaAndImages, so
        // the size covers the URLs the section shows. Only direct video URLs from VAST are
        // counted. Wrapper tag URIs and media.body are not fetched.
        val json = try {
            JSONObject(rawJson)
        } catch (_: Exception) {
            return emptyList()
        }
        val ads = json.optJSONArray("ads")
        val firstAd = ads?.optJSONObject(0) ?: return emptyList()
        val adInfo = firstAd.optJSONObject("adInfo") ?: return emptyList()
        val nativeDataJson = adInfo.optJSONObject("nativeData") ?: return emptyList()

        // A set, so a URL that appears twice, for example an icon that is also the media source,
        // is counted once in the total.
        val urls = mutableSetOf<String>()

        val iconSrc = nativeDataJson.optJSONObject("icon")?.optString("src")
        if (!iconSrc.isNullOrEmpty()) {
            urls.add(iconSrc)
        }

        val rassets = nativeDataJson.optJSONObject("media")
            ?.optJSONObject("ext")
            ?.optJSONObject("rassets")
        val slots = adInfo.optJSONArray("slots")

        // rassets wins even when slots are present. Slots are used only when the array has at
        // least one element. Otherwise only the top-level media.src is measured.
        if (rassets != null) {
            collectRassetUrls(rassets, urls)
            val mediaSrc = nativeDataJson.optJSONObject("media")?.optString("src")
            if (!mediaSrc.isNullOrEmpty()) urls.add(mediaSrc)
        } else if (slots != null && slots.length() > 0) {
            collectSlotUrls(slots, urls)
        } else {
            val mediaSrc = nativeDataJson.optJSONObject("media")?.optString("src")
            if (!mediaSrc.isNullOrEmpty()) urls.add(mediaSrc)
        }

        return urls.toList()
    }

    /**
     * Image entries add their value directly. VAST entries are parsed, and only a MediaFile result
     * (a Video) adds a URL; a wrapper-only VAST adds nothing.
     */
    private fun collectRassetUrls(rassets: JSONObject, urls: MutableSet<String>) {
        rassets.optJSONArray("images")?.let { arr ->
            for (i in 0 until arr.length()) {
                val value = arr.optJSONObject(i)?.optString("value")
                if (!value.isNullOrEmpty()) urls.add(value)
            }
        }
        rassets.optJSONArray("vasts")?.let { arr ->
            for (i in 0 until arr.length()) {
                val value = arr.optJSONObject(i)?.optString("value")
                if (!value.isNullOrEmpty()) {
                    val parsed = parseVastMedia(value)
                    if (parsed is MediaSource.Video) urls.add(parsed.videoUrl)
                }
            }
        }
    }

    /**
     * Slots without adInfo.nativeData are skipped. Each remaining slot adds its icon and media
     * sources, with duplicates across slots merged by the set.
     */
    private fun collectSlotUrls(slots: org.json.JSONArray, urls: MutableSet<String>) {
        for (i in 0 until slots.length()) {
            val adInfo = slots.optJSONObject(i)?.optJSONObject("adInfo")
            val nativeData = adInfo?.optJSONObject("nativeData") ?: continue
            val iconSrc = nativeData.optJSONObject("icon")?.optString("src")
            if (!iconSrc.isNullOrEmpty()) urls.add(iconSrc)
            val mediaSrc = nativeData.optJSONObject("media")?.optString("src")
            if (!mediaSrc.isNullOrEmpty()) urls.add(mediaSrc)
        }
    }

    /**
     * Only a positive value from the first two probes is accepted, so an unknown length (-1) or a
     * zero from HEAD moves on to the next probe. For example, a server that rejects HEAD and
     * ignores Range ends up at the plain GET. That last result is returned as it is, so -1 there
     * marks the URL as failed and 0 counts as zero bytes.
     */
    private fun resolveContentLength(urlString: String): Long {
        val headLength = fetchLengthByHead(urlString).takeIf { it > 0 }
        if (headLength != null) return headLength

        val rangeLength = fetchLengthByRangeRequest(urlString).takeIf { it > 0 }
        if (rangeLength != null) return rangeLength

        return fetchLengthByGet(urlString)
    }

    /**
     * Only a 200 response counts. contentLength is -1 when the header is missing or the value
     * exceeds Int range, and that -1 passes straight through. Any exception, including a non-HTTP
     * URL failing the cast, yields -1.
     */
    private fun fetchLengthByHead(urlString: String): Long {
        return try {
            val connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
                requestMethod = "HEAD"
                connectTimeout = 3_000
                readTimeout = 3_000
                instanceFollowRedirects = true
            }
            try {
                connection.connect()
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    connection.contentLength.toLong()
                } else -1L
            } finally {
                connection.disconnect()
            }
        } catch (_: Exception) {
            -1L
        }
    }

    /**
     * Asks for just the first byte, so a server that supports ranges answers 206 with the full
     * length in Content-Range. A server that ignores Range answers 200, and that is treated here
     * as -1.
     */
    private fun fetchLengthByRangeRequest(urlString: String): Long {
        return try {
            val connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 3_000
                readTimeout = 3_000
                instanceFollowRedirects = true
                setRequestProperty("Range", "bytes=0-0")
            }
            try {
                connection.connect()
                if (connection.responseCode == HttpURLConnection.HTTP_PARTIAL) {
                    val contentRange = connection.getHeaderField("Content-Range")
                    // Content-Range: bytes 0-0/12345678 → 12345678
                    parseContentRangeLength(contentRange)
                } else -1L
            } finally {
                connection.disconnect()
            }
        } catch (_: Exception) {
            -1L
        }
    }

    /**
     * Only the response headers are read, since the body stream is never opened before disconnect.
     * The length therefore comes from Content-Length alone.
     */
    private fun fetchLengthByGet(urlString: String): Long {
        return try {
            val connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 3_000
                readTimeout = 3_000
                instanceFollowRedirects = true
            }
            try {
                connection.connect()
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    connection.contentLength.toLong()
                } else -1L
            } finally {
                connection.disconnect()
            }
        } catch (_: Exception) {
            -1L
        }
    }

    private fun parseContentRangeLength(contentRange: String?): Long {
        if (contentRange == null) return -1L
        val slashIndex = contentRange.indexOf('/')
        if (slashIndex < 0) return -1L
        val lengthStr = contentRange.substring(slashIndex + 1).trim()
        if (lengthStr == "*") return -1L
        return lengthStr.toLongOrNull() ?: -1L
    }

    /**
     * Adds up to four rows in a fixed order: Title, Description, Sponsor, CTA. An element that is
     * missing or has empty text adds no row.
     */
    private fun addTextItems(nativeDataJson: JSONObject, sectionItems: MutableList<DetailItem>) {
        nativeDataJson.optJSONObject("title")?.optString("text")?.let { text ->
            if (text.isNotEmpty()) sectionItems.add(DetailItem.KeyValue(key = "Title", value = text))
        }
        nativeDataJson.optJSONObject("desc")?.optString("text")?.let { text ->
            if (text.isNotEmpty()) sectionItems.add(DetailItem.KeyValue(key = "Description", value = text))
        }
        nativeDataJson.optJSONObject("sponsor")?.optString("text")?.let { text ->
            if (text.isNotEmpty()) sectionItems.add(DetailItem.KeyValue(key = "Sponsor", value = text))
        }
        nativeDataJson.optJSONObject("cta")?.optString("text")?.let { text ->
            if (text.isNotEmpty()) sectionItems.add(DetailItem.KeyValue(key = "CTA", value = text))
        }
    }

    /**
     * Uses the same source precedence as extractAssetUrls but returns lists. Only the rassets
     * branch checks media.src against what is already collected; the slot and fallback branches
     * may add repeats.
     */
    private fun collectMediaAndImages(
        nativeDataJson: JSONObject,
        adInfo: JSONObject,
    ): Pair<MutableList<String>, MutableList<MediaSource>> {
        val imageUrls = mutableListOf<String>()
        val videoItems = mutableListOf<MediaSource>()

        val rassets = nativeDataJson.optJSONObject("media")
            ?.optJSONObject("ext")
            ?.optJSONObject("rassets")
        val slots = adInfo.optJSONArray("slots")

        if (rassets != null) {
            collectRassetMedia(rassets, imageUrls, videoItems)
            collectMediaItems(nativeDataJson, imageUrls, videoItems)
        } else if (slots != null && slots.length() > 0) {
            collectSlotMedia(slots, imageUrls, videoItems)
        } else {
            collectFallbackMedia(nativeDataJson, imageUrls, videoItems)
        }

        return Pair(imageUrls, videoItems)
    }

    /**
     * The video slider is added before the image slider. Images are wrapped as MediaSource.Image,
     * while video items keep their Video or VastWrapper kind.
     */
    private fun addMediaSections(
        sectionItems: MutableList<DetailItem>,
        imageUrls: List<String>,
        videoItems: List<MediaSource>,
    ) {
        if (videoItems.isNotEmpty()) {
            sectionItems.add(
                DetailItem.MediaSlider(
                    label = getString(R.string.gfp__ad__debugger_cached_ads_videos_preview),
                    items = videoItems,
                ),
            )
        }
        if (imageUrls.isNotEmpty()) {
            val galleryItems = imageUrls.map { MediaSource.Image(it) }
            sectionItems.add(
                DetailItem.MediaSlider(
                    label = getString(R.string.gfp__ad__debugger_cached_ads_images_preview),
                    items = galleryItems,
                ),
            )
        }
    }

    /**
     * rassets에서 이미지/비디오 URL 수집
     */
    private fun collectRassetMedia(
        rassets: JSONObject,
        imageUrls: MutableList<String>,
        videoItems: MutableList<MediaSource>,
    ) {
        // Unlike collectRassetUrls, a VAST that yields only a wrapper URI is still shown here as a
        // VastWrapper item.
        rassets.optJSONArray("images")?.let { arr ->
            for (i in 0 until arr.length()) {
                val value = arr.optJSONObject(i)?.optString("value")
                if (!value.isNullOrEmpty()) imageUrls.add(value)
            }
        }

        rassets.optJSONArray("vasts")?.let { arr ->
            for (i in 0 until arr.length()) {
                val value = arr.optJSONObject(i)?.optString("value")
                if (!value.isNullOrEmpty()) {
                    parseVastMedia(value)?.let { item ->
                        videoItems.add(item)
                    }
                }
            }
        }
    }

    /**
     * nativeData.media에서 이미지/비디오 URL 수집
     */
    private fun collectMediaItems(
        nativeDataJson: JSONObject,
        imageUrls: MutableList<String>,
        videoItems: MutableList<MediaSource>,
    ) {
        // media.body is parsed before src. The src is then skipped if an equal Video URL or image
        // URL was already collected, for example when a rassets VAST points to the same file.
        val media = nativeDataJson.optJSONObject("media") ?: return
        collectMediaBody(media, videoItems)
        val mediaSrc = media.optString("src")
        if (mediaSrc.isEmpty()) return
        val mediaType = media.optInt("type")
        if (isVideoUrl(mediaType, mediaSrc)) {
            if (videoItems.none {
                    it is MediaSource.Video && it.videoUrl == mediaSrc
                }) {
                videoItems.add(MediaSource.Video(mediaSrc))
            }
        } else if (mediaSrc !in imageUrls) {
            imageUrls.add(mediaSrc)
        }
    }

    /**
     * slots[].nativeData 각각에서 이미지/비디오 URL 수집 (fallback for slots)
     */
    private fun collectSlotMedia(
        slots: JSONArray,
        imageUrls: MutableList<String>,
        videoItems: MutableList<MediaSource>,
    ) {
        // Each slot's icon goes into the image list along with its media, so the slider mixes
        // icons and media images in slot order.
        for (i in 0 until slots.length()) {
            val adInfo = slots.optJSONObject(i)?.optJSONObject("adInfo")
            val nativeData = adInfo?.optJSONObject("nativeData") ?: continue

            nativeData.optJSONObject("icon")?.optString("src")?.let { iconSrc ->
                if (iconSrc.isNotEmpty()) imageUrls.add(iconSrc)
            }

            // A slot without media still contributes its icon, because the icon is added before
            // this check.
            val media = nativeData.optJSONObject("media") ?: continue
            collectMediaBody(media, videoItems)
            val mediaSrc = media.optString("src")
            val mediaType = media.optInt("type")
            if (mediaSrc.isNotEmpty()) {
                if (isVideoUrl(mediaType, mediaSrc)) {
                    videoItems.add(MediaSource.Video(mediaSrc))
                } else {
                    imageUrls.add(mediaSrc)
                }
            }
        }
    }

    /**
     * nativeData.media에서 이미지/비디오 URL 수집 (fallback - no rassets, no slots)
     */
    private fun collectFallbackMedia(
        nativeDataJson: JSONObject,
        imageUrls: MutableList<String>,
        videoItems: MutableList<MediaSource>,
    ) {
        // Same as the slot handling for one media object, but without icons, since the top-level
        // icon already has its own preview row.
        val media = nativeDataJson.optJSONObject("media") ?: return
        collectMediaBody(media, videoItems)
        val mediaSrc = media.optString("src")
        val mediaType = media.optInt("type")
        if (mediaSrc.isNotEmpty()) {
            if (isVideoUrl(mediaType, mediaSrc)) {
                videoItems.add(MediaSource.Video(mediaSrc))
            } else {
                imageUrls.add(mediaSrc)
            }
        }
    }

    /**
     * media.body(VAST XML)에서 vastUrl 또는 adTagUrl 수집
     */
    private fun collectMediaBody(media: JSONObject, videoItems: MutableList<MediaSource>) {
        // optString gives an empty string for a missing body, and that ends the method early.
        val body = media.optString("body")
        if (body.isEmpty()) return
        val item = parseVastMedia(body)
        if (item != null) videoItems.add(item)
    }

    /**
     * VAST XML에서 MediaFile URL 또는 VASTAdTagURI를 파싱하여 MediaItem 반환
     * - MediaFile 발견 → VideoItem(mediaUrl)
     * - VASTAdTagURI만 발견 → AdTagItem(adTagUrl)
     * - 파싱 실패 → null
     */
    private fun parseVastMedia(vastXml: String): MediaSource? {
        // The text of the first non-blank MediaFile returns at once, so a MediaFile wins even if a
        // VASTAdTagURI appears earlier in the document. Only the first non-blank VASTAdTagURI is
        // kept, and it is returned only after the whole document has been scanned without a
        // MediaFile. CDATA content arrives as TEXT events through next(), so URLs wrapped in CDATA
        // are read the same way.
        try {
            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = false
            val parser = factory.newPullParser()
            parser.setInput(StringReader(vastXml))

            var insideMediaFile = false
            var insideAdTagUri = false
            var firstAdTagUri: String? = null

            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> {
                        when {
                            "MediaFile".equals(parser.name, ignoreCase = true) ->
                                insideMediaFile = true
                            "VASTAdTagURI".equals(parser.name, ignoreCase = true) ->
                                insideAdTagUri = true
                        }
                    }
                    XmlPullParser.TEXT -> {
                        if (insideMediaFile) {
                            val text = parser.text?.trim()
                            // Trimming drops the newlines and indentation around the URL inside
                            // the element, and whitespace-only text between tags is ignored.
                            if (!text.isNullOrEmpty()) return MediaSource.Video(text)
                        } else if (insideAdTagUri && firstAdTagUri == null) {
                            val text = parser.text?.trim()
                            if (!text.isNullOrEmpty()) {
                                firstAdTagUri = text
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        if ("MediaFile".equals(parser.name, ignoreCase = true)) {
                            insideMediaFile = false
                        } else if ("VASTAdTagURI".equals(parser.name, ignoreCase = true)) {
                            insideAdTagUri = false
                        }
                    }
                }
                // Malformed XML makes next() throw, and the catch turns that into a null result.
                event = parser.next()
            }

            // MediaFile 없으면 VASTAdTagURI 사용
            firstAdTagUri?.let { return MediaSource.VastWrapper(it) }
        } catch (_: Exception) {
            // XML 파싱 실패 시 null 반환
        }
        return null
    }

    /**
     * With a context it uses the context-aware formatter. When detached, it uses the plain
     * formatter and falls back to the raw string if that returns null.
     */
    private fun formatRawJson(raw: String?): CharSequence? {
        val ctx = context ?: return LabelFormatter.Formatter.formatRaw(raw) ?: raw
        return LabelFormatter.Formatter.formatRaw(ctx, raw)
    }

    private fun formatTimestamp(timeMillis: Long): String {
        return LabelFormatter.Formatter.formatTimestamp(timeMillis)
    }

    /**
     * Hours are not wrapped into days. For example, 90061000 ms is 90061 s, giving 25 hours with
     * 61 s left over, so the text is "25h 1m 1s".
     */
    private fun formatRemainingTtl(millis: Long): String {
        val hours = TimeUnit.MILLISECONDS.toHours(millis)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60
        return "${hours}h ${minutes}m ${seconds}s"
    }

    /**
     * Built in code from onViewCreated, where requireContext has an attached context. The result
     * is an outlined, rounded button in the error color with an icon and a label; tapping it opens
     * confirmDelete.
     */
    private fun createDeleteFooter(): View {
        val context = requireContext()
        val density = context.resources.displayMetrics.density

        val footerLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Uses the ListView's own layout-params type, since the footer becomes a direct child
            // of the ListView.
            layoutParams = AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT,
            )
            setPadding(
                dpToPx(density, 16),
                dpToPx(density, 8),
                dpToPx(density, 16),
                dpToPx(density, 16),
            )
        }

        val deleteButton = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            minimumHeight = dpToPx(density, 48)
            setPadding(
                dpToPx(density, 16),
                dpToPx(density, 12),
                dpToPx(density, 16),
                dpToPx(density, 12),
            )
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dpToPx(density, 12).toFloat()
                setStroke(
                    dpToPx(density, 1),
                    ContextCompat.getColor(context, R.color.gfp__ad__debugger_color_error),
                )
            }
            isClickable = true
            isFocusable = true
            setOnClickListener { confirmDelete() }
        }

        val errorColor = ContextCompat.getColor(context, R.color.gfp__ad__debugger_color_error)

        val icon = ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                dpToPx(density, 20),
                dpToPx(density, 20),
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
                marginEnd = dpToPx(density, 8)
            }
            setImageResource(R.drawable.gfp__ad__debugger_ic_delete)
            imageTintList = ColorStateList.valueOf(errorColor)
        }

        val label = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            )
            text = getString(R.string.gfp__ad__debugger_cached_ads_delete)
            setTextColor(errorColor)
            textSize = 15f
        }

        deleteButton.addView(icon)
        deleteButton.addView(label)
        footerLayout.addView(deleteButton)

        return footerLayout
    }

    /**
     * Returns quietly when detached or when there is no entry. Deletion starts only after OK, and
     * it runs asynchronously. On success a toast shows and the host activity finishes. On failure
     * only a toast shows and the page stays. Both callbacks check isAdded before calling
     * requireContext.
     */
    private fun confirmDelete() {
        val ctx = context ?: return
        val entry = cacheEntry ?: return
        AlertDialog.Builder(ctx)
            .setMessage(getString(R.string.gfp__ad__debugger_cached_ads_delete_confirm))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                InternalGfpAdCacheManager.deleteCacheFile(
                    ctx,
                    entry.adUnitId,
                    entry.fileName,
                )
                    .addSuccessCallback {
                        if (!isAdded) return@addSuccessCallback
                        Toast.makeText(
                            requireContext(),
                            R.string.gfp__ad__debugger_cached_ads_deleted,
                            Toast.LENGTH_SHORT,
                        ).show()
                        activity?.finish()
                    }
                    .addFailureCallback {
                        if (!isAdded) return@addFailureCallback
                        Toast.makeText(
                            requireContext(),
                            R.string.gfp__ad__debugger_cached_ads_delete_failed,
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    companion object {
        /**
         * Caps the number of concurrent size probes at four, and caps how long fetchTotalSize
         * waits on each single future at ten seconds.
         */
        private const val MAX_THREADS = 4
        private const val TIMEOUT_SECONDS = 10L

        private const val MAX_RETRY_COUNT = 2

        private val VIDEO_EXTENSIONS = setOf("mp4", "webm", "m3u8", "3gp", "ts", "mov", "avi")

        /**
         * A type of 2 counts as video whatever the extension. Otherwise the extension is taken
         * after the last dot and before any query. For example, "a.MP4?t=1" gives "MP4?t=1", then
         * "MP4", then "mp4", which is a video. A src with no dot gives an empty extension and is
         * treated as an image.
         */
        internal fun isVideoUrl(type: Int, src: String): Boolean {
            if (type == 2) return true
            val ext = src.substringAfterLast('.', "").substringBefore('?').lowercase()
            return ext in VIDEO_EXTENSIONS
        }

        internal fun formatRaw(raw: String?): String? {
            return LabelFormatter.Formatter.formatRaw(raw)
        }

        /**
         * Adding 0.5 before truncating rounds to the nearest pixel. For example, 1 dp at density
         * 1.5 gives 2.0, which becomes 2 px.
         */
        internal fun dpToPx(density: Float, dp: Int): Int {
            return (dp * density + 0.5f).toInt()
        }
    }
}
