/*
 * Holds the display settings for a native ad and exposes them through the MediaViewOptionsProvider
 * interface it implements. These settings include the theme, the AdChoices corner, rich-media
 * padding, media-view and lazy-loading settings, and video options. The constructor is internal,
 * so callers outside the module build instances with Builder. A Builder starts either from the
 * default values or, through toBuilder(), from an existing instance. It is then changed by chained
 * setters and turned into a new instance by build(). The AdChoices corner is a plain Int limited
 * at compile time by the AdChoicesPlacement IntDef to the four companion constants.
 */
package com.naver.gfpsdk

import android.graphics.Rect
import androidx.annotation.IntDef
import com.naver.gfpsdk.internal.MediaViewOptionsProvider
import com.naver.gfpsdk.internal.NativeVideoOptions
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Defaults are: no theme, AdChoices at top right, zero padding, a media view present, image
 * preload on, no lazy-loading options or listener, and default slot lazy-loading options.
 */
class GfpNativeAdOptions internal constructor(
    override val theme: GfpTheme? = null,
    override val adChoicesPlacement: Int = PLACEMENT_TOP_RIGHT,
    override val richMediaPaddingInDp: Rect = Rect(0, 0, 0, 0),
    private val activateObservingOnBackground: Boolean = false,
    private val hasMediaView: Boolean = true,
    private val enableMediaBackgroundBlur: Boolean = false,
    private val enableMediaOverlayDim: Boolean = false,
    private val enableCustomAdChoices: Boolean = false,
    private val enableImageAssetsPreload: Boolean = true,
    private val mediaViewLazyLoadingOptions: MediaViewLazyLoadingOptions? = null,
    private val mediaViewLazyLoadingListener: MediaViewLazyLoadingListener? = null,
    private val slotMediaViewLazyLoadingOptions: MediaViewLazyLoadingOptions = MediaViewLazyLoadingOptions(),
    val videoOptions: NativeVideoOptions = NativeVideoOptions(),
) : MediaViewOptionsProvider {

    override val isClickable: Boolean get() = activateObservingOnBackground
    override val mediaRenderer: NativeVideoOptions get() = videoOptions
    override val isMuted: Boolean get() = enableMediaOverlayDim
    override val isAutoPlay: Boolean get() = enableCustomAdChoices
    override val lazyLoadingListener: MediaViewLazyLoadingListener? get() = mediaViewLazyLoadingListener
    override val lazyLoadingOptions: MediaViewLazyLoadingOptions get() = slotMediaViewLazyLoadingOptions
    /**
     * True only after setMediaViewLazyLoading has supplied options. The slot options always have a
     * non-null default and do not count here.
     */
    override val isExpandable: Boolean get() = findLazyLoadingOptions() != null
    override val isSkippable: Boolean get() = enableImageAssetsPreload
    override val isMediaBackgroundBlurEnabled: Boolean get() = enableMediaBackgroundBlur
    val isCustomAdChoicesEnabled: Boolean get() = enableCustomAdChoices
    val isImageLoadingEnabled: Boolean get() = enableImageAssetsPreload

    fun shouldUseMediaOverlayDim(): Boolean = enableMediaOverlayDim

    override fun findLazyLoadingOptions(): MediaViewLazyLoadingOptions? {
        return mediaViewLazyLoadingOptions
    }

    override fun hasMediaView(): Boolean {
        return hasMediaView
    }

    fun toBuilder(): Builder {
        return Builder(this)
    }

    /**
     * Each field is copied from the given instance, so a builder from toBuilder() reproduces those
     * values until a setter changes them.
     */
    class Builder internal constructor(nativeAdOptions: GfpNativeAdOptions) {
        private var theme: GfpTheme? = nativeAdOptions.theme
        @AdChoicesPlacement
        private var adChoicesPlacement: Int = nativeAdOptions.adChoicesPlacement
        private var richMediaPaddingInDp = nativeAdOptions.richMediaPaddingInDp
        private var activateObservingOnBackground = nativeAdOptions.activateObservingOnBackground
        private var hasMediaView = nativeAdOptions.hasMediaView
        private var enableMediaBackgroundBlur = nativeAdOptions.enableMediaBackgroundBlur

        /**
         * These three reads go through the public accessors, which return the same private fields
         * the constructor received.
         */
        private var mediaViewLazyLoadingOptions = nativeAdOptions.findLazyLoadingOptions()
        private var mediaViewLazyLoadingListener = nativeAdOptions.lazyLoadingListener
        private var slotMediaViewLazyLoadingOptions = nativeAdOptions.lazyLoadingOptions
        private var enableImageAssetsPreload = nativeAdOptions.enableImageAssetsPreload

        /**
         * Starts from a default-built instance, so every unset field keeps the constructor
         * default.
         */
        constructor() : this(GfpNativeAdOptions())

        fun setTheme(theme: GfpTheme) = apply { this.theme = theme }

        fun setAdChoicesPlacement(
            @AdChoicesPlacement adChoicesPlacement: Int
        ) = apply { this.adChoicesPlacement = adChoicesPlacement }

        /**
         * The Rect is stored by reference, not copied, so changing it later also changes any
         * options built from it.
         */
        fun setRichMediaPaddingInDp(richMediaPaddingInDp: Rect) =
            apply { this.richMediaPaddingInDp = richMediaPaddingInDp }

        fun setActivateObservingOnBackground(activateObservingOnBackground: Boolean) =
            apply { this.activateObservingOnBackground = activateObservingOnBackground }

        fun setHasMediaView(hasMediaView: Boolean) = apply { this.hasMediaView = hasMediaView }

        fun setEnableMediaBackgroundBlur(enable: Boolean) =
            apply { this.enableMediaBackgroundBlur = enable }

        /**
         * Options and listener are replaced together. Calling this again without a listener resets
         * the listener to null.
         */
        fun setMediaViewLazyLoading(
            options: MediaViewLazyLoadingOptions, listener: MediaViewLazyLoadingListener? = null,
        ) = apply {
            this.mediaViewLazyLoadingOptions = options
            this.mediaViewLazyLoadingListener = listener
        }

        fun setSlotMediaViewLazyLoading(options: MediaViewLazyLoadingOptions) = apply {
            this.slotMediaViewLazyLoadingOptions = options
        }

        fun setEnableImageAssetsPreload(enable: Boolean) = apply {
            this.enableImageAssetsPreload = enable
        }

        /**
         * Each call creates a new instance, so one builder can produce several option sets.
         */
        fun build() = GfpNativeAdOptions(
            theme = theme,
            adChoicesPlacement = adChoicesPlacement,
            richMediaPaddingInDp = richMediaPaddingInDp,
            activateObservingOnBackground = activateObservingOnBackground,
            hasMediaView = hasMediaView,
            enableMediaBackgroundBlur = enableMediaBackgroundBlur,
            enableImageAssetsPreload = enableImageAssetsPreload,
            mediaViewLazyLoadingOptions = mediaViewLazyLoadingOptions,
            mediaViewLazyLoadingListener = mediaViewLazyLoadingListener,
            slotMediaViewLazyLoadingOptions = slotMediaViewLazyLoadingOptions,
            videoOptions = NativeVideoOptions(),
        )
    }

    /**
     * With SOURCE retention this check exists only for lint at compile time. At runtime any Int is
     * accepted.
     */
    @IntDef(
        PLACEMENT_TOP_LEFT,
        PLACEMENT_TOP_RIGHT,
        PLACEMENT_BOTTOM_LEFT,
        PLACEMENT_BOTTOM_RIGHT,
    )
    @Retention(AnnotationRetention.SOURCE)
    annotation class AdChoicesPlacement

    companion object {
        /**
         * Corner values run from 0 to 3: top-left, top-right, bottom-left, bottom-right.
         */
        const val PLACEMENT_TOP_LEFT = 0
        const val PLACEMENT_TOP_RIGHT = 1
        const val PLACEMENT_BOTTOM_LEFT = 2
        const val PLACEMENT_BOTTOM_RIGHT = 3
    }
}
