package com.naver.gfpsdk

import android.view.View
import android.widget.FrameLayout
import androidx.annotation.FloatRange
import androidx.annotation.IntRange
import com.naver.ads.video.VideoAdMimeType
import com.naver.ads.video.vast.raw.Delivery
import com.naver.gfpsdk.mediation.AdVideoPlayer

class GfpVideoAdOptions {

    /**
     * Video bitrate in kbps, not below [UNSET_BITRATE].
     * Default: [UNSET_BITRATE]
     */
    @IntRange(from = UNSET_BITRATE.toLong())
    var bitrateKbps: Int = UNSET_BITRATE

    /**
     * Video Load timeout (in milliseconds)
     * Default: 8000
     */
    @IntRange(from = 0)
    var videoLoadTimeout: Int = 8000

    /**
     * mutableSetOf keeps insertion order, so MP4 is always listed first, followed by any streaming
     * types.
     */
    private val mimeTypes: MutableSet<VideoAdMimeType> = mutableSetOf(
        VideoAdMimeType.PROGRESSIVE_MP4,
    )

    private var adVideoPlayer: AdVideoPlayer? = null

    private var adUiContainer: FrameLayout? = null

    /**
     * Pre roll or Post roll.
     * Default: [LinearAdType.PRE_ROLL]
     * [LinearAdType.PRE_ROLL] instream video play first content video play start.
     * [LinearAdType.POST_ROLL] instream video play next content end
     */
    var linearAdType: LinearAdType = LinearAdType.PRE_ROLL

    /**
     * Language used for rendering ad content
     * Default: [GfpLanguage.SYSTEM]
     */
    var language: GfpLanguage = GfpLanguage.SYSTEM

    /**
     * CountView to display the number of ads
     */
    var adCountView: View? = null

    /**
     * Indicates the loaded video is a live video destination
     */
    var isLive = false

    /**
     * Indicates this ad request will be for a non-skippable ad.
     * Default: `false`
     */
    var isNonSkippableAd = false

    /**
     * Hide progress info in default ad ui.
     * Default: `false`
     */
    var hideProgressInfo = false

    /**
     * Set the volume level for the video advertisement when it is first shown.
     * Default: `null`
     */
    @FloatRange(from = 0.0, to = 1.0)
    var adVolume: Float? = null

    /**
     * Sets whether the related Streaming HLS need to be supported or not.
     * @param supportHls Streaming HLS support status
     */
    fun setSupportedStreamingHLS(supportHls: Boolean) {
        // Collects every MIME type whose delivery is STREAMING, so the flag adds or removes them
        // all together. Because mimeTypes is a set, repeated calls never duplicate an entry.
        val hlsTypes = VideoAdMimeType.values().filter { contentType ->
            contentType.delivery == Delivery.STREAMING
        }
        if (supportHls) {
            mimeTypes += hlsTypes
        } else {
            mimeTypes -= hlsTypes.toSet()
        }
    }

    /**
     * Each call returns a new list, so callers never see later changes.
     */
    fun getMimeTypes(): List<String> = mimeTypes.map { type -> type.mimeType }

    /**
     * Not used anymore, This will be removed in the future.
     */
    @Deprecated("Not used anymore, This will be removed in the future.")
    fun getAdVideoPlayer(): AdVideoPlayer? = adVideoPlayer

    /**
     * Not used anymore, This will be removed in the future.
     */
    @Deprecated("Not used anymore, This will be removed in the future.")
    fun setAdVideoPlayer(adVideoPlayer: AdVideoPlayer) {
        this.adVideoPlayer = adVideoPlayer
    }

    /**
     * Not used anymore, This will be removed in the future.
     */
    @Deprecated("Not used anymore, This will be removed in the future.")
    fun getAdUiContainer(): FrameLayout? = adUiContainer

    /**
     * Not used anymore, This will be removed in the future.
     */
    @Deprecated("Not used anymore, This will be removed in the future.")
    fun setAdUiContainer(adUiContainer: FrameLayout) {
        this.adUiContainer = adUiContainer
    }

    /**
     * Supported video ad MIME types.
     */
    val videoAdMimeTypes: List<VideoAdMimeType>
        get() = mimeTypes.toList()

    /**
     * Internal members get a mangled JVM name, so this keeps the plain name callable from Java.
     */
    @JvmName("copyForSession")
    internal fun copyForSession(): GfpVideoAdOptions {
        // Returns a separate options object, so later changes to this one do not affect the copy.
        // The deprecated player and container are not carried over. adCountView is the same View
        // reference, not a copy.
        return GfpVideoAdOptions().also {
            it.bitrateKbps = bitrateKbps
            it.videoLoadTimeout = videoLoadTimeout
            // Clears the copy's own default type first so it ends up with exactly this instance's
            // types.
            it.mimeTypes.clear()
            it.mimeTypes += mimeTypes
            it.linearAdType = linearAdType
            it.language = language
            it.adCountView = adCountView
            it.isLive = isLive
            it.isNonSkippableAd = isNonSkippableAd
            it.hideProgressInfo = hideProgressInfo
            it.adVolume = adVolume
        }
    }

    companion object {
        /**
         * Marks that no bitrate was set; it is also the lowest value bitrateKbps accepts.
         */
        const val UNSET_BITRATE = -1
    }
}
