// Stand-in for the base library's raw VAST values (com.naver.ads.video.vast.raw): written from the callers in this project.
package com.naver.ads.video.vast.raw

/** How a media file is delivered. */
enum class Delivery {
    PROGRESSIVE,
    STREAMING,
}

/** A `<MediaFile>` of a Linear creative. */
data class MediaFile(
    val url: String,
    val delivery: Delivery?,
    val type: String?,
    val width: Int,
    val height: Int,
    val bitrate: Int,
)

/** The VAST tracking events the player reports; `key` is the name used in `<Tracking event="...">`. */
enum class TrackingEvent(val key: String) {
    CREATIVE_VIEW("creativeView"),
    START("start"),
    FIRST_QUARTILE("firstQuartile"),
    MIDPOINT("midpoint"),
    THIRD_QUARTILE("thirdQuartile"),
    COMPLETE("complete"),
    MUTE("mute"),
    UNMUTE("unmute"),
    PAUSE("pause"),
    RESUME("resume"),
    REWIND("rewind"),
    SKIP("skip"),
    PROGRESS("progress"),
    CLOSE_LINEAR("closeLinear"),
    VERIFICATION_NOT_EXECUTED("verificationNotExecuted");

    companion object {
        fun of(key: String?): TrackingEvent? = values().firstOrNull { it.key.equals(key, ignoreCase = true) }
    }
}

/** A `<Tracking>` element; `offsetMillis` is set for `progress` events. */
data class Tracking(val event: TrackingEvent, val url: String, val offsetMillis: Long? = null)

/** A `<StaticResource>`. */
data class StaticResource(val creativeType: String?, val content: String?)

/** A `<CreativeExtension>`; `value` is its text content. */
data class CreativeExtension(val type: String?, val value: String?)

/** A `<JavaScriptResource>` of a verification. */
data class JavaScriptResource(val apiFramework: String?, val uri: String?)

/** A `<Verification>` (from `<AdVerifications>` or from an `<Extension>`). */
data class Verification(
    val vendor: String?,
    val javaScriptResource: JavaScriptResource?,
    val verificationParameters: String?,
    val trackingEvents: List<Tracking>,
)

/** An `<Extension>`; the verifications found inside it are kept. */
data class Extension(val type: String?, val value: String?, private val verifications: List<Verification>) {
    fun toVerifications(): List<Verification> = verifications
}

/** An `<Icon>` of a Linear creative. Times are in milliseconds (`durationMillis` <= 0: until the end). */
data class Icon(
    val program: String?,
    val apiFramework: String?,
    val offsetMillis: Long,
    val durationMillis: Long,
    val staticResources: List<StaticResource>,
    val clickThroughUrlTemplate: String?,
    val clickTrackingUrlTemplates: List<String>,
    val viewTrackingUrlTemplates: List<String>,
)
