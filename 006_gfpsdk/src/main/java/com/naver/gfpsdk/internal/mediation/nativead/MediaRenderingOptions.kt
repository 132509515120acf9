/*
 * Immutable bundle of settings for rendering an ad's media view, including the click handler and
 * obstruction views that ClickableAd requires.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.naver.ads.util.ClickHandler
import com.naver.gfpsdk.MediaViewLazyLoadingListener
import com.naver.gfpsdk.MediaViewLazyLoadingOptions
import com.naver.gfpsdk.ResolvedTheme

/**
 * Lazy loading, badge and obstruction fields default to null or empty, so callers must pass only
 * the first seven arguments.
 */
internal data class MediaRenderingOptions(
    override val clickHandler: ClickHandler,
    val mediaView: ViewGroup,
    val mediaExtensionRenderingOptions: MediaExtensionRenderingOptions,
    val mediaBackgroundType: MediaBackgroundType,
    val enableMediaOverlayDim: Boolean,
    val resolvedTheme: ResolvedTheme,
    val adMuteView: AdMuteView?,
    val lazyLoadingOptions: MediaViewLazyLoadingOptions? = null,
    val lazyLoadingListener: MediaViewLazyLoadingListener? = null,
    val imageBadgeViews: Map<String, ImageView?> = emptyMap(),
    override val friendlyObstructionViews: Set<View>? = null,
) : ClickableAd {

    /**
     * Chooses what is drawn behind the media: nothing, plain black, or a blur.
     */
    internal enum class MediaBackgroundType {
        NONE, BLACK, BLUR
    }
}
