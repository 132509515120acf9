/*
 * Renders a shopping-product native ad as a vertical stack: a square media area with an optional
 * overlay badge in its top-left corner, then a product title, a discount-and-price row, a delivery
 * fee row with an icon, an installation fee row and a coupon or label badge. The companion's
 * create reads the ad's assets to build a ShoppingNdaCase, whose base width and height in dp
 * depend on the slot type, on which assets exist and on how many lines the title needs.
 * renderTemplate fills the views from the same asset keys, sets their visibility and registers
 * them with the GfpNativeAdView. measureAllChildrenWithRatio then sizes each child, and onLayout
 * stacks the rows from top to bottom, reading the visibility that renderTemplate set.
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
import androidx.core.view.isVisible
import com.naver.ads.ui.NasFrameLayout
import com.naver.ads.ui.NasImageView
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

/**
 * Text sizes and row heights come from dp constants in the companion and are not scaled; only the
 * media square, the horizontal content margin and the overlay badge offset follow the parent
 * width.
 */
internal class ShoppingNdaView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : SlotNativeTemplateView<ShoppingNdaView.ShoppingNdaCase>(context, attrs, defStyle), DensityConverter {

    private val mediaContainer: NasFrameLayout
    private val mediaView: GfpMediaView
    private val productView: TextView
    private val discountView: TextView
    private val priceView: TextView
    private val deliveryFeeIcon: NasImageView
    private val deliveryFeeView: NasTextView
    private val installationFeeView: NasTextView
    private val badgeView: NasTextView
    private val overlayBadgeView: NasTextView

    init {
        // Every id looked up below must exist in this layout with a matching view type, because
        // each result is stored in a non-null field.
        LayoutInflater.from(context).inflate(R.layout.gfp__ad__shopping_nda_view, this)
        mediaContainer = findViewById(R.id.media_container)
        mediaView = findViewById(R.id.media)
        productView = findViewById(R.id.product)
        discountView = findViewById(R.id.discount)
        priceView = findViewById(R.id.price)
        deliveryFeeIcon = findViewById(R.id.delivery_fee_icon)
        deliveryFeeView = findViewById(R.id.delivery_fee)
        installationFeeView = findViewById(R.id.installation_fee)
        badgeView = findViewById(R.id.badge)
        overlayBadgeView = findViewById(R.id.overlay_badge)
    }

    override fun measureAllChildrenWithRatio(parentWidth: Int, parentHeight: Int) {
        // ratio is the parent width over the base width, so w is the parent width up to float
        // truncation; for example, a base of 468px and a parent of 531px give a ratio near 1.135
        // and a 531px square.
        val ratio = parentWidth.toFloat() / baseWidthInPixels
        val w = (baseWidthInPixels * ratio).toInt()
        MeasureUtils.measureExactly(mediaContainer, w, w)

        // The side margin is scaled by the same ratio and removed from both sides; for example, a
        // 36px margin at ratio 1.135 becomes 40px, leaving 531 - 80 = 451px for text.
        val innerWidth = parentWidth - (dimenToPx(R.dimen.gfp__ad__content_horizontal_margin) * ratio).toInt() * 2

        val productTextSize = dpToPxFloat(16.5f)
        // The line count comes from the aspect-ratio case built by create: 1 line is 21dp high and
        // 2 lines are 42dp. A missing case or 0 lines gives a height of 0 and maxLines 0.
        val productMeasuredHeight = when (aspectRatioCase?.productLineCount) {
            1 -> dp(ONE_LINE_HEIGHT)
            2 -> dp(TWO_LINE_HEIGHT)
            else -> 0
        }
        productView.maxLines = aspectRatioCase?.productLineCount ?: 0
        productView.setTextSize(TypedValue.COMPLEX_UNIT_PX, productTextSize)
        MeasureUtils.measureAtMost(productView, innerWidth, parentHeight)
        // The second, exact pass fixes the title height to the line budget that ShoppingNdaCase
        // counted into its base height, whatever the text would wrap to.
        MeasureUtils.measureExactly(productView, innerWidth, productMeasuredHeight)

        val priceTextSize = dpToPxFloat(DISCOUNT_TEXT_SIZE)
        val priceMeasuredHeight = dp(PRICE_HEIGHT)
        discountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, priceTextSize)
        MeasureUtils.measureAtMost(discountView, innerWidth, priceMeasuredHeight)
        // The discount keeps its wrapped text width but gets the fixed 22dp price-row height, so
        // the discount and the price share one baseline row.
        MeasureUtils.measureExactly(discountView, discountView.measuredWidth, priceMeasuredHeight)
        // The 4dp gap is added only when a visible discount has real width; onLayout uses the same
        // test to place the price, so measure and layout stay in step.
        val priceLeftMargin = if (discountView.isVisible && discountView.measuredWidth > 0) {
            dp(SPACING_XSMALL)
        } else {
            0
        }
        // The price gets what the discount leaves; for example, 451px inner width, an 80px
        // discount and a 12px gap leave 359px.
        val priceAvailableWidth = if (discountView.isVisible && discountView.measuredWidth > 0) {
            innerWidth - discountView.measuredWidth - priceLeftMargin
        } else {
            innerWidth
        }
        priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, priceTextSize)
        MeasureUtils.measureAtMost(priceView, priceAvailableWidth, priceMeasuredHeight)
        MeasureUtils.measureExactly(priceView, priceView.measuredWidth, priceMeasuredHeight)

        val deliveryTextHeight = dp(ROW_HEIGHT_18)
        val deliveryTextSize = dpToPxFloat(DELIVERY_TEXT_SIZE)
        val deliveryIconSize = dp(TEXT_SIZE_16)
        val spacing = dp(DIVIDER_WIDTH)
        // The delivery text starts after a 16dp square icon and a 1dp gap, so its width cap
        // removes both; its height is 18dp, and with the 2dp gap added in onLayout each fee row
        // takes the 20dp that ShoppingNdaCase counts.
        val deliveryTextWidth = innerWidth - deliveryIconSize - spacing
        deliveryFeeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, deliveryTextSize)
        installationFeeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, deliveryTextSize)
        MeasureUtils.measureExactly(deliveryFeeIcon, deliveryIconSize, deliveryIconSize)
        MeasureUtils.measureAtMost(deliveryFeeView, deliveryTextWidth, parentHeight)
        MeasureUtils.measureExactly(deliveryFeeView, deliveryFeeView.measuredWidth, deliveryTextHeight)

        // The installation fee row has no icon, so it may use the full inner width.
        MeasureUtils.measureAtMost(installationFeeView, innerWidth, parentHeight)
        MeasureUtils.measureExactly(
            installationFeeView,
            installationFeeView.measuredWidth,
            deliveryTextHeight
        )

        val badgeTextSize = dpToPxFloat(BADGE_TEXT_SIZE)
        val badgeMeasuredHeight = dp(BADGE_HEIGHT)
        val badgeHorizontalPadding = dp(SPACING_4_A)
        // Padding is set before measuring so that the at-most pass includes it in the badge's
        // measured width.
        badgeView.setPadding(
            badgeHorizontalPadding,
            badgeView.paddingTop,
            badgeHorizontalPadding,
            badgeView.paddingBottom
        )
        badgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, badgeTextSize)
        MeasureUtils.measureAtMost(badgeView, innerWidth, parentHeight)
        MeasureUtils.measureExactly(badgeView, badgeView.measuredWidth, badgeMeasuredHeight)

        val overlayTextSize = dpToPxFloat(OVERLAY_TEXT_SIZE)
        val overlayMeasuredHeight = dp(OVERLAY_BADGE_HEIGHT)
        val overlayHorizontalPadding = dp(OVERLAY_PADDING_START)
        val overlayBadgeMargin = dp(OVERLAY_PADDING_END)
        overlayBadgeView.setPadding(
            overlayHorizontalPadding,
            overlayBadgeView.paddingTop,
            overlayHorizontalPadding,
            overlayBadgeView.paddingBottom
        )
        overlayBadgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, overlayTextSize)
        // The overlay badge is capped at the inner width minus its own 8dp padding and the 8dp end
        // margin.
        MeasureUtils.measureAtMost(
            overlayBadgeView,
            innerWidth - overlayHorizontalPadding - overlayBadgeMargin,
            parentHeight
        )
        MeasureUtils.measureExactly(
            overlayBadgeView,
            overlayBadgeView.measuredWidth,
            overlayMeasuredHeight
        )
    }

    /**
     * Places children top-down from the media bottom; each row's top comes from the bottom of the
     * last visible row above it, plus a fixed dp gap.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // The ratio is taken in dp here, while the measure pass uses pixels; both are current
        // width over base width.
        val widthRatio = measuredWidthInDp / baseWidthInDp

        mediaContainer.layoutAt(0, 0)

        val productTopMargin = dp(SPACING_MEDIUM)
        // The overlay badge sits inside the media square, inset by 8dp scaled by the width ratio
        // on both axes.
        val overlayBadgeOffset = scaleDp(OVERLAY_PADDING_START, widthRatio).toInt()
        overlayBadgeView.layoutAt(overlayBadgeOffset, overlayBadgeOffset)

        // Same scaled margin as innerWidth in the measure pass, so text rows start where their
        // width budget assumed.
        val startX = (dimenToPx(R.dimen.gfp__ad__content_horizontal_margin) * widthRatio).toInt()
        val mediaAreaBottom = mediaContainer.bottom
        val productTop = mediaAreaBottom + productTopMargin
        // The title is laid out even when hidden; the anchor choice below decides whether its box
        // affects the rows beneath.
        productView.layoutAt(startX, productTop)

        // With a visible title, the price row starts right at its bottom; without one, it starts
        // 8dp below the media, the same margin the title would have had.
        val (priceRowAnchor, priceRowOffset) =
            if (productView.isVisible) {
                productView.bottom to 0
            } else {
                mediaAreaBottom to productTopMargin
            }

        val priceTop = priceRowAnchor + priceRowOffset
        discountView.layoutAt(startX, priceTop)
        // Mirrors the width rule in the measure pass: the price follows the discount plus 4dp only
        // when the discount is visible and has width.
        val priceLeft = if (discountView.isVisible && discountView.measuredWidth > 0) {
            startX + discountView.measuredWidth + dp(SPACING_XSMALL)
        } else {
            startX
        }
        priceView.layoutAt(priceLeft, priceTop)
        // A hidden row does not move the rows below it down.
        val priceRowBottom = if (priceView.isVisible) priceView.bottom else priceRowAnchor
        // 2dp gap plus the 18dp row height gives the 20dp per fee row used in textBlockHeight.
        val deliveryFeeTop = priceRowBottom + dp(SPACING_XXSMALL)
        deliveryFeeIcon.layoutAt(startX, deliveryFeeTop)
        deliveryFeeView.layoutAt(deliveryFeeIcon.right + dp(DIVIDER_WIDTH), deliveryFeeTop)
        val deliveryFeeBottom = if (deliveryFeeView.isVisible) deliveryFeeView.bottom else priceRowBottom
        val installationFeeTop = deliveryFeeBottom + dp(SPACING_XXSMALL)
        installationFeeView.layoutAt(startX, installationFeeTop)

        val installationFeeBottom = if (installationFeeView.isVisible) installationFeeView.bottom else deliveryFeeBottom
        // The badge is always placed 4dp below the last visible row; when no badge is shown, its
        // position has no visible effect.
        val badgeY = installationFeeBottom + dp(SPACING_4_B)
        badgeView.layoutAt(startX, badgeY)
    }

    /**
     * Binds assets to views. Each view is hidden first and shown only if its asset exists, so
     * visibility always matches the current resolved ad.
     */
    override fun renderTemplate(
        nativeAdView: GfpNativeAdView,
        resolvedAdForTemplate: SlotResolvedAd,
        darkMode: Boolean,
        mediaOverlayDimEnabled: Boolean
    ) {
        // The media view is handed to the native ad view so it can render the main image asset.
        mediaView.let { nativeAdView.mediaView = it }

        val primaryTextColor = if (darkMode) {
            ContextCompat.getColor(
                context,
                R.color.gfp__ad__bon_ui_neutral_foreground_subtle_1_dark
            )
        } else {
            ContextCompat.getColor(
                context,
                R.color.gfp__ad__bon_ui_neutral_foreground_subtle_1_light
            )
        }
        // These asset keys are the same ones create reads, so the case heights and the views shown
        // stay consistent.
        val mainImage = resolvedAdForTemplate.getImageAsset("main_image")
        val bodyText = resolvedAdForTemplate.getTextAsset("body")
        val discountText = resolvedAdForTemplate.getTextAsset("discount")
        val titleText = resolvedAdForTemplate.getTextAsset("title")
        val labelText = resolvedAdForTemplate.getTextAsset("labeltext")
        val couponText = resolvedAdForTemplate.getTextAsset("coupon")
        val adBadge = resolvedAdForTemplate.getTextAsset("overlaybadge")
        val deliveryFeeText = resolvedAdForTemplate.getTextAsset("deliveryfee")
        val installationFeeText = resolvedAdForTemplate.getTextAsset("installationfee")

        mediaView.contentDescription = mainImage?.getImageAdDescription()

        productView.isVisible = false
        if (titleText != null) {
            productView.isVisible = true
            productView.text = titleText.text
            productView.setTextColor(primaryTextColor)
            nativeAdView.titleView = productView
        }

        discountView.isVisible = false
        // The discount is shown only together with a body. Because the price shows whenever there
        // is a body, a discount never appears without a price.
        if (bodyText != null && discountText != null) {
            discountView.isVisible = true
            discountView.text = discountText.text
            val discountTextColor =
                if (darkMode) {
                    ContextCompat.getColor(
                        context,
                        R.color.gfp__ad__bon_ui_function_common_negative_default_dark
                    )
                } else {
                    ContextCompat.getColor(
                        context,
                        R.color.gfp__ad__bon_ui_function_common_negative_default_light
                    )
                }
            discountView.setTextColor(discountTextColor)
            nativeAdView.setExtraTextView("discount", discountView)
        }

        priceView.isVisible = false
        if (bodyText != null) {
            priceView.isVisible = true
            priceView.text = bodyText.text
            priceView.setTextColor(primaryTextColor)
            nativeAdView.bodyView = priceView
        }

        val secondaryTextColor = if (darkMode) {
            ContextCompat.getColor(
                context,
                R.color.gfp__ad__bon_ui_neutral_foreground_subtle_3_dark
            )
        } else {
            ContextCompat.getColor(
                context,
                R.color.gfp__ad__bon_ui_neutral_foreground_subtle_3_light
            )
        }

        deliveryFeeIcon.isVisible = false
        deliveryFeeView.isVisible = false
        if (deliveryFeeText != null) {
            deliveryFeeIcon.isVisible = true
            deliveryFeeView.isVisible = true
            deliveryFeeView.text = deliveryFeeText.text
            deliveryFeeView.setTextColor(secondaryTextColor)
            nativeAdView.setExtraTextView("deliveryfee", deliveryFeeView)
        }

        installationFeeView.isVisible = false
        if (installationFeeText != null) {
            installationFeeView.isVisible = true
            installationFeeView.text = installationFeeText.text
            installationFeeView.setTextColor(secondaryTextColor)
            nativeAdView.setExtraTextView("installationfee", installationFeeView)
        }

        badgeView.isVisible = false
        // A coupon takes precedence over a label: both use the same badge view, and the label is
        // used only when there is no coupon.
        if (couponText != null) {
            badgeView.isVisible = true
            badgeView.text = couponText.text
            val couponLabelOption = couponText.toLabelOption()
            // Colors from the asset's label option win; the theme colors for the current mode are
            // used only when the option gives none. The border color follows the same rule.
            val textColor = (couponLabelOption.getTextColor(context) ?: if (darkMode) {
                colorOf(R.color.gfp__ad__bon_ui_secondary_foreground_default_dark)
            } else {
                colorOf(R.color.gfp__ad__bon_ui_secondary_foreground_default_light)
            })
            val borderColor = (couponLabelOption.getBorderColor(context) ?: if (darkMode) {
                colorOf(R.color.gfp__ad__shopping_nda_coupon_badge_border_color_dark)
            } else {
                colorOf(R.color.gfp__ad__shopping_nda_coupon_badge_border_color_light)
            })
            badgeView.setTextColor(textColor)
            badgeView.setBorderColor(borderColor)
            nativeAdView.setExtraTextView("coupon", badgeView)
        } else if (labelText != null) {
            badgeView.isVisible = true
            badgeView.text = labelText.text
            val labelLabelOption = labelText.toLabelOption()
            val textColor = (labelLabelOption.getTextColor(context) ?: if (darkMode) {
                colorOf(R.color.gfp__ad__shopping_nda_label_badge_text_color_dark)
            } else {
                colorOf(R.color.gfp__ad__shopping_nda_label_badge_text_color_light)
            })
            val borderColor = (labelLabelOption.getBorderColor(context) ?: if (darkMode) {
                colorOf(R.color.gfp__ad__bon_ui_extended_main_ad_orange_red_dark)
            } else {
                colorOf(R.color.gfp__ad__bon_ui_extended_main_ad_orange_red_light)
            })
            badgeView.setTextColor(textColor)
            badgeView.setBorderColor(borderColor)
            nativeAdView.setExtraTextView("labeltext", badgeView)
        }

        overlayBadgeView.isVisible = false
        if (adBadge != null) {
            overlayBadgeView.isVisible = true
            overlayBadgeView.text = adBadge.text
            adBadge.toLabelOption().apply {
                // The overlay text falls back to static white in both modes; only the background
                // fallback depends on dark mode.
                val textColor = getTextColor(context)
                    ?: colorOf(R.color.gfp__ad__bon_ui_foreground_static_white)
                val backgroundColor = (getBgColor(context) ?: if (darkMode) {
                    colorOf(R.color.gfp__ad__shopping_nda_overlay_badge_color_dark)
                } else {
                    colorOf(R.color.gfp__ad__shopping_nda_overlay_badge_color_light)
                })
                overlayBadgeView.setTextColor(textColor)
                overlayBadgeView.setBackgroundColor(backgroundColor)
            }
        }
    }

    /**
     * Builds one spoken label in visual order: the media description, the overlay badge, the
     * title, the discount, the price, the fees and the badge. Null or blank parts are dropped, and
     * the rest are joined with single spaces.
     */
    override fun getAccessibilityLabel(): CharSequence {
        return listOf(
            mediaView.contentDescription,
            getVisibleText(overlayBadgeView),
            getVisibleText(productView),
            getVisibleText(discountView),
            getVisibleText(priceView),
            getVisibleText(deliveryFeeView),
            getVisibleText(installationFeeView),
            getVisibleText(badgeView),
        ).filterNot { it.isNullOrBlank() }
            .joinToString(" ")
    }

    /**
     * Converts dp to pixels and then scales by the given width ratio, as used for the overlay
     * offset.
     */
    private fun scaleDp(dp: Float, ratio: Float): Float =
        dpToPxFloat(dp) * ratio

    /**
     * Describes the ad's shape in dp: the width comes from the slot type, and the height is that
     * square media plus a text block sized from which assets exist.
     */
    internal data class ShoppingNdaCase(
        val adStyleSlotsType: SlotsType?,
        val productLineCount: Int,
        val hasPrice: Boolean,
        val hasDeliveryFee: Boolean,
        val hasInstallationFee: Boolean,
        val hasBadge: Boolean,
    ) : SlotNativeTemplateView.AspectRatioCase {

        /**
         * styleSizeFor throws for any slot type other than SLIDE_HORIZONTAL_1 and COLLECTION_2, so
         * building a case for those fails here.
         */
        override val baseWidth: Float = styleSizeFor(adStyleSlotsType)

        // Height in dp of everything below the square media area.
        private val textBlockHeight: Float = run {
            val priceHeight = if (hasPrice) PRICE_HEIGHT else 0f
            val productHeight = when (productLineCount) {
                0 -> 0f
                1 -> ONE_LINE_HEIGHT
                2 -> TWO_LINE_HEIGHT
                else -> 0f
            }
            val badgeHeight = if (hasBadge) BADGE_HEIGHT else 0f
            val innerSpacing = SPACING_MEDIUM
            // The 4dp badge gap counts only when a badge exists and there is a price or title
            // above it.
            val priceDeliveryGap = if (hasPrice || productLineCount != 0) {
                if (hasBadge) SPACING_4_B else 0f
            } else {
                0f
            }
            // Each fee row is 20dp: an 18dp text row plus the 2dp gap above it in onLayout.
            val deliveryFeeHeight = if (hasDeliveryFee) 20f else 0f
            val installationFeeHeight = if (hasInstallationFee) 20f else 0f
            priceHeight + productHeight + badgeHeight + innerSpacing +
                priceDeliveryGap +
                deliveryFeeHeight + installationFeeHeight
        }

        /**
         * For example, COLLECTION_2 with a two-line title, a price, a delivery fee and a badge
         * gives 22 + 42 + 18 + 8 + 4 + 20 = 114, so 177 + 114 = 291dp.
         */
        override val baseHeight: Float = baseWidth + textBlockHeight

        /**
         * extraHeight equals textBlockHeight, the part of baseHeight that is not the square media.
         */
        override val extraHeight: Float = textBlockHeight
    }

    companion object {
        /**
         * Base widths in dp for the two supported slot types; styleSizeFor maps each slot type to
         * one of them.
         */
        private const val SLIDE_WIDTH_DP = 156f
        private const val COLLECTION_WIDTH_DP = 177f
        private const val SPACING_XSMALL = 4f
        private const val SPACING_XXSMALL = 2f
        private const val SPACING_MEDIUM = 8f
        private const val SPACING_4_A = 4f
        private const val SPACING_4_B = 4f
        private const val MARGIN_16 = 16f
        private val PRODUCT_LINE_SPACING_EXTRA = R.dimen.gfp__ad__shopping_product_line_spacing_extra
        private const val ONE_LINE_HEIGHT = 21f
        private const val TWO_LINE_HEIGHT = 42f
        private const val PRICE_HEIGHT = 22f
        private const val DISCOUNT_TEXT_SIZE = 15f
        private const val BADGE_HEIGHT = 18f
        private const val TEXT_SIZE_16 = 16f
        private const val DIVIDER_WIDTH = 1f
        private const val DELIVERY_TEXT_SIZE = 13f
        private const val ROW_HEIGHT_18 = 18f
        private const val OVERLAY_BADGE_HEIGHT = 24f
        private const val BADGE_TEXT_SIZE = 12f
        private const val OVERLAY_TEXT_SIZE = 11f
        private const val OVERLAY_PADDING_START = 8f
        private const val OVERLAY_PADDING_END = SPACING_MEDIUM
        private const val DISCOUNT_KEY = "discount"
        private const val LABEL_TEXT_KEY = "labeltext"
        private const val COUPON_KEY = "coupon"
        const val OVERLAY_BADGE_KEY = "overlaybadge"
        private const val DELIVERY_FEE_KEY = "deliveryfee"
        private const val INSTALLATION_FEE_KEY = "installationfee"

        /**
         * Builds the case from the resolved ad before measuring. It measures the title with the
         * view's own text settings so that the reserved height matches what the view will show.
         */
        @JvmStatic
        fun create(
            viewGroup: ViewGroup,
            resolvedAd: SlotResolvedAd
        ): ShoppingNdaCase {
            val context = viewGroup.context
            val adStyleSlotsType = resolvedAd.slotsType
            // Uses the slot width when it is positive; otherwise it uses the style width in dp
            // plus 0.5, converted to pixels.
            val containerWidth = resolvedAd.slotSize?.width?.toInt()?.takeIf { it > 0 }
                ?: DeviceUtils.dpToPixels(context, styleSizeFor(adStyleSlotsType) + 0.5f)

            val defaultTextViewParams = TextViewUtils.toTextMeasurementParams(NasTextView(context))
            val productLineSpacingExtra = context.resources.getDimension(PRODUCT_LINE_SPACING_EXTRA)
            val productTextSize = DeviceUtils.dpToPixelsAsFloat(context, 16.5f)
            // Scales the margin by container width over style width in pixels, the same ratio the
            // measure pass uses, so the title is measured against the width it will get.
            val productHorizontalMargin = (context.resources.getDimension(R.dimen.gfp__ad__content_horizontal_margin) *
                containerWidth / DeviceUtils.dpToPixelsAsFloat(context, styleSizeFor(adStyleSlotsType))).toInt()
            val productTextViewParams = defaultTextViewParams.copy(textPaint = TextPaint().apply { textSize = productTextSize }, width = containerWidth - productHorizontalMargin * 2, lineSpacingExtra = productLineSpacingExtra)

            val titleText = resolvedAd.getTextAsset("title")?.text
            // Line count is measured with the same 16.5dp text size and line spacing the view
            // uses, against containerWidth minus the scaled side margins, and capped at 2 so the
            // view shows at most two lines.
            val productLineCount = (titleText?.let { TextViewUtils.getTextLineCount(productTextViewParams, it) } ?: 0).coerceAtMost(2)
            val hasBody = resolvedAd.getTextAsset("body") != null
            val hasDeliveryFee = resolvedAd.getTextAsset("deliveryfee") != null
            val hasInstallationFee = resolvedAd.getTextAsset("installationfee") != null
            // One badge slot serves both label and coupon, so either asset reserves the badge
            // height.
            val hasBadge = resolvedAd.getTextAsset("labeltext") != null || resolvedAd.getTextAsset("coupon") != null
            return ShoppingNdaCase(
                adStyleSlotsType = adStyleSlotsType,
                productLineCount = productLineCount,
                hasPrice = hasBody,
                hasDeliveryFee = hasDeliveryFee,
                hasInstallationFee = hasInstallationFee,
                hasBadge = hasBadge,
            )
        }

        /**
         * Only the two listed slot types have a base width; any other value, including null,
         * throws IllegalArgumentException.
         */
        private fun styleSizeFor(adStyleSlotsType: SlotsType?): Float {
            return when (adStyleSlotsType) {
                SlotsType.SLIDE_HORIZONTAL_1 -> SLIDE_WIDTH_DP
                SlotsType.COLLECTION_2 -> COLLECTION_WIDTH_DP
                else -> throw IllegalArgumentException(
                    "Invalid ShoppingNdaCase adStyleSlotsType: $adStyleSlotsType"
                )
            }
        }
    }
}
