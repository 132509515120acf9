/*
 * A base view for slot native ad templates sizes itself from a resolved slot ad and leaves the
 * drawing to a subclass. bindAndRenderView builds a template ad renderer from that ad, registers
 * the callback for both events and errors, calls bind, and then renders using the view's clickable
 * views. bind stores the resolved ad and an optional height override, which the dimension
 * properties and onMeasure read afterwards. AspectRatioCase gives the base size, scale and extra
 * height from which aspect ratios and pixel sizes are derived.
 */
package com.naver.gfpsdk.internal.mediation.nda.nativead.template.slot

import android.content.Context
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Size
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.naver.ads.NasLogger
import com.naver.ads.util.ClickHandler
import com.naver.ads.util.DeviceUtils
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.GfpNativeAdView
import com.naver.gfpsdk.R
import com.naver.gfpsdk.internal.mediation.nativead.ImageResource
import com.naver.gfpsdk.internal.mediation.nativead.NativeAdRenderer
import com.naver.gfpsdk.internal.mediation.nativead.NativeNormalAdRenderingOptions
import com.naver.gfpsdk.internal.mediation.nativead.NativeNormalAd
import com.naver.gfpsdk.internal.mediation.nativead.SlotResolvedAd
import com.naver.gfpsdk.internal.mediation.nativead.NdaThemeUtils
import com.naver.gfpsdk.isDarkMode
import com.naver.gfpsdk.mediation.NativeTemplateView

internal abstract class SlotNativeTemplateView<TAspectRatioCase> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : NativeTemplateView(context, attrs, defStyleAttr)
    where TAspectRatioCase : SlotNativeTemplateView.AspectRatioCase {

    // Per-bind state, set in bind().
    private var resolvedAd: SlotResolvedAd? = null
    /**
     * Only the height is overridden; the width still comes from the aspect ratio case.
     */
    private var forceBaseHeight: Float? = null

    /**
     * Gives 0 until bind has run, or when the slot binding is not an AspectRatioCase.
     */
    override val baseWidthInDp: Float
        get() = aspectRatioCase?.baseWidth ?: 0F

    override val baseHeightInDp: Float
        get() = forceBaseHeight ?: aspectRatioCase?.baseHeight ?: 0F

    override val aspectRatio: Float
        get() = aspectRatioCase?.aspectRatio ?: -1F

    /**
     * The type parameter is erased, so this safe cast only checks against AspectRatioCase; any
     * other implementation of it is returned as it is.
     */
    @Suppress("UNCHECKED_CAST")
    val aspectRatioCase: TAspectRatioCase?
        get() = resolvedAd?.slotBinding as? TAspectRatioCase

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A slot size with a positive width and height sets the exact pixel size and ignores the
        // measure specs; for example, 360.7 by 200.2 becomes 360 by 200. A zero or negative side
        // falls through to normal measuring.
        val slotSize = resolvedAd?.slotSize
        if (slotSize != null) {
            val width = slotSize.width.toInt()
            val height = slotSize.height.toInt()
            if (width > 0 && height > 0) {
                // The children are measured first because setMeasuredDimension sizes only this
                // view, not its children.
                measureAllChildrenWithRatio(width, height)
                setMeasuredDimension(width, height)
                return
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    abstract fun renderTemplate(
        nativeAdView: GfpNativeAdView,
        resolvedAdForTemplate: SlotResolvedAd,
        isDarkMode: Boolean,
        isMediaOverlayDimEnabled: Boolean
    )

    /**
     * @param forceBaseHeight  If non-null, used as [baseHeightInDp] instead of the
     *   aspect ratio case's base height.
     */
    fun bind(
        nativeAdView: GfpNativeAdView,
        resolvedAdForTemplate: SlotResolvedAd,
        nativeAdOptions: GfpNativeAdOptions,
        forceBaseHeight: Float? = null
    ) {
        // Both values are stored before renderTemplate runs, so the subclass can read
        // aspectRatioCase and the base sizes while it renders.
        resolvedAd = resolvedAdForTemplate
        this.forceBaseHeight = forceBaseHeight

        val resolvedTheme = NdaThemeUtils.resolveNativeTheme(nativeAdOptions).resolvedTheme
        val useDarkMode = resolvedTheme.isDarkMode(nativeAdView.context)
        renderTemplate(nativeAdView, resolvedAdForTemplate, useDarkMode, nativeAdOptions.shouldUseMediaOverlayDim())

        // This runs after rendering, so a label built from the rendered text views sees their
        // final content.
        applyAccessibilityLabel(nativeAdView)
    }

    private fun applyAccessibilityLabel(nativeAdView: GfpNativeAdView) {
        // A null or blank label leaves the view tree and its focus unchanged.
        val label = getAccessibilityLabel()?.takeIf { it.isNotBlank() } ?: return
        for (i in 0 until nativeAdView.childCount) {
            // Only the direct children are hidden, so the ad view becomes a single focusable
            // element that reads the label.
            nativeAdView.getChildAt(i).importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }
        nativeAdView.contentDescription = label
        nativeAdView.isFocusable = true
    }

    fun bindAndRenderView(
        inflateView: GfpNativeAdView,
        nativeAdOptions: GfpNativeAdOptions,
        callback: NativeAdRenderer.NativeAdCallback,
        resolvedAdForTemplate: SlotResolvedAd,
        clickHandler: ClickHandler
    ): GfpNativeAdView {
        // Any Throwable is only logged and the inflated view is still returned, possibly only
        // partly bound.
        try {
            val normalRenderer = NativeNormalAd.createTemplateAd(
                resolvedAdForTemplate,
                nativeAdOptions
            )

            normalRenderer.setAdEventListener(callback)
            normalRenderer.setAdErrorListener(callback)

            // Binding runs before the rendering options are built, so getClickableViews is read
            // after the template has been rendered.
            bind(inflateView, resolvedAdForTemplate, nativeAdOptions)

            val adRenderingOptions = NativeNormalAdRenderingOptions(
                clickHandler,
                inflateView.getClickableViews(),
                inflateView,
                nativeAdOptions
            )
            normalRenderer.render(inflateView.context, adRenderingOptions)
        } catch (throwable: Throwable) {
            NasLogger.w(TAG, "Error on bindAndRenderingView(${throwable.message})")
        }
        return inflateView
    }

    /**
     * The accessibility label describing this ad to screen readers.
     */
    open fun getAccessibilityLabel(): CharSequence? = null
    open fun reset() { }

    /**
     * Text that is not visible gives null, so labels built from it leave out hidden views.
     */
    fun TextView.getVisibleText(): CharSequence? =
        text.takeIf { isVisible }

    /**
     * The JvmName gives Java callers a name that differs from the extension's.
     */
    @JvmName("visibleTextOf")
    fun getVisibleText(textView: TextView): CharSequence? = textView.getVisibleText()

    /**
     * Alt text that is null or blank falls back to the generic image ad description string.
     */
    fun ImageResource.getImageAdDescription(): String =
        altText?.takeIf { it.isNotBlank() } ?: resources.getString(R.string.gfp__ad__native_image_ad_desc)

    @JvmName("imageAdDescriptionOf")
    fun getImageAdDescription(imageResource: ImageResource): String = imageResource.getImageAdDescription()

    internal interface AspectRatioCase {
        val baseWidth: Float
        val baseHeight: Float
        val scale: Float get() = 1F
        val isExtraHeightScaled: Boolean get() = false
        val extraHeight: Float get() = 0F
        val contentHeight: Float get() = baseHeight - extraHeight

        // If baseHeight is 0, the result is NaN or infinite, and 1 is used instead.
        val aspectRatio: Float
            get() = (baseWidth / baseHeight).getValidOrElse(1F)

        // Example: with width 360, base height 240, extra height 40 and scale 1.5, the content
        // height is 200 and scales to 300. Without scaled extra height this gives 340 and a ratio
        // of about 1.06; with it, 360 and a ratio of 1.0.
        val adjustedAspectRatio: Float
            get() {
                val scaledHeight = contentHeight * scale
                val adjustedHeight = if (isExtraHeightScaled) {
                    scaledHeight + extraHeight * scale
                } else {
                    scaledHeight + extraHeight
                }
                return (baseWidth / adjustedHeight).getValidOrElse(1F)
            }

        // The dp value is converted to pixels for the context's display density.
        fun getWidthPixels(context: Context): Int = DeviceUtils.dpToPixels(context, baseWidth)

        fun getHeightPixels(context: Context): Int = DeviceUtils.dpToPixels(context, baseHeight)

        fun applyOutline(outPath: Path, itemBounds: Rect) {
            // Do nothing by default
        }

        fun getIndicatorPosition(
            itemBounds: Rect,
            indicatorTotalSize: Size,
            indicatorMargins: Rect,
            recyclerView: RecyclerView
        ): PointF? {
            // Do nothing by default
            return null
        }

        fun Float.getValidOrElse(defaultVal: Float = 0F): Float {
            return if (isNaN() || isInfinite()) defaultVal else this
        }
    }

    companion object {
        private const val TAG: String = "SlotNativeTemplateView"
    }
}
