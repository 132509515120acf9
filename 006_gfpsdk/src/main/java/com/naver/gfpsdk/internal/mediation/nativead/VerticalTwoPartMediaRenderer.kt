/*
 * Combines two media renderers for one ad inside a SlotsContainerView: a primary part that plays
 * video or shows an image, and a slots part chosen by slot type. Construction picks the primary
 * renderer from the ad's media type and builds the slots renderer only when a slot type is given.
 * It rejects the ad through Validate.checkArgument unless both exist. Binding and release go to
 * the base class first and then to each part, while response handling and video-specific queries
 * go to the primary part only. A blurred image that matches the primary kind becomes the
 * background.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import androidx.annotation.VisibleForTesting
import com.naver.ads.util.Validate
import com.naver.ads.video.AudioFocusManager
import com.naver.gfpsdk.GfpMediaType
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.internal.AdInfo
import com.naver.gfpsdk.internal.NativeComponent.MediaKind as MediaType
import com.naver.gfpsdk.internal.AdResponse2
import com.naver.gfpsdk.internal.AutoPlayConfig
import com.naver.gfpsdk.internal.VideoAdPlayer
import com.naver.gfpsdk.internal.SlotsType
import com.naver.gfpsdk.internal.mediation.nda.slots.SlotsRenderer

internal class VerticalTwoPartMediaRenderer(
    adInfo: AdInfo?,
    resolvedAd: ResolvedAd2,
    nativeAdOptions: GfpNativeAdOptions,
    autoPlayConfig: AutoPlayConfig?,
    slotsType: SlotsType?,
) : MediaRenderer(resolvedAd) {

    @VisibleForTesting
    val primaryRenderer: MediaRenderer? = if (resolvedAd.mediaType == MediaType.VIDEO) {
        // A missing autoplay config or any exception while building the video controller leaves
        // this null, which the init check then rejects.
        runCatching {
            autoPlayConfig?.let { config ->
                NativeVideoController(
                    resolvedAd,
                    NdaThemeUtils.toNativeAdOptionsHolder(adInfo, nativeAdOptions),
                    config
                )
            }
        }.getOrNull()
    } else {
        NativeImageRenderer(resolvedAd, AspectRatioImageView.ImageViewFactory())
    }

    @VisibleForTesting
    val slotsRenderer: MediaRenderer? = slotsType?.let {
        SlotsRenderer(
            resolvedAd = resolvedAd,
            nativeAdOptions = nativeAdOptions,
            slotsType = it
        )
    }

    /**
     * Kotlin runs initializers in declaration order, so both renderers already exist here, and
     * blurImage below is set only after this check passes.
     */
    init {
        Validate.checkArgument(
            slotsRenderer != null && primaryRenderer != null,
            "MediaRenderer is required in VerticalTwoPartMediaRenderer"
        )
    }

    /**
     * Video ads use the video-thumbnail blur key and all others the plain blur key; a missing
     * asset leaves the background null.
     */
    @VisibleForTesting
    val blurImage: ImageResource? = if (primaryRenderer is NativeVideoController) {
        resolvedAd.getImageAsset("main_blur_video_thumbnail_image")
    } else {
        resolvedAd.getImageAsset("main_blur_image")
    }

    override fun getBackgroundDrawable(): Drawable? {
        return blurImage?.image?.drawable
    }

    override fun getAudioFocusManager(): AudioFocusManager? {
        return (primaryRenderer as? NativeVideoController)?.getAudioFocusManager()
    }

    override fun getRenderingInfo(): VideoAdPlayer? {
        return (primaryRenderer as? NativeVideoController)?.getRenderingInfo()
    }

    /**
     * Reports rich media whatever kind the primary part is.
     */
    override fun getMediaType(): GfpMediaType {
        return GfpMediaType.RICH_MEDIA
    }

    override fun bindRendering(
        context: Context,
        renderingOptions: MediaRenderingOptions,
        callback: NativeAdRenderer.NativeAdCallback
    ) {
        // The base class binds first, then the primary part, then the slots, all with the same
        // options and callback.
        super.bindRendering(context, renderingOptions, callback)
        primaryRenderer?.bindRendering(context, renderingOptions, callback)
        slotsRenderer?.bindRendering(context, renderingOptions, callback)
    }

    override fun release() {
        super.release()
        primaryRenderer?.release()
        slotsRenderer?.release()
    }

    override fun createMediaView(context: Context): ViewGroup {
        return SlotsContainerView(context)
    }

    /**
     * Only the primary part receives the response; the slots renderer is not notified.
     */
    override fun onAdResponse(response: AdResponse2) {
        primaryRenderer?.onAdResponse(response)
    }
}
