/*
 * Draws a shopping-style native ad: a square media view on the left, a bold title, a row of
 * discount, price, label or star badges, a sponsor line below, and an optional arrow icon on the
 * right. bind() fills the text views from the asset provider and registers them with the
 * GfpNativeAdView. measureAllChildrenWithRatio() then scales every size by one ratio and decides
 * whether the arrow fits. onLayout() repeats that ratio and reads the arrowVisible flag left by
 * measurement. Measurement must therefore run before layout, and bind() must run before both so
 * that visibility and text are set.
 */
package com.naver.gfpsdk.internal.mediation.nda.nativead.template.nativesimple.specialshopping

import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Spannable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.naver.ads.ui.CenteredImageSpan
import com.naver.ads.ui.NasFrameLayout
import com.naver.ads.ui.NasTextView
import com.naver.ads.util.MeasureUtils
import com.naver.gfpsdk.GfpAdChoicesView
import com.naver.gfpsdk.GfpMediaView
import com.naver.gfpsdk.GfpNativeAdView
import com.naver.gfpsdk.LabelOption
import com.naver.gfpsdk.internal.mediation.nda.nativead.template.widget.ShadowFrameLayout
import com.naver.gfpsdk.mediation.NativeAssetProvider
import com.naver.gfpsdk.internal.DensityConverter
import com.naver.gfpsdk.mediation.NativeSimpleTemplateView
import com.naver.gfpsdk.mediation.nda.R
import kotlin.math.roundToInt

/**
 * Sizes come from the ShoppingLayoutSpec chosen for the current width. When the view is narrower
 * than the spec's layout width, all dp values shrink by the same ratio. When it is wider, the
 * ratio stays at 1.
 */
class SpecialShoppingNdaView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : NativeSimpleTemplateView(context, attrs, defStyleAttr), DensityConverter {

    // Kotlin runs initializers in textual order, so the layout has to be inflated here, before the
    // findViewById property initializers below run.
    init {
        inflate(context, R.layout.gfp__ad__special_shopping_nda_view, this)
    }

    private val mediaContainer: NasFrameLayout =
        findViewById(R.id.media_container)
    private val mediaView: GfpMediaView =
        findViewById(R.id.media)
    private val titleView: NasTextView =
        findViewById(R.id.title)
    private val sponsorView: NasTextView =
        findViewById(R.id.sponsor)
    private val discountView: NasTextView =
        findViewById(R.id.discount)
    private val priceView: NasTextView =
        findViewById(R.id.price)
    private val labelBadgeView: NasTextView =
        findViewById(R.id.label_badge)
    private val starBadgeView: NasTextView =
        findViewById(R.id.star_badge)
    private val arrowIconContainer: FrameLayout =
        findViewById(R.id.arrow_icon_container)
    private val arrowIconShadow: ShadowFrameLayout =
        findViewById(R.id.arrow_icon_shadow)
    private val arrowIcon: ImageView =
        findViewById(R.id.arrow_icon)
    private val adChoicesView: GfpAdChoicesView =
        findViewById(R.id.ad_choices)

    // Holds the ratio the star span was last built for. The value -1 never equals a real ratio, so
    // the next measure rebuilds the span; bind() resets it to -1 whenever the star text is
    // replaced.
    private var cachedRatio: Float = -1f
    // Written by measurement and read by onLayout(), which uses it to pick the horizontal margin
    // and to decide whether to reserve room for the arrow.
    private var arrowVisible: Boolean = false

    // Built again on every access from the current measured width, so it tracks width changes but
    // is not cached between calls.
    private val specification: ShoppingLayoutSpec
        get() = ShoppingLayoutSpec.createForWidth(measuredWidthInDp)

    // Children are allowed to draw outside this view's bounds.
    init {
        clipChildren = false
    }

    // With a NarrowShoppingLayoutSpec the base width is fixed at the spec's layout width; with any
    // other spec it follows the measured width.
    override val baseWidthInDp: Float get() = when (specification) {
        is ShoppingLayoutSpec.NarrowShoppingLayoutSpec -> specification.getLayoutWidth()
        else -> measuredWidthInDp
    }
    override val baseHeightInDp: Float get() = specification.getContentHeight()

    // Measures every child at a size scaled by ratio, then records in arrowVisible whether the
    // arrow fits beside the text.
    override fun measureAllChildrenWithRatio(width: Int, height: Int) {
        val layoutWidthPx = dpToPixelsAsInt(specification.getLayoutWidth())
        val cappedWidth = width.coerceAtMost(layoutWidthPx)
        // Example: with a layout width of 360 px, a width of 300 px gives a ratio of 300 / 360 ≈
        // 0.83, while a width of 720 px is capped to 360 px and gives a ratio of 1.
        val ratio = cappedWidth.toFloat() / layoutWidthPx

        val smallSpacingPx = scaleDp(SMALL_SPACING_DP, ratio).toInt()
        val gapPx = scaleDp(specification.getTopMargin(), ratio)
        val badgeHeightPx = scaleDp(SPONSOR_HEIGHT_DP, ratio).toInt()
        val detailsTextSize = scaleDp(BODY_TEXT_SIZE_DP, ratio)
        val titleRowHeight = scaleDp(TITLE_ROW_HEIGHT_DP, ratio).toInt()
        val textSize = scaleDp(LABEL_TEXT_SIZE_DP, ratio)
        val mediaSquareSize = scaleDp(specification.getMediaHeight(), ratio).toInt()
        val badgeSize = scaleDp(specification.getBadgeSize(), ratio).toInt()

        val mediaContainerWidth = mediaSquareSize
        val mediaContainerHeight = mediaSquareSize
        MeasureUtils.measureExactly(mediaContainer, mediaContainerWidth, mediaContainerHeight)

        // Width left after the media square and the badge size; subtracting two gaps gives the
        // width available to the title, sponsor and badge row.
        val mediaContentWidth = cappedWidth - mediaContainerWidth - badgeSize
        val mediaContentWidth2nd = mediaContentWidth.toFloat() - gapPx * 2

        val titleSize = scaleDp(specification.getFontSize(), ratio)
        val titlePadding = scaleDp(specification.getPadding(), ratio).toInt()

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize)
        // Each text view is measured in two passes: first at most the available width to find its
        // natural width, then at exactly that width and a fixed scaled height. A hidden view is
        // given 0 width.
        MeasureUtils.measureAtMost(titleView, if (titleView.isVisible) mediaContentWidth2nd.toInt() else 0, height)
        MeasureUtils.measureExactly(titleView, titleView.measuredWidth, titlePadding)

        discountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, detailsTextSize)
        MeasureUtils.measureAtMost(discountView, cappedWidth, height)
        MeasureUtils.measureExactly(discountView, discountView.measuredWidth, badgeHeightPx)

        labelBadgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        labelBadgeView.setPadding(
            smallSpacingPx,
            labelBadgeView.paddingTop,
            smallSpacingPx,
            labelBadgeView.paddingBottom,
        )
        MeasureUtils.measureAtMost(labelBadgeView, cappedWidth, height)
        MeasureUtils.measureExactly(labelBadgeView, labelBadgeView.measuredWidth, titleRowHeight)

        // Star icon metrics, scaled to the current ratio for CenteredImageSpan
        val starRadius = scaleDp(STAR_RADIUS_DP, ratio)
        val starWidth = scaleDp(STAR_STROKE_DP, ratio)
        val starBorderOffset = scaleDp(STAR_Y_OFFSET_DP, ratio)

        starBadgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        starBadgeView.setPadding(
            starBadgeView.paddingLeft,
            starBadgeView.paddingTop,
            smallSpacingPx,
            starBadgeView.paddingBottom,
        )
        // The star span covers the first six characters, the placeholder at the start of
        // STAR_FORMAT, and is sized from textSize. It is rebuilt only when the ratio changes or
        // bind() has replaced the text.
        if (cachedRatio != ratio) {
            (starBadgeView.text as Spannable).setSpan(
                CenteredImageSpan(
                    starBadgeView.context,
                    R.drawable.gfp__ad__badge_rating_star,
                    Rect(0, 0, textSize.toInt(), textSize.toInt()),
                    PointF(0f, starBorderOffset),
                    starRadius,
                    starWidth,
                ),
                0,
                6,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            cachedRatio = ratio
        }
        MeasureUtils.measureAtMost(starBadgeView, cappedWidth, height)
        MeasureUtils.measureExactly(starBadgeView, starBadgeView.measuredWidth, titleRowHeight)

        sponsorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, detailsTextSize)
        MeasureUtils.measureAtMost(sponsorView, if (sponsorView.isVisible) mediaContentWidth2nd.toInt() else 0, height)
        MeasureUtils.measureExactly(sponsorView, sponsorView.measuredWidth, badgeHeightPx)

        // Width taken by the visible row views other than the price, each counted with one
        // trailing small spacing.
        val labelMinWidth = getRowTextViews()
            .filter { it !== priceView && it.isVisible }
            .sumOf { it.measuredWidth + smallSpacingPx }
        // The price gets whatever the badges leave. Example: 200 px available minus a 60 px
        // discount and 8 px spacing leaves at most 132 px.
        val priceMaxWidth = mediaContentWidth2nd - labelMinWidth
        priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, detailsTextSize)
        MeasureUtils.measureAtMost(priceView, priceMaxWidth.roundToInt(), height)
        MeasureUtils.measureExactly(priceView, priceView.measuredWidth, badgeHeightPx)

        val arrowMeasureSize = scaleDp(ARROW_SIZE_DP, ratio).toInt()
        val arrowShadowScale = ratio
        // The shadow scale follows the same ratio as the other sizes.
        arrowIconShadow.scale = arrowShadowScale

        MeasureUtils.measureExactly(arrowIconContainer, arrowMeasureSize, arrowMeasureSize)

        val arrowMarginStart = scaleDp(specification.getThumbnailSize(), ratio)
        val gap = scaleDp(GAP_DP, ratio)
        // Space left after the media, a gap and the widest of the title, the badge row and the
        // sponsor.
        val widthDelta = cappedWidth - (
            mediaContainer.measuredWidth + gap +
                maxOf(
                    titleView.measuredWidth,
                    maxOf(
                        priceView.measuredWidth + labelMinWidth,
                        sponsorView.measuredWidth,
                    ),
                )
            )
        // The arrow is shown only when the spare width is at least twice the scaled margin.
        // Example: with a 20 px margin, 45 px spare shows the arrow and 35 px hides it.
        arrowVisible = widthDelta >= arrowMarginStart * 2
        arrowIconContainer.visibility = if (arrowVisible) VISIBLE else GONE
    }

    // Places children using the sizes from measurement. The whole group of media, text and
    // optional arrow is centred horizontally, and the text block is centred vertically against the
    // media.
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val layoutWidthPx = dpToPixelsAsInt(specification.getLayoutWidth())
        // Recomputes the same ratio used during measurement, from the measured width.
        val ratio = measuredWidth.coerceAtMost(layoutWidthPx).toFloat() / layoutWidthPx
        val smallSpacing = scaleDp(SMALL_SPACING_DP, ratio).toInt()
        val gap = scaleDp(specification.getBorderWidth(), ratio).toInt()

        val mediaContainerWidth = mediaContainer.measuredWidth
        // The gap between media and text depends on whether measurement kept the arrow.
        val horizontalMargin = if (arrowVisible) {
            scaleDp(specification.getIconSize(), ratio).toInt()
        } else {
            scaleDp(GAP_DP, ratio).toInt()
        }

        val titleWidth = titleView.measuredWidth
        // Trailing spacing is removed once. If no row view is visible the result is minus one
        // spacing, so maxOf below falls back to the title or sponsor width.
        val labelWidth = getRowTextViews()
            .filter { it.isVisible }
            .sumOf { it.measuredWidth + smallSpacing }
            .minus(smallSpacing)
        val sponsorWidth = sponsorView.measuredWidth
        val bodyWidth = maxOf(titleWidth, labelWidth, sponsorWidth)
        val arrowWidth = if (arrowVisible) horizontalMargin + arrowIconContainer.measuredWidth else 0
        val contentWidth = mediaContainerWidth + horizontalMargin + bodyWidth + arrowWidth
        // Example: a 400 px wide view with 300 px of content starts the content at 50 px.
        val contentLeft = (measuredWidth - contentWidth) / 2

        val topMargin = scaleDp(specification.getTitleSpacing(), ratio).toInt()
        layoutChild(mediaContainer, contentLeft, topMargin)

        // Example: a 100 px media with title 20, price 17, sponsor 17 and a gap of 4 gives (100 -
        // 62) / 2 = 19 px. A negative result would lift the text above topMargin.
        val centerVerticalOffset = (
            mediaContainer.measuredHeight - (
                titleView.measuredHeight + priceView.measuredHeight + sponsorView.measuredHeight + gap * 2
                )
            ) / 2
        val titleTop = topMargin + centerVerticalOffset
        layoutChild(titleView, mediaContainer.right + horizontalMargin, titleTop)

        val labelTop = titleView.bottom + gap
        // Row views are placed left to right in getRowTextViews() order, skipping hidden ones.
        var labelLeft = mediaContainer.right + horizontalMargin
        getRowTextViews()
            .filter { it.isVisible }
            .forEach {
                layoutChild(it, labelLeft, labelTop)
                labelLeft += it.measuredWidth + smallSpacing
            }

        // The sponsor is placed under the price row, one measured price height below labelTop.
        val priceTop = labelTop + priceView.measuredHeight + gap
        layoutChild(sponsorView, mediaContainer.right + horizontalMargin, priceTop)

        // The right edge of the last visible row view, or 0 when none are visible.
        val maxRight = getRowTextViews()
            .filter { it.isVisible }
            .map { it.right }
            .reduceRightOrNull { acc, v -> maxOf(acc, v) } ?: 0
        // The arrow starts one horizontal margin past the widest text line and is centred
        // vertically on the media.
        val right = maxOf(titleView.right, maxRight, sponsorView.right) + horizontalMargin

        val centerY = topMargin +
            (mediaContainer.measuredHeight - arrowIconContainer.measuredHeight) / 2
        layoutChild(arrowIconContainer, right, centerY)
    }

    // Binds assets to views and registers each shown view with nativeAdView under its role or
    // extra-text key. Colours depend on isDarkMode unless the asset's option supplies its own.
    override fun bind(
        nativeAdView: GfpNativeAdView,
        nativeAssetProvider: NativeAssetProvider,
        isDarkMode: Boolean,
    ) {
        val brandTextDefaultColor = if (isDarkMode) {
            ContextCompat.getColor(context, R.color.gfp__ad__bon_ui_neutral_foreground_subtle_1_dark)
        } else {
            ContextCompat.getColor(context, R.color.gfp__ad__bon_ui_neutral_foreground_subtle_1_light)
        }

        val headlineOption = nativeAssetProvider.titleWithOption
        val brandOption = nativeAssetProvider.advertiserNameWithOption
        val discountOption = nativeAssetProvider.getExtraTextWithOption(DISCOUNT_KEY)
        val mainPriceOption = nativeAssetProvider.bodyWithOption
        val labelOption = nativeAssetProvider.getExtraTextWithOption(LABEL_TEXT_KEY)
        val starOption = nativeAssetProvider.getExtraTextWithOption(STAR_KEY)

        nativeAdView.mediaView = mediaView

        // Each view is hidden first and becomes visible only through applyLabelOption when its
        // asset exists, so a missing asset leaves the view hidden.
        titleView.isVisible = false
        headlineOption?.let {
            applyLabelOption(
                titleView,
                brandTextDefaultColor,
                it,
                isBold = true,
            )
            nativeAdView.titleView = titleView
        }

        sponsorView.isVisible = false
        brandOption?.let {
            applyLabelOption(sponsorView, brandTextDefaultColor, it)
            nativeAdView.advertiserView = sponsorView
        }

        discountView.isVisible = false
        discountOption?.let {
            val discountTextDefaultColor = if (isDarkMode) {
                ContextCompat.getColor(context, R.color.gfp__ad__bon_ui_function_common_negative_default_dark)
            } else {
                ContextCompat.getColor(context, R.color.gfp__ad__bon_ui_function_common_negative_default_light)
            }
            applyLabelOption(discountView, discountTextDefaultColor, it, isBold = true)
            nativeAdView.setExtraTextView(DISCOUNT_KEY, discountView)
        }

        priceView.isVisible = false
        mainPriceOption?.let {
            applyLabelOption(priceView, brandTextDefaultColor, it, isBold = true)
            nativeAdView.bodyView = priceView
        }

        labelBadgeView.isVisible = false
        labelOption?.let {
            val labelTextDefaultColor = if (isDarkMode) {
                getColorCompat(R.color.gfp__ad__bon_ui_secondary_foreground_default_dark)
            } else {
                getColorCompat(R.color.gfp__ad__bon_ui_secondary_foreground_default_light)
            }
            applyLabelOption(labelBadgeView, labelTextDefaultColor, it)
            nativeAdView.setExtraTextView(LABEL_TEXT_KEY, labelBadgeView)
        }

        starBadgeView.isVisible = false
        // The star badge is used only when no label badge is shown, so the label takes priority
        // when both assets exist.
        if (!labelBadgeView.isVisible && starOption != null) {
            // Replacing the text drops the old span, so cachedRatio is reset to make the next
            // measure apply the star span again.
            starBadgeView.text = STAR_FORMAT.format(starOption.text)
            cachedRatio = -1f
            starBadgeView.setTypeface(null, Typeface.BOLD)
            starBadgeView.setTextColor(
                starOption.getTextColor(starBadgeView.context) ?: brandTextDefaultColor,
            )
            starOption.getBorderColor(starBadgeView.context)?.let {
                starBadgeView.setBorderColor(it)
            }
            starBadgeView.isVisible = true
            nativeAdView.setExtraTextView(STAR_KEY, starBadgeView)
        }

        // Only fixed shadow settings are applied here; the shadow scale is set during measurement.
        arrowIconShadow.shadowOffsetX = SHADOW_OFFSET_X
        arrowIconShadow.shadowOffsetY = SHADOW_SCALE
        arrowIconShadow.shadowAlpha = SHADOW_RATIO
        arrowIconShadow.shadowBlurRadius = SHADOW_RADIUS_DP
        arrowIcon.setImageResource(
            if (isDarkMode) {
                R.drawable.gfp__ad__icon_arrow_landing_dark
            } else {
                R.drawable.gfp__ad__icon_arrow_landing_light
            },
        )

        // The AdChoices view is registered with nativeAdView but starts hidden.
        adChoicesView.visibility = View.GONE
        nativeAdView.adChoicesView = adChoicesView
    }

    // Converts dp to pixels and scales the result by ratio. Example: at density 2, 16 dp with a
    // ratio of 0.5 gives 16 px.
    private fun scaleDp(dp: Float, ratio: Float): Float = dpToPixelsAsFloat(dp) * ratio

    // Sets text, colour and optional border from option, then shows the view. The text becomes
    // bold when either the caller or the option asks for it; otherwise the typeface is left
    // unchanged. The text colour falls back to defaultTextColor when the option has none.
    private fun applyLabelOption(
        view: NasTextView,
        defaultTextColor: Int,
        option: LabelOption,
        isBold: Boolean = false,
    ) {
        view.text = option.text
        if (isBold || option.isBold) {
            view.setTypeface(null, Typeface.BOLD)
        }
        view.setTextColor(option.getTextColor(view.context) ?: defaultTextColor)
        option.getBorderColor(view.context)?.let { view.setBorderColor(it) }
        view.isVisible = true
    }

    // This order sets the left-to-right order of the badge row in onLayout().
    private fun getRowTextViews(): List<NasTextView> =
        listOf(discountView, priceView, labelBadgeView, starBadgeView)

    companion object {
        const val SMALL_SPACING_DP = 4f
        const val SPONSOR_HEIGHT_DP = 17f
        const val BODY_TEXT_SIZE_DP = 14f
        const val TITLE_ROW_HEIGHT_DP = 18f
        const val LABEL_TEXT_SIZE_DP = 12f
        const val STAR_STROKE_DP = 0.75f
        const val STAR_RADIUS_DP = 3f
        const val STAR_Y_OFFSET_DP = -0.5f

        const val GAP_DP = 16f

        const val ARROW_SIZE_DP = 24f
        const val SHADOW_RATIO = 0.14f
        const val SHADOW_OFFSET_X = 0f
        const val SHADOW_SCALE = 1f
        const val SHADOW_RADIUS_DP = 6f

        // Each key is used both to read the extra text asset and to register the view that shows
        // it.
        const val DISCOUNT_KEY = "discount"
        const val LABEL_TEXT_KEY = "labeltext"
        const val STAR_KEY = "star"
        // The six-character placeholder at the start is covered by the star image span set during
        // measurement; the star text follows it.
        const val STAR_FORMAT = "{star}%s"
    }
}
