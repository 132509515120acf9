/*
 * Presents a normal native ad (`nativeNormalApi`) through the simple native ad interface by
 * drawing it with a native template view. Callbacks and most asset getters go straight to
 * `nativeNormalApi`. `trackView` picks a template factory by visual key, binds the template into a
 * new `GfpNativeAdView`, puts that view inside the simple ad view's media view, and only then
 * starts tracking on `nativeNormalApi`; `untrackView` undoes these steps. `trackView`,
 * `untrackView` and `dispatchInterestChange` share two pieces of state: a weak reference to the
 * template and a view observer that reports intersection changes back to the template.
 */
package com.naver.gfpsdk.mediation

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.naver.ads.util.Validate
import com.naver.ads.visibility.DefaultViewObserverEntry
import com.naver.ads.visibility.ViewObserver
import com.naver.gfpsdk.AdStyleOption
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.GfpMediaData
import com.naver.gfpsdk.GfpMediaView
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.GfpNativeAdView
import com.naver.gfpsdk.GfpNativeSimpleAdOptions
import com.naver.gfpsdk.GfpNativeSimpleAdView
import com.naver.gfpsdk.GfpSdk
import com.naver.gfpsdk.Image
import com.naver.gfpsdk.LabelOption
import com.naver.gfpsdk.R
import com.naver.gfpsdk.isDarkMode
import com.naver.gfpsdk.mediation.nativetemplate.SplashNativeTemplateAdView
import java.lang.ref.WeakReference
import kotlin.jvm.JvmStatic

/**
 * The anonymous callback given to the superclass relays every event to `nativeNormalApi.callback`,
 * and `onPrepared` passes `nativeNormalApi` instead of this object, so listeners receive the
 * normal api.
 */
internal class NativeTemplateApi(nativeSimpleAdOptions: GfpNativeSimpleAdOptions, private val nativeNormalApi: NativeNormalApi) : NativeSimpleApi(nativeSimpleAdOptions,

    object : NativeSimpleApi.Callback {
    override fun onPrepared(nativeApi: NativeSimpleApi) {
        nativeNormalApi.callback.onPrepared(nativeNormalApi)
    }

    override fun onStartTrackingView() {
        nativeNormalApi.callback.onStartTrackingView()
    }

    override fun onTrackViewSuccess(adView: View) {
        nativeNormalApi.callback.onTrackViewSuccess(adView)
    }

    override fun onUntrackView() {
        nativeNormalApi.callback.onUntrackView()
    }

    override fun onApiError(error: GfpError) {
        nativeNormalApi.callback.onApiError(error)
    }
}
) {

// Built from the same simple ad options and handed out unchanged by `getTracker`.
private val tracker: NativeSimpleAdTracker = NativeTemplateAdTracker(nativeSimpleAdOptions)

// Held weakly, so this object does not keep the template view from being garbage collected; it is
// set in `trackView` and cleared in `untrackView`, after which `dispatchInterestChange` has no
// view to notify.
internal var templateView: WeakReference<NativeTemplateAdView>? = null

// At most one observer is kept: `trackView` replaces it, and both the failure path and
// `untrackView` disconnect it and set it to null.
private var viewObserver: ViewObserver? = null

override fun isAdInvalidated(): Boolean = nativeNormalApi.isAdInvalidated()

override fun getTracker(): NativeSimpleAdTracker = tracker

override fun getMediaAltText(): String? = nativeNormalApi.getMediaAltText()

override fun getMediaData(): GfpMediaData = nativeNormalApi.getMediaData()

override fun getImage(): Image? = nativeNormalApi.getImage()

override fun getExtraText(key: String): String? = nativeNormalApi.getExtraText(key)

override fun getExtraTextWithOption(key: String): LabelOption? = nativeNormalApi.getExtraTextWithOption(key)

override fun getExtraImage(key: String): Image? = nativeNormalApi.getExtraImage(key)

override fun getAdStyleOption(): AdStyleOption? = nativeNormalApi.getAdStyleOption()

// Always null on this template path.
override fun getTrackedAdView(): GfpNativeSimpleAdView? = null

override fun registerFriendlyObstructionView(view: View) {
    nativeNormalApi.registerFriendlyObstructionView(view)
}

override fun getVisualKey(): String? = nativeNormalApi.getVisualKey()

override fun trackView(adView: GfpNativeSimpleAdView) {
    val context = adView.context

    val nativeAdView = GfpNativeAdView(context)

    try {
        val visualKey = visualKey
        val nativeTemplateOptions = Validate.checkNotNull(nativeSimpleAdOptions.getNativeTemplateOptions(), "NativeTemplateOptions is required.")
        val userProvidedFactory = nativeTemplateOptions.nativeTemplateAdViewFactories[visualKey]
        val defaultFactory = nativeTemplateOptions.nativeTemplateAdViewFactories["default_visual_key"]

        // Lookup order is a factory registered for this visual key, then the one under
        // "default_visual_key", then a built-in one; for example, key "X" with only a default
        // entry registered uses the default factory.
        val factory = userProvidedFactory ?: defaultFactory ?: getBuiltinNativeTemplateAdViewFactory(visualKey, nativeTemplateOptions.nativeAdOptions)

        val templateView = factory.create(context)

        // The template is later added as a child and may become the assets container, so a
        // non-`ViewGroup` result throws through `error()`, which the catch below reports.
        if (templateView !is ViewGroup) {
            error("NativeTemplateAdView must be View.")
        }

        val mediaData = mediaData
        val isDarkMode = isDarkMode(context)
        val renderingOptions = NativeTemplateAdView.RenderingOptions(visualKey, mediaData, isDarkMode)
        // Stored before the observer starts, so the first dispatch can already resolve the view.
        this.templateView = WeakReference(templateView)
        // Disconnecting the previous observer keeps a repeated `trackView` from leaving an
        // observer on an old template.
        viewObserver?.disconnect()
        viewObserver =
            ViewObserver.addInterestObserver(templateView, 0.5, 1000L) { _, newEntry ->
                dispatchInterestChange(renderingOptions, newEntry)
            }.apply {
                observe()
            }
        // `bind` fills the asset views of `nativeAdView` from `nativeNormalApi`; the assets
        // container and icon checks below depend on what it set.
        templateView.bind(nativeAdView, nativeNormalApi, renderingOptions)

        if (nativeAdView.assetsContainer == null) {
            nativeAdView.assetsContainer = templateView
        }

        val externalIconAltText = this@NativeTemplateApi.nativeNormalApi.getIconAltText()
        // 널이면 기본값으로 대체
        val iconAltText = externalIconAltText ?: context.getString(R.string.gfp__ad__native_image_ad_desc)
        // The safe call skips templates that set no icon view.
        nativeAdView.iconView?.contentDescription = iconAltText

        // Android throws when adding a view that already has a parent, so removing it first keeps
        // the add working if `bind` already attached the template here.
        nativeAdView.removeView(templateView)
        nativeAdView.addView(templateView)

        // nativeAdView를 mediaView 에 설정
        val mediaView = adView.mediaView
        mediaView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        mediaView.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        // Clears whatever an earlier render left in the media view.
        mediaView.removeAllViews()
        mediaView.addView(nativeAdView)
    } catch (exception: Exception) {
        // Any exception in the try block ends here: the observer is dropped, the error is reported
        // as `NATIVE_RENDERING_ERROR` with the exception message, and `nativeNormalApi.trackView`
        // is never reached.
        viewObserver?.disconnect()
        viewObserver = null
        callback.onApiError(GfpError(GfpErrorType.NATIVE_RENDERING_ERROR, "GFP_FAILED_TO_RENDER_NATIVE_AD", exception.message))
        return
    }

    // Runs outside the try, so exceptions thrown by tracking are not turned into rendering errors.
    nativeNormalApi.trackView(nativeAdView, nativeAdView.getClickableViews())
}

override fun untrackView(adView: GfpNativeSimpleAdView) {
    viewObserver?.disconnect()
    viewObserver = null
    templateView = null

    val mediaView = adView.mediaView
    // This lookup must come before `removeAllViews` below, which detaches the view it finds.
    val nativeAdView = mediaView.findNativeAdView()
    adView.additionalContainer.removeAllViews()
    mediaView.removeAllViews()
    mediaView.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
    mediaView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
    if (nativeAdView != null) {
        // Skipped when no `GfpNativeAdView` was found, for example after a `trackView` that failed
        // before adding it.
        nativeNormalApi.untrackView(nativeAdView, true)
    }
}

// Scans only the direct children and returns the first `GfpNativeAdView`, or null if there is
// none.
private fun GfpMediaView.findNativeAdView(): GfpNativeAdView? {
    for (index in 0 until childCount) {
        val child = getChildAt(index)
        if (child is GfpNativeAdView) {
            return child
        }
    }
    return null
}

// Theme precedence is the simple ad options, then the template's native ad options, then the
// SDK-wide property.
private fun isDarkMode(context: Context): Boolean {
    val theme = nativeSimpleAdOptions.theme
        ?: nativeSimpleAdOptions.getNativeTemplateOptions()?.nativeAdOptions?.theme
        ?: GfpSdk.getSdkProperties().theme
    return isDarkMode(theme.resolvedTheme, context)
}

// The boolean passed on is `newEntry.isIntersecting`; nothing happens once the weak reference is
// cleared or its view has been collected.
private fun dispatchInterestChange(renderingOptions: NativeTemplateAdView.RenderingOptions, newEntry: DefaultViewObserverEntry) {
    val templateAdView = templateView?.get()
    if (newEntry.isIntersecting) {
        templateAdView?.onUserShowInterestChanged(true, nativeNormalApi, renderingOptions)
    } else {
        templateAdView?.onUserShowInterestChanged(false, nativeNormalApi, renderingOptions)
    }
}

companion object {
    const val NORMAL_IMAGE_CUSTOM_VISUAL_KEY = "NORMAL_IMAGE_CUSTOM"
    const val NORMAL_VIDEO_CUSTOM_VISUAL_KEY = "NORMAL_VIDEO_CUSTOM"

    @JvmStatic
    fun getBuiltinNativeTemplateAdViewFactory(visualKey: String?, nativeAdOptions: GfpNativeAdOptions): NativeTemplateAdView.Factory {
        // Either custom key chooses the splash template whatever the options say; for example,
        // "NORMAL_VIDEO_CUSTOM" gives the splash factory even without a media view. Any other key
        // chooses the default template when `nativeAdOptions` has a media view, and the banner
        // template otherwise.
        return when {
            visualKey == NORMAL_IMAGE_CUSTOM_VISUAL_KEY || visualKey == NORMAL_VIDEO_CUSTOM_VISUAL_KEY -> {
                SplashNativeTemplateAdView.Factory()
            }
            nativeAdOptions.hasMediaView() -> {
                DefaultNativeTemplateAdView.Factory()
            }
            else -> {
                DefaultNativeBannerTemplateAdView.Factory()
            }
        }
    }
}
}
