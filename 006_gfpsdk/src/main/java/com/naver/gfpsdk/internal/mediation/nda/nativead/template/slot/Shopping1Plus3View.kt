/*
 * Shows one square product image with an optional title row under it, as a slot template for a
 * native ad. The companion's create picks a ProductType from the slot layout type, the slot
 * position and the title's measured line count. renderTemplate binds the image and title to the
 * GfpNativeAdView and applies the case's corner radius. measureAllChildrenWithRatio sizes the
 * square media box and the title row. onLayout then stacks them, reading the media box's measured
 * height, so it relies on the measure pass having run first.
 */
package com.naver.gfpsdk.internal.mediation.nda.nativead.template.slot

import android.content.Context
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.naver.ads.ui.NasFrameLayout
import com.naver.ads.ui.NasTextView
import com.naver.ads.util.DeviceUtils
import com.naver.ads.util.MeasureUtils
import com.naver.ads.util.TextViewUtils
import com.naver.gfpsdk.GfpMediaView
import com.naver.gfpsdk.GfpNativeAdView
import com.naver.gfpsdk.internal.DensityConverter
import com.naver.gfpsdk.internal.SlotsType
import com.naver.gfpsdk.internal.mediation.nativead.SlotResolvedAd
import com.naver.gfpsdk.mediation.nda.R

internal class Shopping1Plus3View @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : SlotNativeTemplateView<Shopping1Plus3View.ProductType>(context, attrs, defStyleAttr), DensityConverter {

    private val mediaContainer: NasFrameLayout
    private val mediaView: GfpMediaView

    private val productView: TextView

    private var cornerRadius = 0f

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.gfp__ad__shopping_1plus3_view, this)
        mediaContainer = findViewById(R.id.media_container)
        mediaView = findViewById(R.id.media)

        productView = findViewById(R.id.product)
    }

    override fun renderTemplate(
        nativeAdView: GfpNativeAdView,
        resolvedAdForTemplate: SlotResolvedAd,
        isDarkMode: Boolean,
        isMediaOverlayDimEnabled: Boolean,
    ) {
        // The radius is only applied when a case is set; NO_PRODUCT carries 0dp, so that case gets
        // square corners.
        aspectRatioCase?.run {
            setCornerRadius(dpToPixelsAsFloat(cornerRadiusInDp))
        }

        nativeAdView.mediaView = mediaView
        val productTextColorRes = if (isDarkMode) {
            R.color.gfp__ad__bon_ui_neutral_foreground_subtle_1_dark
        } else {
            R.color.gfp__ad__bon_ui_neutral_foreground_subtle_1_light
        }
        val productTextColor = ContextCompat.getColor(context, productTextColorRes)

        val mainImageAsset = resolvedAdForTemplate.getImageAsset("main_image")
        val productTextAsset = resolvedAdForTemplate.getTextAsset("title")
        // The description is null when the ad has no main image asset.
        mediaView.contentDescription = mainImageAsset?.run { getImageAdDescription(this) }

        // Hiding and clearing first means a render that skips the branch below leaves no earlier
        // title on screen.
        productView.visibility = GONE
        productView.text = ""
        // A null aspectRatioCase passes the first check, so the title is shown and registered as
        // the ad's title view whenever a title asset exists and the case is not NO_PRODUCT.
        if (aspectRatioCase != ProductType.NO_PRODUCT && productTextAsset != null) {
            productView.visibility = VISIBLE
            productView.text = productTextAsset.text
            productView.setTextColor(productTextColor)
            nativeAdView.titleView = productView
        }
    }

    /**
     * Example at density 2 with PRODUCT1: the margin is 16px and the row is 44px, so extraHeight
     * is 60. A 230x290 box gives mediaAreaHeight 230 and a 230px square, and 230+60 fits in 290. A
     * 230x40 box gives mediaAreaHeight 0 and a 0px square, but 0+60 exceeds 40, so the fallback
     * below gives a 40px square and drops the title row.
     */
    override fun measureAllChildrenWithRatio(width: Int, height: Int) {
        val productTopMargin = aspectRatioCase?.productTopMarginInDp ?: 0f
        val productTopMarginPixels = productTopMargin.dpToPixels()
        val productHeightInPixels = aspectRatioCase?.productHeightInDp?.dpToPixels() ?: 0
        val extraHeight =
            if (aspectRatioCase == ProductType.NO_PRODUCT) {
                0
            } else {
                productTopMarginPixels + productHeightInPixels
            }

        val mediaAreaWidth = width
        val mediaAreaHeight = (height - extraHeight).coerceAtLeast(0)
        var mediaSize: Int
        var productHeight: Int
        if (aspectRatioCase == ProductType.NO_PRODUCT) {
            mediaSize = mediaAreaWidth.coerceAtMost(height)
            productHeight = 0
        } else {
            mediaSize = mediaAreaWidth.coerceAtMost(mediaAreaHeight)
            productHeight = productHeightInPixels
            if ((mediaSize + productTopMarginPixels + productHeightInPixels) > height) {
                mediaSize = mediaAreaWidth.coerceAtMost(height)
                productHeight = 0
            }
        }

        // The media box is always measured square, at the smaller of the available width and
        // height.
        MeasureUtils.measureExactly(mediaContainer, mediaSize, mediaSize)

        // This 15.5dp size matches the paint used in create, so the rendered title wraps to the
        // line count that chose the case; a null case sets maxLines to 0.
        val productTextSize = dpToPixelsAsFloat(15.5f)
        productView.maxLines = aspectRatioCase?.productLineCount ?: 0
        productView.setTextSize(TypedValue.COMPLEX_UNIT_PX, productTextSize)
        // The title row spans the full width; its height is 0 when the row was dropped for lack of
        // room or the case is NO_PRODUCT.
        MeasureUtils.measureExactly(productView, width, productHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        mediaContainer.layoutAt(0, 0)

        val productTopMargin = aspectRatioCase?.productTopMarginInDp ?: 0f
        // The title starts below the media box plus the case's top margin, for example 230 + 16 =
        // 246px for PRODUCT1 at density 2.
        val productY = mediaContainer.measuredHeight + productTopMargin.dpToPixels()
        productView.layoutAt(0, productY)
    }

    override fun getAccessibilityLabel(): CharSequence {
        // trim drops the joining space when either the description or the title is empty.
        return "${mediaView.contentDescription ?: ""} ${productView.text}".trim()
    }

    fun setCornerRadius(value: Float) {
        cornerRadius = value
        mediaContainer.setCornerRadius(cornerRadius)
    }

    /**
     * baseHeight is in dp and includes the title row: PRODUCT2 adds 22dp for its second line, and
     * NO_PRODUCT equals the base width.
     */
    enum class ProductType(
        val key: Int,
        override val baseHeight: Float,
        val productTopMarginInDp: Float,
        val cornerRadiusInDp: Float,
        val productHeightInDp: Float,
        val productLineCount: Int,
    ) : SlotNativeTemplateView.AspectRatioCase {
        /**
         * product가 1줄 일때
         */
        PRODUCT1(key = 0b0001, baseHeight = 145f, productTopMarginInDp = 8f, cornerRadiusInDp = 4f, productHeightInDp = 22f, productLineCount = 1),

        /**
         * product가 2줄 일때
         */
        PRODUCT2(key = 0b0100, baseHeight = 145f + 22f, productTopMarginInDp = 8f, cornerRadiusInDp = 4f, productHeightInDp = 44f, productLineCount = 2),

        /**
         * product가 없을 때
         */
        NO_PRODUCT(key = 0b1000, baseHeight = 115f, productTopMarginInDp = 0f, cornerRadiusInDp = 0f, productHeightInDp = 0f, productLineCount = 0),
        ;

        override val baseWidth = 115f

        /**
         * For example, this is 8 + 22 = 30dp for PRODUCT1, 52dp for PRODUCT2 and 0 for NO_PRODUCT.
         */
        override val extraHeight: Float
            get() = productTopMarginInDp + productHeightInDp

        companion object {
            /** Returns the product type with the given key, or null if none matches. */
            @JvmStatic
            fun fromKey(key: Int): ProductType? {
                // Linear scan over the three entries; the first one with an equal key wins.
                return values().firstOrNull { it.key == key }
            }
        }
    }

    companion object Companion {
        private val textSizeInDp = 15f
        private val lineSpacingMultiplier = 1.25f
        private val defaultHeightInDp = 115f
        private val fallbackHeightInDp = 115f

        /**
         * These equal the keys of the matching ProductType entries, so fromKey resolves each of
         * them.
         */
        private const val KEY_PRODUCT1 = 1 // 0b0001
        private const val KEY_PRODUCT2 = 4 // 0b0100
        private const val KEY_NO_PRODUCT = 8 // 0b1000

        /**
         * Resolves the product type from the slot width and the line count of the title.
         *
         * @param viewGroup A parent view of this view group.
         * @param resolvedAd The resolved ad whose title is measured.
         * @return The matching product type, or null if no product type has the resolved key.
         */
        @JvmStatic
        fun create(viewGroup: ViewGroup, resolvedAd: SlotResolvedAd): ProductType? {
            val context = viewGroup.context
            // A missing or non-positive slot width falls back to 115.5dp converted to pixels.
            val adWidth = resolvedAd.slotSize?.width?.toInt()?.takeIf {
                it > 0
            } ?: DeviceUtils.dpToPixels(context, 115.5f)
            // Measurement params come from a fresh NasTextView with the paint, width and line
            // spacing replaced, so the title's line count is computed for this slot's width.
            val params = TextViewUtils.toTextMeasurementParams(NasTextView(context)).run {
                val paint = TextPaint().apply {
                    textSize = DeviceUtils.dpToPixelsAsFloat(context, 15.5f)
                }
                copy(textPaint = paint, width = adWidth, lineSpacingMultiplier = lineSpacingMultiplier)
            }
            val lineCount = resolvedAd.getTextAsset("title")?.text?.run {
                TextViewUtils.getTextLineCount(params, this)
            }
            val key = when {
                // The first slot drops the product row unless the layout is
                // SLIDE_HORIZONTAL_ONE_LINE. A missing title gives a null lineCount, which falls
                // through to PRODUCT2.
                resolvedAd.slotsType != SlotsType.SLIDE_HORIZONTAL_ONE_LINE && resolvedAd.slotPosition == 0 -> KEY_NO_PRODUCT
                lineCount == 1 -> KEY_PRODUCT1
                else -> KEY_PRODUCT2
            }
            // The key is always one of the three constants, and each of them has an entry, so the
            // result is non-null here.
            return ProductType.fromKey(key)
        }

    }
}
