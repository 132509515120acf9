/*
 * Renders a shopping ad slot as a square media image with a corner overlay badge, then a title of
 * up to two lines, a price block and a label badge stacked beneath it. The companion's create
 * inspects a resolved ad before binding: it measures how many lines the title takes and records
 * which price, fee and badge assets exist. From those flags RmShoppingNdaCase computes a height in
 * dp, split into a top part above the content and a bottom part below it. bindAd fills the
 * children and registers them with the GfpNativeAdView, and bindResponse later applies the
 * deferred benefit price. measureAllChildrenWithRatio scales every size by the rendered width, and
 * onLayout stacks the children under the media.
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
import com.naver.ads.ui.NasTextView
import com.naver.ads.util.DeviceUtils
import com.naver.ads.util.MeasureUtils
import com.naver.ads.util.TextViewUtils
import com.naver.gfpsdk.GfpMediaView
import com.naver.gfpsdk.GfpNativeAdView
import com.naver.gfpsdk.internal.AdStyleSlotsType
import com.naver.gfpsdk.internal.BenefitPriceResponse
import com.naver.gfpsdk.internal.ViewResources
import com.naver.gfpsdk.internal.mediation.nda.ResolvedAd
import com.naver.gfpsdk.internal.mediation.nda.nativead.template.widget.ShoppingPriceView
import com.naver.gfpsdk.mediation.nda.R

internal class RmShoppingNdaView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : NativeTemplateSlotView<RmShoppingNdaView.RmShoppingNdaCase>(context, attrs, defStyleAttr), ViewResources {

    /**
     * Height model in dp. For example, slot SLIDE_HORIZONTAL_1 with two title lines, original
     * price, price, delivery fee and badge gives base 156; bottom 40 + 10 + 4 + 56 + 18 + 6 = 134;
     * total 290.
     */
    data class RmShoppingNdaCase(
        val adStyleSlotsType: AdStyleSlotsType?,
        val productLineCount: Int,
        val hasOriginalPrice: Boolean,
        val hasPrice: Boolean,
        val hasBestOfferPrice: Boolean,
        val hasDeliveryFee: Boolean,
        val hasInstallationFee: Boolean,
        val hasBadge: Boolean
    ) : NativeTemplateSlotView.SlotCase {

        /**
         * adStyleHeight throws IllegalArgumentException for a null type or any type it does not
         * list, so constructing a case with such a type fails here.
         */
        private val baseHeight = adStyleHeight(adStyleSlotsType)

        /**
         * The original price row adds 14, the price row 20 and the best-offer row 22, so all three
         * together add 56.
         */
        private val priceRowsHeight = (if (hasOriginalPrice) SPACE_14_A else 0f) +
            (if (hasPrice) SPACE_20 else 0f) +
            (if (hasBestOfferPrice) SPACE_22_B else 0f)

        /**
         * The delivery row adds 18 and the installation row adds 14, with a 2 dp gap only when
         * both are present. Both together give 34.
         */
        private val deliveryRowHeight = (if (hasDeliveryFee) SPACE_18_A else 0f) +
            (if (hasDeliveryFee && hasInstallationFee) SPACE_2 else 0f) +
            (if (hasInstallationFee) SPACE_14_B else 0f)

        // Delivery rows plus the gap above them, or nothing when there are no delivery rows.
        private val deliveryRowHeightWithGap = if (deliveryRowHeight > 0f) deliveryRowHeight + SPACE_4_B else 0f
        /**
         * The price view is also measured against this height in measureAllChildrenWithRatio, so
         * it includes the 4 dp gap above the delivery rows.
         */
        val contentHeight = priceRowsHeight + deliveryRowHeightWithGap

        /**
         * This matches the product heights used in measureAllChildrenWithRatio. create caps the
         * count at 2, and 0 means there is no title.
         */
        private val productLineHeight = when (productLineCount) {
            1 -> SPACE_20_A
            2 -> SPACE_40
            else -> 0f
        }

        /**
         * A 10 dp gap under the media is always counted. The 4 dp gap between title and prices
         * counts only when both exist, and the badge's 6 dp gap counts only when a title or price
         * sits above the badge.
         */
        private val bottomHeight = productLineHeight + SPACE_10 +
            (if (priceRowsHeight > 0f && productLineCount != 0) SPACE_4_C else 0f) +
            contentHeight +
            (if (hasBadge) SPACE_18_B else 0f) +
            (if ((priceRowsHeight > 0f || productLineCount != 0) && hasBadge) SPACE_6_B else 0f)

        /**
         * The base height is reported as top padding and the computed bottom part as bottom
         * padding, and their sum is the full height.
         */
        override val heightWithPadding: Float = baseHeight + bottomHeight
        override val topPadding = baseHeight
        override val bottomPadding = bottomHeight
    }

    private val mediaContainer: NasFrameLayout
    private val mediaView: GfpMediaView
    private val productView: TextView
    private val priceView: ShoppingPriceView
    private val badgeView: NasTextView
    private val overlayBadgeView: NasTextView

    /**
     * Holds the product info text saved by bindAd so that bindResponse can pass it to the price
     * view when the deferred response arrives.
     */
    private var benefitPriceText: String? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.gfp__ad__rm_shopping_nda_view, this)
        mediaContainer = findViewById(R.id.media_container)
        mediaView = findViewById(R.id.media)
        productView = findViewById(R.id.product)
        priceView = findViewById(R.id.rm_price)
        badgeView = findViewById(R.id.badge)
        overlayBadgeView = findViewById(R.id.overlay_badge)
    }

    /**
     * Binding happens first so that isBestOfferVisible reflects this response before it is
     * compared with the measured case.
     */
    override fun bindResponse(response: BenefitPriceResponse?) {
        priceView.bindBenefitPrice(response, benefitPriceText)

        val slotCase = slotCase
        // Re-measure when the best-offer visibility no longer matches the measured case.
        if (slotCase == null || slotCase.hasBestOfferPrice != priceView.isBestOfferVisible) {
            requestLayout()
        }

        super.bindResponse(response)
    }

    /**
     * ratio is width / baseWidthInPixels, so mediaSize works out to width itself and the media is
     * a width-by-width square. For example, if width is twice the base, the ratio is 2.
     */
    override fun measureAllChildrenWithRatio(width: Int, height: Int) {
        val ratio = width.toFloat() / baseWidthInPixels
        val mediaSize = (baseWidthInPixels * ratio).toInt()

        MeasureUtils.measureExactly(mediaContainer, mediaSize, mediaSize)

        // The content margin is scaled by ratio, truncated to whole pixels, and taken off both
        // sides.
        val contentWidth = width - (dimenAsDp(R.dimen.gfp__ad__rm_content_horizontal_margin) * ratio).toInt() * 2
        val textSize = spToPx(15.5f)

        // The title height comes from the case's line count, not from the measured text, so the
        // measured height matches the height the case reserved.
        val productHeight = when (slotCase?.productLineCount) {
            1 -> dpToPx(SPACE_20_A)
            2 -> dpToPx(SPACE_40)
            else -> 0
        }
        // A missing case gives maxLines 0 and a product height of 0.
        productView.maxLines = slotCase?.productLineCount ?: 0
        productView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        // The at-most pass runs first. The exact pass that follows fixes the final size at
        // contentWidth by productHeight.
        MeasureUtils.measureAtMost(productView, contentWidth, height)
        MeasureUtils.measureExactly(productView, contentWidth, productHeight)

        // The price block may be at most the case's contentHeight, or 0 when there is no case.
        val priceHeight = slotCase?.contentHeight ?: 0f
        MeasureUtils.measureAtMost(priceView, contentWidth, dpToPx(priceHeight))

        // The badge gets 4 dp side padding and 12 sp text. Its width wraps the text up to
        // contentWidth, and its height is then forced to 18 dp.
        val badgeTextSize = spToPx(TEXT_12)
        val badgeHeight = dpToPx(SPACE_18_A)
        val badgePadding = dpToPx(SPACE_4_A)
        badgeView.setPadding(
            badgePadding,
            badgeView.paddingTop,
            badgePadding,
            badgeView.paddingBottom
        )
        badgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, badgeTextSize)
        MeasureUtils.measureAtMost(badgeView, contentWidth, height)
        MeasureUtils.measureExactly(badgeView, badgeView.measuredWidth, badgeHeight)

        // The overlay badge is 22 dp tall with 6 dp side padding and 12 sp text. Its width is
        // limited to contentWidth minus 6 dp and 8 dp.
        val overlayTextSize = spToPx(TEXT_12_B)
        val overlayHeight = dpToPx(SPACE_22_A)
        val overlaySidePadding = dpToPx(SPACE_6_B)
        val overlayBottomMargin = dpToPx(SPACE_8)
        overlayBadgeView.setPadding(
            overlaySidePadding,
            overlayBadgeView.paddingTop,
            overlaySidePadding,
            overlayBadgeView.paddingBottom
        )
        overlayBadgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, overlayTextSize)
        MeasureUtils.measureAtMost(
            overlayBadgeView,
            contentWidth - overlaySidePadding - overlayBottomMargin,
            height
        )
        MeasureUtils.measureExactly(overlayBadgeView, overlayBadgeView.measuredWidth, overlayHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // measuredWidthInDp over baseWidthInDp is the same scale idea as ratio in measurement,
        // here applied to the content margin.
        val innerWidth = measuredWidthInDp / baseWidthInDp

        mediaContainer.layoutAt(0, 0)

        val productVerticalMargin = dpToPx(SPACE_10)

        // The overlay badge is placed at this view's top-left corner, on top of the media area,
        // not in the vertical stack.
        overlayBadgeView.layoutAt(0, 0)

        val productViewLeft = (dimenAsDp(R.dimen.gfp__ad__rm_content_horizontal_margin) * innerWidth).toInt()
        val mediaBottom = mediaContainer.bottom
        val productTop = mediaBottom + productVerticalMargin
        productView.layoutAt(productViewLeft, productTop)

        // With the title visible, prices sit 4 dp below the title. With it hidden, they sit 10 dp
        // below the media, the gap the title would have used.
        val (priceTopBase, priceTopMargin) = if (productView.visibility == VISIBLE) {
            productView.bottom to dpToPx(SPACE_4_A)
        } else {
            mediaBottom to productVerticalMargin
        }

        priceView.layoutAt(productViewLeft, priceTopBase + priceTopMargin)

        val badgeTopMargin = dpToPx(SPACE_6_A)
        // The badge always follows the price view's bottom by 6 dp, so an empty price block pulls
        // it up.
        badgeView.layoutAt(productViewLeft, priceView.bottom + badgeTopMargin)
    }

    /**
     * Each optional child is hidden before it is checked, so rebinding an ad that lacks an asset
     * does not leave stale content visible. Assets that are present are registered with
     * nativeAdView under their asset keys.
     */
    override fun bindAd(
        nativeAdView: GfpNativeAdView,
        resolvedAdForTemplate: ResolvedAd,
        isDarkMode: Boolean,
        isMediaOverlayDimEnabled: Boolean
    ) {
        nativeAdView.mediaView = mediaView

        val defaultForegroundColor = if (isDarkMode) ContextCompat.getColor(context, R.color.gfp__ad__bon_ui_neutral_foreground_default_dark)
        else ContextCompat.getColor(context, R.color.gfp__ad__bon_ui_neutral_foreground_default_light)

        val media = resolvedAdForTemplate.getImage("main_image")
        val benefitPrice = resolvedAdForTemplate.getAsset(KEY_PRICE2)
        val discountPrice = resolvedAdForTemplate.getAsset(KEY_DISCOUNT)
        val originalPrice = resolvedAdForTemplate.getAsset(KEY_PRICE)
        val product = resolvedAdForTemplate.getAsset("title")
        val badge = resolvedAdForTemplate.getAsset(KEY_LABEL_TEXT)
        val overlayBadge = resolvedAdForTemplate.getAsset(KEY_OVERLAY_BADGE)
        val delivery = resolvedAdForTemplate.getAsset(KEY_DELIVERY_FEE)
        val installation = resolvedAdForTemplate.getAsset(KEY_INSTALLATION_FEE)

        // The image description becomes the media's content description and is reused first in
        // accessibilityText.
        mediaView.contentDescription = media?.imageDescription()

        productView.isVisible = false
        if (product != null) {
            productView.isVisible = true
            productView.text = product.text
            productView.setTextColor(defaultForegroundColor)

            nativeAdView.titleView = productView
        }

        // All five price texts go to the price view in one call, and missing assets are passed as
        // null.
        val prices = ShoppingPriceView.Prices(
            origin = originalPrice?.text,
            discount = discountPrice?.text,
            benefit = benefitPrice?.text,
            delivery = delivery?.text,
            installation = installation?.text
        )
        priceView.bindPrices(prices, isDarkMode)
        benefitPriceText = resolvedAdForTemplate.nativeMeta?.productInfo?.text
        // When there is no product info text or no deferred price, the price view is bound at once
        // without a response. Otherwise the binding waits for bindResponse.
        if (benefitPriceText.isNullOrBlank() || resolvedAdForTemplate.deferredBenefitPrice == null) {
            priceView.bindBenefitPrice(null, benefitPriceText) // Bind without a response when no benefit price can be loaded
        }

        // The price2 asset is tied to the discount price view, and the discount percent view is
        // registered only when both price2 and discount exist.
        if (benefitPrice != null) {
            nativeAdView.setExtraTextView(KEY_PRICE2, priceView.getDiscountPriceView())
        }

        if (benefitPrice != null && discountPrice != null) {
            nativeAdView.setExtraTextView(KEY_DISCOUNT, priceView.getDiscountPercentView())
        }

        if (originalPrice != null) {
            nativeAdView.setExtraTextView(KEY_PRICE, priceView.getOriginalPriceView())
        }

        if (delivery != null) {
            nativeAdView.setExtraTextView(KEY_DELIVERY_FEE, priceView.getDeliveryFeeView())
        }
        if (installation != null) {
            nativeAdView.setExtraTextView(KEY_INSTALLATION_FEE, priceView.getInstallationFeeView())
        }

        badgeView.isVisible = false
        if (badge != null) {
            badgeView.isVisible = true
            badgeView.text = badge.text

            // Colors from the label option win. Otherwise dark or light resource colors are used
            // for the text and border.
            val labelOption = badge.labelOption
            val textColor = labelOption.getTextColor(context) ?: colorFromRes(
                if (isDarkMode) R.color.gfp__ad__shopping_nda_label_badge_text_color_dark
                else R.color.gfp__ad__shopping_nda_label_badge_text_color_light
            )
            val borderColor = labelOption.getBorderColor(context) ?: colorFromRes(
                if (isDarkMode) R.color.gfp__ad__bon_ui_extended_main_ad_orange_red_dark
                else R.color.gfp__ad__bon_ui_extended_main_ad_orange_red_light
            )

            badgeView.setTextColor(textColor)
            badgeView.setBorderColor(borderColor)
            nativeAdView.setExtraTextView(KEY_LABEL_TEXT, badgeView)
        }

        overlayBadgeView.isVisible = false
        if (overlayBadge != null) {
            overlayBadgeView.isVisible = true
            overlayBadgeView.text = overlayBadge.text

            // The overlay text falls back to static white, and the background falls back to a dark
            // or light resource color.
            val labelOption = overlayBadge.labelOption
            val textColor =
                labelOption.getTextColor(context) ?: colorFromRes(R.color.gfp__ad__bon_ui_foreground_static_white)
            val backgroundColor =
                labelOption.getBgColor(context) ?: if (isDarkMode) {
                    colorFromRes(R.color.gfp__ad__shopping_nda_overlay_badge_color_dark)
                } else {
                    colorFromRes(R.color.gfp__ad__shopping_nda_overlay_badge_color_light)
                }
            overlayBadgeView.setTextColor(textColor)
            overlayBadgeView.setBackgroundColor(backgroundColor)
        }
    }

    /**
     * Collects the image description, overlay badge, title, prices and badge in visual order,
     * drops blank pieces and joins the rest with single spaces.
     */
    override fun accessibilityText(): CharSequence {
        return listOf(
            mediaView.contentDescription,
            overlayBadgeView.visibleText(),
            productView.visibleText(),
            priceView.contentDescription,
            badgeView.visibleText()
        ).filterNot { it.isNullOrBlank() }.joinToString(" ")
    }

    companion object {
        /**
         * Per-style base sizes in dp, returned by adStyleHeight and used both as the media base
         * and as the case's top height.
         */
        private const val WIDTH_STYLE_1_2 = 156f
        private const val WIDTH_STYLE_3 = 177f

        private const val SPACE_10 = 10f
        private const val SPACE_15 = 15f
        private const val SPACE_20 = 20f
        private const val SPACE_40 = 40f

        /**
         * The same line spacing extra that create uses to count title lines.
         */
        private val PRODUCT_LINE_SPACING_RES = R.dimen.gfp__ad__shopping_product_line_spacing_extra

        private const val SPACE_4_A = 4f
        private const val SPACE_14_A = 14f
        private const val SPACE_20_A = 20f
        private const val SPACE_22_A = 22f

        private const val SPACE_4_B = 4f
        private const val SPACE_18_A = 18f
        private const val SPACE_2 = 2f
        private const val SPACE_14_B = 14f

        private const val SPACE_18_B = 18f
        private const val TEXT_12 = 12f
        private const val SPACE_4_C = 4f
        private const val SPACE_6_A = 6f

        private const val SPACE_22_B = 22f
        private const val TEXT_12_B = 12f
        private const val SPACE_6_B = 6f
        private const val SPACE_8 = 8f

        /**
         * Asset keys, used both to read assets from the resolved ad and to register extra text
         * views.
         */
        private const val KEY_DISCOUNT = "discount"
        private const val KEY_PRICE = "price"
        private const val KEY_PRICE2 = "price2"
        private const val KEY_LABEL_TEXT = "labeltext"
        private const val KEY_OVERLAY_BADGE = "overlaybadge"
        private const val KEY_DELIVERY_FEE = "deliveryfee"
        private const val KEY_INSTALLATION_FEE = "installationfee"

        /**
         * Runs before binding to predict the layout. Title lines are counted with a 15.5 sp paint,
         * the same size measureAllChildrenWithRatio applies, so the predicted line count matches
         * the rendered title.
         */
        @JvmStatic
        fun create(viewGroup: ViewGroup, resolvedAd: ResolvedAd): RmShoppingNdaCase {
            val context = viewGroup.context
            val adStyleSlotsType = resolvedAd.adStyleSlotsType
            // Without a positive ad width, the style's dp size is converted to pixels, with 0.5
            // added before conversion.
            val width = resolvedAd.size?.width?.toInt()?.takeIf { it > 0 }
                ?: DeviceUtils.dpToPixels(context, adStyleHeight(adStyleSlotsType) + 0.5f)
            // The margin in pixels is scaled by width over the style size in pixels, then
            // truncated and taken off both sides, as in measurement.
            val contentWidth = width - (context.resources.getDimension(R.dimen.gfp__ad__rm_content_horizontal_margin) *
                width / DeviceUtils.dpToPixels(context, adStyleHeight(adStyleSlotsType))).toInt() * 2
            val textMeasurementParams = TextViewUtils.toTextMeasurementParams(NasTextView(context)).copy(
                textPaint = TextPaint().apply {
                    textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15.5f, context.resources.displayMetrics)
                },
                contentWidth = contentWidth,
                lineSpacingExtra = context.resources.getDimension(PRODUCT_LINE_SPACING_RES)
            )
            // Lines are capped at 2, and a missing title gives 0, which hides the title height in
            // the case.
            val lineCount = resolvedAd.getAsset("title")?.text?.let { title ->
                TextViewUtils.getTextLineCount(textMeasurementParams, title).coerceAtMost(2)
            } ?: 0
            val benefitPrice = resolvedAd.getAsset(KEY_PRICE2)
            val originalPrice = resolvedAd.getAsset(KEY_PRICE)
            val deliveryFee = resolvedAd.getAsset(KEY_DELIVERY_FEE)
            val installationFee = resolvedAd.getAsset(KEY_INSTALLATION_FEE)
            val badge = resolvedAd.getAsset(KEY_LABEL_TEXT)
            return RmShoppingNdaCase(
                adStyleSlotsType = adStyleSlotsType,
                productLineCount = lineCount,
                hasOriginalPrice = originalPrice != null,
                hasPrice = benefitPrice != null,
                hasBestOfferPrice = hasBestOfferPrice(resolvedAd, benefitPrice?.text),
                hasDeliveryFee = deliveryFee != null,
                hasInstallationFee = installationFee != null,
                hasBadge = badge != null,
            )
        }

        /**
         * Returns 156 for the two slide types, 177 for COLLECTION_2, and throws
         * IllegalArgumentException for anything else, including null.
         */
        private fun adStyleHeight(adStyleSlotsType: AdStyleSlotsType?): Float {
            return when (adStyleSlotsType) {
                AdStyleSlotsType.SLIDE_HORIZONTAL_1,
                AdStyleSlotsType.SLIDE_HORIZONTAL_RETAIL_MEDIA -> WIDTH_STYLE_1_2

                AdStyleSlotsType.COLLECTION_2 -> WIDTH_STYLE_3

                else -> throw IllegalArgumentException("Invalid RmShoppingNdaCase adStyleSlotsType: $adStyleSlotsType")
            }
        }

        /**
         * Returns false without product info text or a deferred price. It returns true while the
         * deferred price is still pending, which reserves the best-offer row. Once complete, a
         * failing result becomes null through runCatching. The row counts only if the static
         * bindBenefitPrice returns non-null for that result. bindResponse checks this prediction
         * against the bound price view.
         */
        private fun hasBestOfferPrice(resolvedAd: ResolvedAd, discountPriceText: CharSequence?): Boolean {
            val benefitPriceText = resolvedAd.nativeMeta?.productInfo?.text
            if (benefitPriceText.isNullOrBlank()) {
                return false
            }

            val deferredBenefitPrice = resolvedAd.deferredBenefitPrice ?: return false
            if (!deferredBenefitPrice.isComplete) {
                return true
            }

            val benefitPriceResponse = runCatching {
                deferredBenefitPrice.getResult()
            }.getOrNull()

            return ShoppingPriceView.bindBenefitPrice(
                response = benefitPriceResponse,
                benefitPriceText = benefitPriceText,
                discountPriceText = discountPriceText
            ) != null
        }
    }
}
