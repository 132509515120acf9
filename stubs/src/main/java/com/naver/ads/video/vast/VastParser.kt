// Stand-in for the base library's VAST parser (com.naver.ads.video.vast): written from the callers in this project.
package com.naver.ads.video.vast

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Xml
import com.naver.ads.video.VastRequestSource
import com.naver.ads.video.VastTracker
import com.naver.ads.video.VideoAdErrorCode
import com.naver.ads.video.VideoAdLoadError
import com.naver.ads.video.VideoAdsRequest
import com.naver.ads.video.vast.raw.CreativeExtension
import com.naver.ads.video.vast.raw.Delivery
import com.naver.ads.video.vast.raw.Extension
import com.naver.ads.video.vast.raw.Icon
import com.naver.ads.video.vast.raw.JavaScriptResource
import com.naver.ads.video.vast.raw.MediaFile
import com.naver.ads.video.vast.raw.StaticResource
import com.naver.ads.video.vast.raw.Tracking
import com.naver.ads.video.vast.raw.TrackingEvent
import com.naver.ads.video.vast.raw.Verification
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

interface VastParserListener {
    fun onParsedResolvedVast(resolvedVast: ResolvedVast)

    fun onFailedToParse(error: VideoAdLoadError, extensions: List<Extension>)
}

/**
 * Parses VAST XML (XmlPullParser) on a background thread: InLine ads are resolved, Wrapper ads are followed by
 * fetching their VASTAdTagURI over HttpURLConnection, at most `request.maxRedirects` deep, and their tracking is
 * merged into the ads they lead to. The listener is called on the main thread.
 */
class VastParser private constructor(@Suppress("unused") private val context: Context) {

    /** Options of the video pre-optimization, carried with a native ad request. */
    data class PreOptimizationOptions(val enabled: Boolean = false)

    /** [enableDiskCache] is accepted for the callers; nothing is cached. */
    fun parse(
        source: VastRequestSource,
        request: VideoAdsRequest,
        listener: VastParserListener,
        @Suppress("UNUSED_PARAMETER") enableDiskCache: Boolean,
    ) {
        EXECUTOR.execute {
            val extensions = mutableListOf<Extension>()
            val result = runCatching { resolve(source, request, extensions) }
            MAIN_HANDLER.post {
                result.fold(
                    { listener.onParsedResolvedVast(it) },
                    { e ->
                        val error = e as? VideoAdLoadError
                            ?: VideoAdLoadError(VideoAdErrorCode.XML_PARSING_ERROR, e.message ?: e.toString())
                        listener.onFailedToParse(error, extensions)
                    },
                )
            }
        }
    }

    private fun resolve(source: VastRequestSource, request: VideoAdsRequest, extensions: MutableList<Extension>): ResolvedVast {
        val xml = when (source) {
            is VastRequestSource.XmlSource -> source.xml
        }
        val failures = mutableListOf<VideoAdLoadError>()
        val ads = resolveDocument(parseTree(xml), request, 0, Inherited(), extensions, failures)
        if (ads.isEmpty()) {
            throw failures.lastOrNull() ?: VideoAdLoadError(VideoAdErrorCode.NO_ADS, "The VAST holds no ad.")
        }
        return ResolvedVast(ads)
    }

    /** Tracking of the Wrappers above an ad. */
    private data class Inherited(
        val impressions: List<String> = emptyList(),
        val errors: List<String> = emptyList(),
        val linearTrackings: List<Tracking> = emptyList(),
        val linearClickTrackings: List<String> = emptyList(),
        val verifications: List<Verification> = emptyList(),
        val extensions: List<Extension> = emptyList(),
    )

    private fun resolveDocument(
        vast: Node,
        request: VideoAdsRequest,
        depth: Int,
        inherited: Inherited,
        extensionsOut: MutableList<Extension>,
        failures: MutableList<VideoAdLoadError>,
    ): List<SelectedAd> {
        if (vast.name != "VAST") throw VideoAdLoadError(VideoAdErrorCode.XML_PARSING_ERROR, "Root element is not VAST.")
        val ads = mutableListOf<SelectedAd>()
        for (ad in vast.children("Ad")) {
            ad.child("InLine")?.let { inLine ->
                val selected = inLine(ad, inLine, inherited)
                extensionsOut += selected.extensions
                ads += selected
            }
            ad.child("Wrapper")?.let { wrapper ->
                val linears = wrapper.path("Creatives", "Creative").mapNotNull { it.child("Linear") }
                val next = Inherited(
                    inherited.impressions + wrapper.texts("Impression"),
                    inherited.errors + wrapper.texts("Error"),
                    inherited.linearTrackings + linears.flatMap { trackings(it.child("TrackingEvents"), null) },
                    inherited.linearClickTrackings + linears.flatMap { it.child("VideoClicks")?.texts("ClickTracking").orEmpty() },
                    inherited.verifications + verifications(wrapper.child("AdVerifications")),
                    inherited.extensions + extensions(wrapper.child("Extensions")),
                )
                extensionsOut += extensions(wrapper.child("Extensions"))
                val uri = wrapper.text("VASTAdTagURI")
                try {
                    if (depth >= request.maxRedirects) {
                        throw VideoAdLoadError(VideoAdErrorCode.WRAPPER_ERROR, "Wrapper limit (${request.maxRedirects}) reached.")
                    }
                    if (uri.isNullOrBlank()) throw VideoAdLoadError(VideoAdErrorCode.WRAPPER_ERROR, "Wrapper without VASTAdTagURI.")
                    val resolved = resolveDocument(parseTree(fetch(uri, request)), request, depth + 1, next, extensionsOut, failures)
                    if (resolved.isEmpty()) throw VideoAdLoadError(VideoAdErrorCode.NO_ADS, "No ad after the Wrapper ($uri).")
                    ads += resolved
                } catch (e: Exception) {
                    val error = e as? VideoAdLoadError
                        ?: VideoAdLoadError(VideoAdErrorCode.WRAPPER_ERROR, "Failed to fetch the Wrapper ($uri): ${e.message}")
                    failures += error
                    VastTracker.send(next.errors, errorCode = error.errorCode.code)
                }
            }
        }
        return ads
    }

    private fun inLine(ad: Node, inLine: Node, inherited: Inherited): SelectedAd {
        val creatives = mutableListOf<ResolvedCreative>()
        for (creative in inLine.path("Creatives", "Creative")) {
            val creativeId = creative.attrs["id"]
            val creativeExtensions = creative.path("CreativeExtensions", "CreativeExtension")
                .map { CreativeExtension(it.attrs["type"], it.text) }
            creative.child("Linear")?.let { linear ->
                val duration = parseTime(linear.text("Duration"), 0L) ?: 0L
                val clicks = linear.child("VideoClicks")
                creatives += ResolvedLinear(
                    id = creativeId,
                    duration = duration,
                    skipOffset = parseTime(linear.attrs["skipoffset"], duration),
                    mediaFiles = linear.path("MediaFiles", "MediaFile").mapNotNull { mediaFile(it) },
                    icons = linear.path("Icons", "Icon").map { icon(it, duration) },
                    clickThroughUrlTemplate = clicks?.text("ClickThrough"),
                    clickTrackingUrlTemplates = clicks?.texts("ClickTracking").orEmpty() + inherited.linearClickTrackings,
                    trackingEvents = trackings(linear.child("TrackingEvents"), duration) + inherited.linearTrackings,
                    creativeExtensions = creativeExtensions,
                )
            }
            creative.child("NonLinearAds")?.let { nonLinearAds ->
                val trackings = trackings(nonLinearAds.child("TrackingEvents"), null)
                nonLinearAds.children("NonLinear").forEach { nonLinear ->
                    creatives += ResolvedNonLinear(
                        id = nonLinear.attrs["id"],
                        apiFramework = nonLinear.attrs["apiFramework"],
                        staticResources = nonLinear.children("StaticResource").map { StaticResource(it.attrs["creativeType"], it.text) },
                        clickThroughUrlTemplate = nonLinear.text("NonLinearClickThrough"),
                        clickTrackingUrlTemplates = nonLinear.texts("NonLinearClickTracking"),
                        trackingEvents = trackings,
                        creativeExtensions = creativeExtensions,
                    )
                }
            }
            creative.child("CompanionAds")?.children("Companion")?.forEach { companion ->
                creatives += ResolvedCompanion(
                    id = companion.attrs["id"],
                    width = companion.attrs["width"]?.toIntOrNull() ?: 0,
                    height = companion.attrs["height"]?.toIntOrNull() ?: 0,
                    renderingMode = if (companion.attrs["renderingMode"].equals("end-card", ignoreCase = true)) {
                        ResolvedCompanion.RenderingMode.END_CARD
                    } else {
                        ResolvedCompanion.RenderingMode.CONCURRENT
                    },
                    staticResources = companion.children("StaticResource").map { StaticResource(it.attrs["creativeType"], it.text) },
                    htmlResources = companion.texts("HTMLResource"),
                    iFrameResources = companion.texts("IFrameResource"),
                    clickThroughUrlTemplate = companion.text("CompanionClickThrough"),
                    clickTrackingUrlTemplates = companion.texts("CompanionClickTracking"),
                    trackingEvents = trackings(companion.child("TrackingEvents"), null),
                    creativeExtensions = creativeExtensions,
                )
            }
        }
        val adChoicesIcon = creatives.filterIsInstance<ResolvedLinear>()
            .flatMap { it.icons }
            .firstOrNull { it.program.equals("AdChoices", ignoreCase = true) && !it.clickThroughUrlTemplate.isNullOrBlank() }
        return SelectedAd(
            id = ad.attrs["id"],
            creatives = creatives,
            adChoices = adChoicesIcon?.let { ResolvedAdChoices(it.clickThroughUrlTemplate!!, it.clickTrackingUrlTemplates) },
            adVerifications = verifications(inLine.child("AdVerifications")) + inherited.verifications,
            extensions = extensions(inLine.child("Extensions")) + inherited.extensions,
            impressionUrlTemplates = inLine.texts("Impression") + inherited.impressions,
            errorUrlTemplates = inLine.texts("Error") + inherited.errors,
        )
    }

    private fun mediaFile(node: Node): MediaFile? {
        val url = node.text.takeIf { it.isNotBlank() } ?: return null
        return MediaFile(
            url = url,
            delivery = Delivery.values().firstOrNull { it.name.equals(node.attrs["delivery"], ignoreCase = true) },
            type = node.attrs["type"],
            width = node.attrs["width"]?.toIntOrNull() ?: 0,
            height = node.attrs["height"]?.toIntOrNull() ?: 0,
            bitrate = (node.attrs["bitrate"] ?: node.attrs["maxBitrate"])?.toIntOrNull() ?: 0,
        )
    }

    private fun icon(node: Node, duration: Long): Icon {
        val clicks = node.child("IconClicks")
        return Icon(
            program = node.attrs["program"],
            apiFramework = node.attrs["apiFramework"],
            offsetMillis = parseTime(node.attrs["offset"], duration) ?: 0L,
            durationMillis = parseTime(node.attrs["duration"], duration) ?: 0L,
            staticResources = node.children("StaticResource").map { StaticResource(it.attrs["creativeType"], it.text) },
            clickThroughUrlTemplate = clicks?.text("IconClickThrough"),
            clickTrackingUrlTemplates = clicks?.texts("IconClickTracking").orEmpty(),
            viewTrackingUrlTemplates = node.texts("IconViewTracking"),
        )
    }

    private fun trackings(trackingEvents: Node?, duration: Long?): List<Tracking> =
        trackingEvents?.children("Tracking")?.mapNotNull { tracking ->
            val event = TrackingEvent.of(tracking.attrs["event"]) ?: return@mapNotNull null
            val url = tracking.text.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            Tracking(event, url, parseTime(tracking.attrs["offset"], duration ?: 0L))
        }.orEmpty()

    private fun verifications(adVerifications: Node?): List<Verification> =
        adVerifications?.children("Verification")?.map { verification ->
            Verification(
                vendor = verification.attrs["vendor"],
                javaScriptResource = verification.child("JavaScriptResource")?.let {
                    JavaScriptResource(it.attrs["apiFramework"], it.text.takeIf { uri -> uri.isNotBlank() })
                },
                verificationParameters = verification.text("VerificationParameters"),
                trackingEvents = trackings(verification.child("TrackingEvents"), null),
            )
        }.orEmpty()

    private fun extensions(extensions: Node?): List<Extension> =
        extensions?.children("Extension")?.map { extension ->
            Extension(
                type = extension.attrs["type"],
                value = extension.text.takeIf { it.isNotBlank() },
                verifications = extension.descendants("AdVerifications").flatMap { verifications(it) },
            )
        }.orEmpty()

    /** A parsed element: its attributes, its element children and its own text (CDATA included), trimmed. */
    private class Node(val name: String, val attrs: Map<String, String>) {
        val children = mutableListOf<Node>()
        private val textBuilder = StringBuilder()
        val text: String
            get() = textBuilder.toString().trim()

        fun appendText(value: String) {
            textBuilder.append(value)
        }

        fun child(name: String): Node? = children.firstOrNull { it.name == name }

        fun children(name: String): List<Node> = children.filter { it.name == name }

        fun path(vararg names: String): List<Node> =
            names.fold(listOf(this)) { nodes, name -> nodes.flatMap { it.children(name) } }

        fun text(name: String): String? = child(name)?.text?.takeIf { it.isNotBlank() }

        fun texts(name: String): List<String> = children(name).map { it.text }.filter { it.isNotBlank() }

        fun descendants(name: String): List<Node> =
            children.flatMap { (if (it.name == name) listOf(it) else emptyList()) + it.descendants(name) }
    }

    private fun parseTree(xml: String): Node {
        try {
            val parser = Xml.newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(StringReader(xml.trim()))
            val stack = ArrayDeque<Node>()
            var root: Node? = null
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> {
                        val attrs = (0 until parser.attributeCount).associate { parser.getAttributeName(it) to parser.getAttributeValue(it) }
                        val node = Node(parser.name, attrs)
                        stack.lastOrNull()?.children?.add(node) ?: run { root = node }
                        stack.addLast(node)
                    }
                    XmlPullParser.TEXT -> stack.lastOrNull()?.appendText(parser.text)
                    XmlPullParser.END_TAG -> stack.removeLast()
                }
                event = parser.next()
            }
            if (stack.isNotEmpty()) throw VideoAdLoadError(VideoAdErrorCode.XML_PARSING_ERROR, "Unclosed <${stack.last().name}>.")
            return root ?: throw VideoAdLoadError(VideoAdErrorCode.XML_PARSING_ERROR, "Empty VAST document.")
        } catch (e: VideoAdLoadError) {
            throw e
        } catch (e: Exception) {
            throw VideoAdLoadError(VideoAdErrorCode.XML_PARSING_ERROR, "Failed to parse the VAST XML: ${e.message}")
        }
    }

    private fun fetch(uri: String, request: VideoAdsRequest): String {
        val connection = URL(uri).openConnection() as HttpURLConnection
        try {
            val timeout = request.vastLoadTimeout.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
            connection.connectTimeout = timeout
            connection.readTimeout = timeout
            request.requestHeaders.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            val status = connection.responseCode
            if (status !in 200..299) throw VideoAdLoadError(VideoAdErrorCode.WRAPPER_ERROR, "HTTP $status for $uri")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private val EXECUTOR = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "VastParser").apply { isDaemon = true }
        }
        private val MAIN_HANDLER = Handler(Looper.getMainLooper())

        @JvmStatic
        fun create(context: Context): VastParser = VastParser(context.applicationContext ?: context)

        /** "HH:MM:SS[.mmm]" in milliseconds, or "n%" of [duration]; null when absent or malformed. */
        internal fun parseTime(value: String?, duration: Long): Long? {
            val text = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            if (text.endsWith("%")) {
                return text.dropLast(1).toDoubleOrNull()?.let { (duration * it / 100).toLong() }
            }
            val parts = text.split(":")
            if (parts.size != 3) return null
            val hours = parts[0].toLongOrNull() ?: return null
            val minutes = parts[1].toLongOrNull() ?: return null
            val seconds = parts[2].toDoubleOrNull() ?: return null
            return (hours * 3600 + minutes * 60) * 1000 + (seconds * 1000).toLong()
        }
    }
}
