// Stand-in for the base library's resolved VAST model (com.naver.ads.video.vast): written from the callers in this project.
package com.naver.ads.video.vast

import com.naver.ads.video.player.TrackingProvider
import com.naver.ads.video.vast.raw.CreativeExtension
import com.naver.ads.video.vast.raw.Extension
import com.naver.ads.video.vast.raw.Icon
import com.naver.ads.video.vast.raw.MediaFile
import com.naver.ads.video.vast.raw.StaticResource
import com.naver.ads.video.vast.raw.Tracking
import com.naver.ads.video.vast.raw.Verification

/** The result of parsing a VAST document, its Wrapper chain followed: one entry per InLine ad. */
data class ResolvedVast(val resolvedAds: List<ResolvedAd>)

/** An InLine ad, with the tracking of the Wrappers that led to it merged in. */
interface ResolvedAd : TrackingProvider {
    val creatives: List<ResolvedCreative>
    val adChoices: ResolvedAdChoices?
    val adVerifications: List<Verification>
    val extensions: List<Extension>
}

/** The ads the parser yields; `isLinear` when the ad carries a Linear creative. */
data class SelectedAd(
    val id: String?,
    override val creatives: List<ResolvedCreative>,
    override val adChoices: ResolvedAdChoices?,
    override val adVerifications: List<Verification>,
    override val extensions: List<Extension>,
    val impressionUrlTemplates: List<String>,
    val errorUrlTemplates: List<String>,
) : ResolvedAd {
    val isLinear: Boolean
        get() = creatives.any { it is ResolvedLinear }

    companion object {
        private const val DEFAULT_ASPECT_RATIO = 16f / 9f

        /** Width / height of the media file the player picks for the ad's Linear creative (16:9 when unknown). */
        @JvmStatic
        fun getLinearAspectRatio(selectedAd: SelectedAd): Float {
            val mediaFile = selectedAd.creatives.filterIsInstance<ResolvedLinear>().firstOrNull()?.selectMediaFile()
            return if (mediaFile != null && mediaFile.width > 0 && mediaFile.height > 0) {
                mediaFile.width.toFloat() / mediaFile.height
            } else {
                DEFAULT_ASPECT_RATIO
            }
        }
    }
}

interface ResolvedCreative {
    val id: String?
    val clickThroughUrlTemplate: String?
    val clickTrackingUrlTemplates: List<String>
    val trackingEvents: List<Tracking>
    val creativeExtensions: List<CreativeExtension>
}

/** A Linear creative; `duration` and `skipOffset` in milliseconds. */
data class ResolvedLinear(
    override val id: String?,
    val duration: Long,
    val skipOffset: Long?,
    val mediaFiles: List<MediaFile>,
    val icons: List<Icon>,
    override val clickThroughUrlTemplate: String?,
    override val clickTrackingUrlTemplates: List<String>,
    override val trackingEvents: List<Tracking>,
    override val creativeExtensions: List<CreativeExtension>,
) : ResolvedCreative {
    /** The first progressive MP4 file with a URL, else the first file with a URL. */
    fun selectMediaFile(): MediaFile? =
        mediaFiles.firstOrNull { it.url.isNotBlank() && it.type.equals("video/mp4", ignoreCase = true) }
            ?: mediaFiles.firstOrNull { it.url.isNotBlank() }
}

data class ResolvedNonLinear(
    override val id: String?,
    val apiFramework: String?,
    val staticResources: List<StaticResource>,
    override val clickThroughUrlTemplate: String?,
    override val clickTrackingUrlTemplates: List<String>,
    override val trackingEvents: List<Tracking>,
    override val creativeExtensions: List<CreativeExtension>,
) : ResolvedCreative

/** The resources of a Companion: images (`StaticResource`), markup (`HTMLResource`) and pages (`IFrameResource`). */
interface ResourcesProvider {
    val staticResources: List<StaticResource>
    val htmlResources: List<String>
    val iFrameResources: List<String>

    /** What a companion view renders: an image URL or HTML markup. */
    data class Resource(val value: String)
}

/** A Companion; `width`/`height` in density-independent pixels. */
data class ResolvedCompanion(
    override val id: String?,
    val width: Int,
    val height: Int,
    val renderingMode: RenderingMode,
    override val staticResources: List<StaticResource>,
    override val htmlResources: List<String>,
    override val iFrameResources: List<String>,
    override val clickThroughUrlTemplate: String?,
    override val clickTrackingUrlTemplates: List<String>,
    override val trackingEvents: List<Tracking>,
    override val creativeExtensions: List<CreativeExtension>,
) : ResolvedCreative, TrackingProvider, ResourcesProvider {
    /** From the Companion's `renderingMode` attribute: "end-card" gives END_CARD, anything else CONCURRENT. */
    enum class RenderingMode {
        CONCURRENT,
        END_CARD,
    }
}

/** From the Linear Icon whose program is "AdChoices". */
data class ResolvedAdChoices(val clickThrough: String, val clickTrackings: List<String>)

/** The media the player is asked to play. */
data class ResolvedAdMediaInfo(
    val mediaUrl: String,
    val mediaWidth: Int,
    val mediaHeight: Int,
    val maxBitrateKbps: Int,
)

/** Position of the ad in its pod. */
data class ResolvedAdPodInfo(val adPosition: Int, val totalAds: Int)
