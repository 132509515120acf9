/*
 * Builds and fills a shopping search native ad: a square product image on top with an optional
 * label over its corner, then stacked rows for the title, discount and price, delivery and
 * installation fees, a store row (icon, name, badge) and a row of small badges. Factory.create
 * measures the title and checks which assets exist to build a ShoppingSearchCase, whose dp heights
 * are exposed through SlotNativeTemplateView.AspectRatioCase. renderTemplate first hides every
 * slot, then binds each slot whose asset exists and registers it with the GfpNativeAdView.
 * measureAllChildrenWithRatio then sizes the children against the given width, and onLayout stacks
 * the visible rows using a running bottom edge. The dark-mode flag stored by renderTemplate is
 * read while measuring, and the star badge spans expect the text that renderTemplate formats.
 */
package com.naver.gfpsdk.internal.mediation.nda.nativead.template.slot

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.text.Spannable
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.naver.ads.NasLogger
import com.naver.ads.image.ImageCallback
import com.naver.ads.image.ImageLoader
import com.naver.ads.image.ImageRequest
import com.naver.ads.ui.CenteredImageSpan
import com.naver.ads.ui.NasFrameLayout
import com.naver.ads.ui.NasImageView
import com.naver.ads.ui.NasTextView
import com.naver.ads.util.DeviceUtils
import com.naver.ads.util.MeasureUtils
import com.naver.ads.util.TextViewUtils
import com.naver.gfpsdk.GfpMediaView
import com.naver.gfpsdk.GfpNativeAdView
import com.naver.gfpsdk.internal.DensityConverter
import com.naver.gfpsdk.internal.mediation.nativead.LabelResource
import com.naver.gfpsdk.internal.mediation.nativead.SlotResolvedAd
import com.naver.gfpsdk.mediation.nda.R

/**
 * 쇼핑 검색광고 네이티브 미디어 템플릿 레이아웃입니다.
 *
 * - 이미지를 1:1 비율로 노출합니다
 * - 네이티브 광고 소재에 따라 텍스트 라인이 변경됩니다
 * - 광고 소재에 따라 뱃지들이 추가됩니다.
 */
@SuppressLint("ViewConstructor")
internal class ShoppingSearchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SlotNativeTemplateView<ShoppingSearchView.ShoppingSearchCase>(context, attrs, defStyleAttr), DensityConverter {

    /**
     * Holds the case builder, the dp sizes used while measuring and laying out, and the asset keys
     * that are read with getTextAsset and also used as extra-view keys on GfpNativeAdView.
     */
    companion object Factory {

        /**
         * Predicts the layout case before any view exists, so it repeats part of the later
         * measuring. The title is measured at 16.5sp with the product line spacing on a content
         * width. That width is the slot width, or 177.5dp when the slot width is missing or not
         * above zero, minus the content margin scaled by width / 177dp on each side. For example,
         * with a 12px margin, a 354px width and 177dp = 354px, this gives 354 - 12 * 2 = 330px.
         */
        @JvmStatic
        fun create(viewGroup: ViewGroup, resolvedAd: SlotResolvedAd): ShoppingSearchCase? {
            val context = viewGroup.context
            // Zero or negative slot widths fall back to the dp default, so the scale below never
            // divides a zero width.
            val width =
                resolvedAd.slotSize?.width?.toInt()?.takeIf { it > 0 } ?: DeviceUtils.dpToPixels(context, 177.5f)
            // The multiply and divide happen in Float, and only the per-side margin is truncated
            // to Int before doubling, so both sides lose the same fraction.
            val contentWidth = width - (context.resources.getDimension(R.dimen.gfp__ad__content_horizontal_margin) *
                width / DeviceUtils.dpToPixelsAsFloat(context, DEFAULT_WIDTH_DP)).toInt() * 2

            // Starts from a fresh NasTextView's measurement settings and overrides only paint
            // size, width and line spacing. This keeps the line count in step with what
            // productView shows after measureAllChildrenWithRatio applies the same 16.5sp size.
            val textMeasurementParams = TextViewUtils.toTextMeasurementParams(NasTextView(context)).copy(
                textPaint = TextPaint().apply {
                    textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16.5f, context.resources.displayMetrics)
                },
                width = contentWidth,
                lineSpacingExtra = context.resources.getDimension(PRODUCT_LINE_SPACING_EXTRA)
            )

            val productTextView = resolvedAd.getTextAsset("title")
            // A missing title or null text yields 0 lines, which later hides productView. Longer
            // titles are capped at 2, matching productView.maxLines in measuring.
            val productLineCount = productTextView?.text?.let { text ->
                val lines = TextViewUtils.getTextLineCount(textMeasurementParams, text)
                lines.coerceAtMost(2)
            } ?: 0

            val hasPrice = resolvedAd.getTextAsset("body") != null
            val hasDeliveryFee = resolvedAd.getTextAsset("deliveryfee") != null
            val hasInstallationFee = resolvedAd.getTextAsset("installationfee") != null
            val hasStore = resolvedAd.getTextAsset("advertiser") != null
            // Any one of star, purchase, review or zzim turns on the badge row height. A star
            // asset alone counts here, even though renderTemplate shows the star badge only when
            // starcount is also present.
            val hasBadge = listOf(
                resolvedAd.getTextAsset("star"),
                resolvedAd.getTextAsset("purchase"),
                resolvedAd.getTextAsset("review"),
                resolvedAd.getTextAsset("zzim")
            ).any { it != null }

            return ShoppingSearchCase(
                productLineCount = productLineCount,
                hasPrice = hasPrice,
                hasDeliveryFee = hasDeliveryFee,
                hasInstallationFee = hasInstallationFee,
                hasStore = hasStore,
                hasBadge = hasBadge
            )
        }

        private val LOG_TAG = ShoppingSearchView::class.java.simpleName

        private const val DEFAULT_WIDTH_DP = 177f

        private const val ICON_MARGIN_DP = 8f

        private const val BADGE_PADDING_DP = 2f

        private const val TEXT_SIZE_SMALL_DP = 12f

        private const val MEDIA_TOP_MARGIN_DP = 8f

        private const val BADGE_TOP_MARGIN_DP = 6f

        private const val LABEL_MARGIN_DP = 8f

        private const val PRODUCT_HEIGHT_DP = 22f

        private const val DELIVERY_FEE_HEIGHT_DP = 15f

        private const val VERTICAL_MARGIN_DP = 4f

        private const val STORE_ICON_SIZE_DP = 16f

        private const val PRODUCT_LINE_HEIGHT_DP = 21f

        private const val PRODUCT_TWO_LINE_HEIGHT_DP = 42f

        private val PRODUCT_LINE_SPACING_EXTRA = R.dimen.gfp__ad__shopping_product_line_spacing_extra

        private const val BADGE_HEIGHT_DP = 18f

        private const val TEXT_SIZE_DP = 16f

        private const val ONE_DP = 1f

        private const val PRICE_TEXT_SIZE_DP = 13f

        private const val STORE_ROW_HEIGHT_DP = 20f

        private const val STAR_PADDING_DP = 4f

        private const val STORE_ROW_HEIGHT_TEXT_SIZE_DP = 15f

        private const val STORE_ICON_CONTAINER_SIZE_DP = 20f

        private const val ICON_PADDING_DP = 4f

        private const val BADGE_OFFSET_DP = 2f

        private const val BADGE_HORIZONTAL_GAP_DP = 4f

        private const val STORE_BADGE_VERTICAL_PADDING_DP = 2f

        private const val BADGE_TEXT_SIZE_DP = 11f

        private const val BADGE_ROW_HEIGHT_DP = 18f

        private const val PRODUCT_BADGE_MARGIN_TOP_DP = 8f

        private const val BADGE_TEXT_SIZE_SMALL_DP = 12f

        private const val BADGE_HORIZONTAL_PADDING_DP = 4f

        private const val BADGE_SPACING_DP = 4f

        private const val STAR_TEXT_SIZE_SMALL_DP = 11f

        private const val STAR_VERTICAL_OFFSET_DP = -0.5f

        private const val STAR_AD_ICON_SIZE_DP = 3f

        private const val DOT_HORIZONTAL_SPACING_DP = 2f

        /**
         * "{star}" is six characters, so after formatting it fills indexes 0..6 and the rating
         * starts at 6. Both star spans and colour spans rely on this. The two %s receive the star
         * text and then the star count text.
         */
        private const val STAR_COUNT_FORMAT = "{star}%s{dot}%s"

        private const val DISCOUNT_KEY = "discount"
        private const val LABEL_TEXT_KEY = "labeltext"
        private const val NEW_PRODUCT_KEY = "newproduct"
        private const val STAR_KEY = "star"
        private const val STAR_COUNT_KEY = "starcount"
        private const val OFFICIAL_KEY = "official"
        private const val REVIEW_KEY = "review"
        private const val ZZIM_KEY = "zzim"
        private const val PURCHASE_KEY = "purchase"
        private const val DELIVERY_FEE_KEY = "deliveryfee"
        private const val INSTALLATION_FEE_KEY = "installationfee"
    }

    /**
     * The child views below are bound once in init from the inflated layout. renderTemplate
     * changes their content and visibility on every render.
     */
    private val mediaContainer: NasFrameLayout
    private val mediaView: GfpMediaView
    private val labelView: NasTextView
    private val productView: NasTextView
    private val discountView: NasTextView
    private val priceView: NasTextView
    private val deliveryFeeIconView: NasImageView
    private val deliveryFeeView: NasTextView
    private val installationFeeView: NasTextView
    private val storeIconContainer: NasFrameLayout
    private val storeIconView: NasImageView
    private val storeIconDimmedView: View
    private val storeTextView: NasTextView
    private val storeBadgeView: NasTextView
    private val purchaseBadgeView: NasTextView
    private val starBadgeView: NasTextView
    private val reviewBadgeView: NasTextView
    private val saveBadgeView: NasTextView
    /**
     * Set by renderTemplate and read in measureAllChildrenWithRatio to pick the light or dark
     * rating dot, so rendering must come before measuring for the dot to match the theme.
     */
    private var isDarkMode = false

    /**
     * Inflates the template into this view itself, so every findViewById below needs its id in
     * gfp__ad__shopping_search_view.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.gfp__ad__shopping_search_view, this)
        mediaContainer = findViewById(R.id.media_container)
        mediaView = findViewById(R.id.media)
        labelView = findViewById(R.id.label)
        productView = findViewById(R.id.product)
        discountView = findViewById(R.id.discount)
        priceView = findViewById(R.id.price)
        deliveryFeeIconView = findViewById(R.id.delivery_fee_icon)
        deliveryFeeView = findViewById(R.id.delivery_fee)
        installationFeeView = findViewById(R.id.installation_fee)
        storeIconContainer = findViewById(R.id.store_icon_container)
        storeIconView = findViewById(R.id.store_icon)
        storeIconDimmedView = findViewById(R.id.store_icon_dimmed_view)
        storeTextView = findViewById(R.id.store_text)
        storeBadgeView = findViewById(R.id.store_badge)
        purchaseBadgeView = findViewById(R.id.purchase_badge)
        starBadgeView = findViewById(R.id.star_badge)
        reviewBadgeView = findViewById(R.id.review_badge)
        saveBadgeView = findViewById(R.id.save_badge)
    }

    /**
     * The list order (purchase, star, review, save) is the left-to-right order in the badge row.
     * onLayout hides badges from the end of this list when they run past the media width.
     */
    fun getBadgeViews(): List<NasTextView> {
        return listOf(purchaseBadgeView, starBadgeView, reviewBadgeView, saveBadgeView)
    }

    /**
     * Makes the view visible and applies the label text and styling. Text colour comes from the
     * label option first, then defaultTextColor, then the view's current colour. Bold, background
     * and border are only applied when the option provides them, so otherwise the view keeps the
     * values it already has.
     */
    private fun bindLabel(view: NasTextView, label: LabelResource, defaultTextColor: Int? = null) {
        val isTextBold = label.toLabelOption().isBold(view.context) == true
        val textColor = label.toLabelOption().getTextColor(view.context)
        val bgColor = label.toLabelOption().getBgColor(view.context)
        val borderColor = label.toLabelOption().getBorderColor(view.context)
        view.visibility = View.VISIBLE
        view.text = label.text
        if (isTextBold) {
            view.setTypeface(null, Typeface.BOLD)
        }
        view.setTextColor(textColor ?: defaultTextColor ?: view.currentTextColor)
        if (bgColor != null) {
            view.setBackgroundColor(bgColor)
        }
        if (borderColor != null) {
            view.setBorderColor(borderColor)
        }
    }

    // Converts the value to pixels and applies the given scale factor.
    private fun Float.toScaledPx(scaleFactor: Float): Float {
        // sp2pxF comes from DensityConverter. Scaling by width / base width keeps offsets
        // proportional when the ad is wider or narrower than its base size.
        return this@ShoppingSearchView.sp2pxF(this) * scaleFactor
    }

    /**
     * Children are measured in the order their sizes depend on each other: media, label, title,
     * discount before price, delivery, store icon and badge before store name, then badges. Most
     * text views use measureAtMost to find their wrapped width and then measureExactly to pin that
     * width to a fixed row height.
     */
    override fun measureAllChildrenWithRatio(widthSize: Int, heightSize: Int) {
        // For example, a 540px width against a 354px base gives a scale of about 1.525. The media
        // is then re-derived as about 540px square, so the image always spans the full width.
        val scaleFactor = widthSize.toFloat() / baseWidthInPixels
        val mediaSizePx = (baseWidthInPixels * scaleFactor).toInt()
        MeasureUtils.measureExactly(mediaContainer, mediaSizePx, mediaSizePx)

        val labelTextPaddingH = dp2px(8f)
        val labelTextPaddingV = dp2px(6f)
        with(labelView) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sp2pxF(12f))
            setPadding(labelTextPaddingH, labelTextPaddingV, labelTextPaddingH, labelTextPaddingV)
            // The label is capped at the media width minus one horizontal padding and then pinned
            // to its own measured size.
            MeasureUtils.measureAtMost(this, mediaSizePx - labelTextPaddingH, heightSize)
            MeasureUtils.measureExactly(this, measuredWidth, measuredHeight)
        }

        val contentWidth =
            widthSize - (getDimension(R.dimen.gfp__ad__content_horizontal_margin) * scaleFactor).toInt() * 2
        val productTextSize = sp2pxF(16.5f)
        // A null case (no case set yet) and a count of 0 both give height 0, so the title row
        // takes no space. 1 line gives 21dp and 2 lines give 42dp.
        val productHeight = when (aspectRatioCase?.productLineCount) {
            1 -> dp2px(PRODUCT_LINE_HEIGHT_DP)
            2 -> dp2px(PRODUCT_TWO_LINE_HEIGHT_DP)
            else -> 0 //숨김
        }

        productView.maxLines = aspectRatioCase?.productLineCount ?: 0
        productView.setTextSize(TypedValue.COMPLEX_UNIT_PX, productTextSize)
        MeasureUtils.measureExactly(productView, contentWidth, productHeight)

        val priceTextSize = sp2pxF(15f)
        val priceHeight = dp2px(PRODUCT_HEIGHT_DP)
        val horizontalSpacing = dp2px(VERTICAL_MARGIN_DP)
        discountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, priceTextSize)
        MeasureUtils.measureAtMost(discountView, contentWidth, priceHeight)
        MeasureUtils.measureExactly(discountView, discountView.measuredWidth, priceHeight)
        // The discount sits to the left of the price, so the price only gets the remaining width.
        // For example, 330px content with a 60px discount and an 8px gap leaves the price at most
        // 262px.
        val availablePriceWidth =
            if (discountView.isVisible && discountView.measuredWidth > 0) contentWidth - discountView.measuredWidth - horizontalSpacing else contentWidth
        priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, priceTextSize)
        MeasureUtils.measureAtMost(priceView, availablePriceWidth, priceHeight)
        MeasureUtils.measureExactly(priceView, priceView.measuredWidth, priceHeight)

        val deliveryRowHeight = dp2px(18f)
        val iconSize = dp2px(16f)
        val deliveryTextSize = sp2pxF(PRICE_TEXT_SIZE_DP)
        val iconGap = dp2px(ONE_DP)
        // The delivery text shares its row with the 16dp icon and a 1dp gap. The installation fee
        // has no icon and gets the full content width.
        val deliverTextWidth = contentWidth - iconSize - iconGap
        deliveryFeeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, deliveryTextSize)
        installationFeeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, deliveryTextSize)
        MeasureUtils.measureExactly(deliveryFeeIconView, iconSize, iconSize)
        MeasureUtils.measureAtMost(deliveryFeeView, deliverTextWidth, heightSize)
        MeasureUtils.measureExactly(deliveryFeeView, deliveryFeeView.measuredWidth, deliveryRowHeight)
        MeasureUtils.measureAtMost(installationFeeView, contentWidth, heightSize)
        MeasureUtils.measureExactly(installationFeeView, installationFeeView.measuredWidth, deliveryRowHeight)

        val verticalMargin = sp2pxF(VERTICAL_MARGIN_DP)
        val storeRowHeight = dp2px(STORE_ROW_HEIGHT_DP)
        val iconContainerSize = dp2px(STORE_ICON_CONTAINER_SIZE_DP)
        val badgePadding = dp2px(BADGE_PADDING_DP)
        val horizontalPadding = dp2px(VERTICAL_MARGIN_DP)
        val verticalPadding = dp2px(BADGE_PADDING_DP)
        storeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp2pxF(STORE_ROW_HEIGHT_TEXT_SIZE_DP))
        storeBadgeView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        storeBadgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp2pxF(STAR_TEXT_SIZE_SMALL_DP))
        MeasureUtils.measureExactly(storeIconContainer, iconContainerSize, iconContainerSize)
        // The badge height is capped at the 20dp store row minus 2dp padding above and below, so
        // it fits the row once onLayout drops it by 2dp.
        MeasureUtils.measureAtMost(storeBadgeView, contentWidth, storeRowHeight - badgePadding * 2)
        val availableStoreTextWidth = contentWidth - storeBadgeView.measuredWidth - storeIconContainer.measuredWidth
        // A 4sp gap is removed for each of the icon container and badge whose measured width is
        // above zero. For example, 330px content with a 40px badge and a 40px icon leaves 250px,
        // minus two 8px gaps, giving 234px for the store name.
        MeasureUtils.measureAtMost(
            storeTextView,
            (availableStoreTextWidth - verticalMargin *
                listOf(storeIconContainer.measuredWidth, storeBadgeView.measuredWidth).count { it > 0 }).toInt(),
            heightSize
        )
        MeasureUtils.measureExactly(storeTextView, storeTextView.measuredWidth, storeRowHeight)

        val badgeHeight = dp2px(BADGE_HEIGHT_DP)
        val badgeHorizontalPadding = dp2px(BADGE_HORIZONTAL_GAP_DP)
        // Every badge gets a 4dp side padding and 12sp text and is pinned to an 18dp height. The
        // star badge is measured again below after its image spans are added.
        getBadgeViews().forEach { badge ->
            badge.setPadding(badgeHorizontalPadding, badge.paddingTop, badgeHorizontalPadding, badge.paddingBottom)
            badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp2pxF(TEXT_SIZE_SMALL_DP))
            MeasureUtils.measureAtMost(badge, contentWidth, heightSize)
            MeasureUtils.measureExactly(badge, badge.measuredWidth, badgeHeight)
        }

        with(starBadgeView) {
            val starIconSize = dp2px(STAR_TEXT_SIZE_SMALL_DP)
            val starIconVerticalOffset = dp2px(STAR_VERTICAL_OFFSET_DP)
            val starIconAdSize = dp2px(STAR_AD_ICON_SIZE_DP)
            val starIconPadding = sp2pxF(BADGE_OFFSET_DP)
            (text as Spannable).takeIf { starBadgeView.isVisible }?.apply {
                // Draws the star icon (11dp square, nudged by the vertical offset) in place of the
                // six "{star}" characters, with padding on its right.
                val starDrawable = CenteredImageSpan(
                    context,
                    R.drawable.gfp__ad__badge_rating_star,
                    Rect(0, 0, starIconSize, starIconSize),
                    PointF(0f, starIconVerticalOffset.toFloat()),
                    0f,
                    starIconPadding
                )
                setSpan(
                    starDrawable,
                    0,
                    6,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                // Uses the isDarkMode flag stored by renderTemplate. A measure that runs before
                // the first render uses the light dot.
                val dotDrawableIcon = if (isDarkMode) {
                    R.drawable.gfp__ad__badge_rating_dot_dark
                } else {
                    R.drawable.gfp__ad__badge_rating_dot_light
                }
                val dotDrawable = CenteredImageSpan(
                    context,
                    dotDrawableIcon,
                    Rect(0, 0, starIconAdSize, starIconAdSize),
                    null,
                    starIconPadding,
                    starIconPadding
                )
                // The five-character "{dot}" placeholder follows the rating: "4.8" with count
                // "1,234" gives "{star}4.8{dot}1,234", with the dot at 9..14.
                val dotStart = indexOf("{dot}")
                setSpan(
                    dotDrawable,
                    dotStart,
                    dotStart + 5,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            // Measured again because the image spans replace placeholder text with icons of a
            // different width than the letters.
            MeasureUtils.measureAtMost(starBadgeView, contentWidth, heightSize)
            MeasureUtils.measureExactly(starBadgeView, starBadgeView.measuredWidth, badgeHeight)
        }
    }

    /**
     * Places children top-down using the sizes from measuring. currentOffset is the left edge of
     * the text column, and currentBottom tracks the bottom of the last visible row so hidden rows
     * take no vertical space.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val scaleFactor: Float = measuredWidthInDp / baseWidthInDp

        val verticalSpacing = dp2px(BADGE_PADDING_DP)
        val mediaBottomMargin = dp2px(MEDIA_TOP_MARGIN_DP)

        mediaContainer.layoutAt(0, 0)

        // The label sits inside the image's top-left corner, inset by 8 scaled px on both axes.
        val labelPadding = ICON_MARGIN_DP.toScaledPx(scaleFactor).toInt()
        labelView.layoutAt(
            labelPadding,
            labelPadding
        )

        // The content margin scaled to the current width. This is the same inset used for
        // contentWidth in measuring.
        var currentOffset = ((getDimension(R.dimen.gfp__ad__content_horizontal_margin) * scaleFactor).toInt())
        productView.layoutAt(
            currentOffset,
            mediaContainer.bottom + mediaBottomMargin
        )

        // bottom of the last visible row
        var currentBottom = if (productView.isVisible) productView.bottom else mediaContainer.bottom +
            (mediaBottomMargin - verticalSpacing)

        // When the title is hidden, currentBottom was set 2dp above media bottom + 8dp, so the
        // price still starts 8dp below the media. For example, with a media bottom of 540, a 16px
        // margin and 4px spacing, the price starts at 540 + 12 + 4 = 556.
        val priceTop = currentBottom + verticalSpacing
        // Shifts the discount by the baseline difference so both texts share a baseline. For
        // example, a price baseline of 30 and a discount baseline of 26 put the discount 4px lower
        // than the price top. The else branch gives the same value as adding zero.
        val baselineDiff = priceView.baseline - discountView.baseline
        val discountTop = if (baselineDiff != 0) {
            priceTop + baselineDiff
        } else {
            priceTop
        }
        discountView.layoutAt(currentOffset, discountTop)

        // Matches the width removed for the discount in measuring, so the price starts right after
        // the discount plus the 4dp gap.
        val discountOffset = if (discountView.isVisible && discountView.measuredWidth > 0) {
            discountView.measuredWidth + dp2px(VERTICAL_MARGIN_DP)
        } else {
            0
        }

        priceView.layoutAt(currentOffset + discountOffset, priceTop)

        if (priceView.isVisible) {
            currentBottom = priceView.bottom
        }

        val deliveryTop = currentBottom + verticalSpacing
        val iconGap = dp2px(ONE_DP)
        deliveryFeeIconView.layoutAt(currentOffset, deliveryTop)
        // The delivery text starts 1dp right of the icon, matching the width reserved for it in
        // measuring.
        deliveryFeeView.layoutAt(deliveryFeeIconView.right + iconGap, deliveryTop)

        if (deliveryFeeView.isVisible) {
            currentBottom = deliveryFeeView.bottom
        }

        installationFeeView.layoutAt(currentOffset, currentBottom + verticalSpacing)

        if (installationFeeView.isVisible) {
            currentBottom = installationFeeView.bottom
        }

        // The store row uses a 4dp gap instead of the 2dp spacing between the rows above.
        val storeTop = currentBottom + dp2px(VERTICAL_MARGIN_DP)
        val horizontalMargin = dp2px(VERTICAL_MARGIN_DP)
        // 아이콘 컨테이너와 텍스트 너비 합산
        val storeTextOffset = currentOffset +
            if (storeIconContainer.measuredWidth > 0) storeIconContainer.measuredWidth + horizontalMargin else 0
        val storeBadgeOffset = storeTextOffset +
            if (storeTextView.measuredWidth > 0) storeTextView.measuredWidth + horizontalMargin else 0
        storeIconContainer.layoutAt(currentOffset, storeTop)
        storeTextView.layoutAt(storeTextOffset, storeTop)
        val badgeTopMargin = dp2px(BADGE_PADDING_DP)
        // Dropped 2dp so the badge, up to 16dp tall, sits centred in the 20dp store row.
        storeBadgeView.layoutAt(storeBadgeOffset, storeTop + badgeTopMargin)

        // Only the store name advances the bottom edge. A store row that shows just an icon or
        // badge does not push the badge row down.
        if (storeTextView.isVisible) {
            currentBottom = storeTextView.bottom
        }

        // Badges start 8dp below the last visible row.
        val badgeTop = currentBottom + dp2px(PRODUCT_BADGE_MARGIN_TOP_DP)

        val horizontalSpacing = dp2px(VERTICAL_MARGIN_DP)
        // Badges are placed left to right with a 4dp gap after each non-empty one. A badge whose
        // right edge would pass the media width is set GONE here, during layout. Its width is
        // still added, so every later badge also overflows and is hidden. For example, with a
        // 540px width starting at 24, badges of 200 and 150 fit but a third of 180 starting at 390
        // reaches 570 and is hidden.
        getBadgeViews().forEach { badge ->
            badge.layoutAt(currentOffset, badgeTop)
            if (currentOffset + badge.measuredWidth > mediaContainer.measuredWidth) {
                badge.visibility = View.GONE
            }
            currentOffset += badge.measuredWidth + if (badge.measuredWidth > 0) horizontalSpacing else 0
        }
    }

    /**
     * Rebuilds the view for one ad. Each slot is set GONE and then made visible by bindLabel only
     * when its asset exists, so a reused view keeps no rows from the previous ad. Each bound view
     * is registered with the GfpNativeAdView under its standard role or its extra-text key.
     */
    @SuppressLint("SetTextI18n")
    override fun renderTemplate(
        nativeAdView: GfpNativeAdView,
        resolvedAdForTemplate: SlotResolvedAd,
        isDarkMode: Boolean,
        isMediaOverlayDimEnabled: Boolean
    ) {
        this.isDarkMode = isDarkMode
        // This fallback colour is only passed for the title. Other labels without a colour keep
        // their current text colour.
        val defaultTextColor = if (isDarkMode) {
            ContextCompat.getColor(context, R.color.gfp__ad__bon_ui_neutral_foreground_subtle_1_dark)
        } else {
            ContextCompat.getColor(context, R.color.gfp__ad__bon_ui_neutral_foreground_subtle_1_light)
        }
        val mainImage = resolvedAdForTemplate.getImageAsset("main_image")
        val newProductIcon = resolvedAdForTemplate.getTextAsset(NEW_PRODUCT_KEY)
        val labelText = resolvedAdForTemplate.getTextAsset(LABEL_TEXT_KEY)
        val product = resolvedAdForTemplate.getTextAsset("title")
        val discount = resolvedAdForTemplate.getTextAsset(DISCOUNT_KEY)
        val price = resolvedAdForTemplate.getTextAsset("body")
        val deliveryFee = resolvedAdForTemplate.getTextAsset(DELIVERY_FEE_KEY)
        val installationFee = resolvedAdForTemplate.getTextAsset(INSTALLATION_FEE_KEY)
        val store = resolvedAdForTemplate.getTextAsset("advertiser")
        val storeIcon = resolvedAdForTemplate.getImageAsset("icon")
        val official = resolvedAdForTemplate.getTextAsset(OFFICIAL_KEY)
        val star = resolvedAdForTemplate.getTextAsset(STAR_KEY)
        val starCount = resolvedAdForTemplate.getTextAsset(STAR_COUNT_KEY)
        val purchase = resolvedAdForTemplate.getTextAsset(PURCHASE_KEY)
        val review = resolvedAdForTemplate.getTextAsset(REVIEW_KEY)
        val zzim = resolvedAdForTemplate.getTextAsset(ZZIM_KEY)

        nativeAdView.mediaView = mediaView.apply {
            contentDescription = mainImage?.getImageAdDescription()
        }

        // The new-product and label-text assets share one view. When both exist, label text is
        // bound second, so its text wins, and the view is registered under both keys.
        labelView.visibility = View.GONE
        newProductIcon?.let {
            bindLabel(labelView, it)
            nativeAdView.setExtraTextView(NEW_PRODUCT_KEY, labelView)
        }
        labelText?.let {
            bindLabel(labelView, it)
            nativeAdView.setExtraTextView(LABEL_TEXT_KEY, labelView)
        }

        productView.visibility = View.GONE
        product?.let {
            bindLabel(productView, it, defaultTextColor)
            nativeAdView.titleView = productView
        }
        discountView.visibility = View.GONE
        discount?.let {
            bindLabel(discountView, it)
            nativeAdView.setExtraTextView(DISCOUNT_KEY, discountView)
        }
        priceView.visibility = View.GONE
        price?.let {
            bindLabel(priceView, it)
            nativeAdView.bodyView = priceView
        }
        deliveryFeeIconView.visibility = View.GONE
        deliveryFeeView.visibility = View.GONE
        deliveryFee?.let {
            deliveryFeeIconView.setImageResource(R.drawable.gfp__ad__icon_delivery_fee)
            deliveryFeeIconView.visibility = View.VISIBLE

            bindLabel(deliveryFeeView, it)
            nativeAdView.setExtraTextView(DELIVERY_FEE_KEY, deliveryFeeView)
        }
        installationFeeView.visibility = View.GONE
        installationFee?.let {
            bindLabel(installationFeeView, it)
            nativeAdView.setExtraTextView(INSTALLATION_FEE_KEY, installationFeeView)
        }

        storeIconContainer.visibility = View.GONE
        storeTextView.visibility = View.GONE
        storeBadgeView.visibility = View.GONE
        // The icon container is shown and registered right away, while the bitmap arrives later
        // through ImageLoader. On failure only a warning is logged, and the icon view keeps
        // whatever drawable it already had.
        storeIcon?.let { storeIcon ->
            storeIconContainer.isVisible = true
            storeIconView.contentDescription = storeIcon.getImageAdDescription()
            // The dim overlay on the store icon follows the same flag that controls media overlay
            // dimming.
            storeIconDimmedView.visibility = if (isMediaOverlayDimEnabled) View.VISIBLE else View.GONE

            val bitmapRequest = ImageRequest(storeIcon.image.uri)
            ImageLoader.enqueue(bitmapRequest, object : ImageCallback {
                override fun onResponse(request: ImageRequest, bitmap: Bitmap) {
                    storeIconView.setImageDrawable(BitmapDrawable(context.resources, bitmap))
                }

                override fun onFailure(request: ImageRequest, e: Exception) {
                    NasLogger.w(LOG_TAG, "Failed to load store icon.")
                }
            })
            nativeAdView.iconView = storeIconView
        }
        store?.let {
            bindLabel(storeTextView, it)
            nativeAdView.advertiserView = storeTextView
        }
        official?.let {
            bindLabel(storeBadgeView, it)
            nativeAdView.setExtraTextView(OFFICIAL_KEY, storeBadgeView)
        }
        purchaseBadgeView.visibility = View.GONE
        purchase?.let {
            bindLabel(purchaseBadgeView, it)
            nativeAdView.setExtraTextView(PURCHASE_KEY, purchaseBadgeView)
        }
        starBadgeView.visibility = View.GONE
        // The badge appears only when both the rating and the count exist. It is built by hand
        // instead of through bindLabel, so only the border colour is taken from the star option
        // and no background is applied.
        if (star != null && starCount != null) {
            val starTextColor = star.toLabelOption().getTextColor(context)
            val countTextColor = starCount.toLabelOption().getTextColor(context)
            val borderColor = star.toLabelOption().getBorderColor(context)
            with(starBadgeView) {
                visibility = View.VISIBLE
                //'{star}%s{dot}%s'
                text = String.format(STAR_COUNT_FORMAT, star.text, starCount.text)
                (text as Spannable).apply {
                    // The rating ends where the "{dot}" placeholder begins. The count starts 5
                    // characters later, at the end of "{dot}".
                    val ratingEnd = indexOf("{dot}")
                    if (starTextColor != null) {
                        // The rating runs from 6 to the "{dot}" placeholder, and the count colour
                        // from the end of "{dot}" to the end, so in the example above "4.8" is
                        // coloured at 6..9 and "1,234" at 14..19.
                        setSpan(
                            ForegroundColorSpan(starTextColor),
                            6,
                            ratingEnd,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                    // Only the rating is bolded, and this happens even when no rating colour is
                    // given.
                    setSpan(
                        StyleSpan(Typeface.BOLD),
                        6,
                        ratingEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    if (countTextColor != null) {
                        setSpan(
                            ForegroundColorSpan(countTextColor),
                            ratingEnd + 5,
                            text.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
                // The border is taken from the star asset, not from the count.
                if (borderColor != null) {
                    setBorderColor(borderColor)
                }
            }
            nativeAdView.setExtraTextView(STAR_KEY, starBadgeView)
        }
        reviewBadgeView.visibility = View.GONE
        review?.let {
            bindLabel(reviewBadgeView, it)
            nativeAdView.setExtraTextView(REVIEW_KEY, reviewBadgeView)
        }
        saveBadgeView.visibility = View.GONE
        zzim?.let {
            bindLabel(saveBadgeView, it)
            nativeAdView.setExtraTextView(ZZIM_KEY, saveBadgeView)
        }
    }

    /**
     * Reads the visible content in on-screen order as one string. Null or blank parts are dropped
     * and the rest are joined with spaces. In the star badge text the placeholders are replaced
     * with localized words, so "{star}4.8{dot}1,234" reads as the star string, "4.8", the review
     * string and "1,234". The braces are escaped because they are special in regex.
     */
    override fun getAccessibilityLabel(): CharSequence {
        val starText = resources.getString(R.string.gfp__ad__shopping_search_star)
        val reviewText = resources.getString(R.string.gfp__ad__shopping_search_review)
        return listOf(
            getVisibleText(labelView),
            mediaView.contentDescription,
            getVisibleText(productView),
            getVisibleText(discountView),
            getVisibleText(priceView),
            getVisibleText(deliveryFeeView),
            getVisibleText(installationFeeView),
            storeIconView.contentDescription,
            getVisibleText(storeTextView),
            getVisibleText(storeBadgeView),
            getVisibleText(purchaseBadgeView),
            getVisibleText(starBadgeView)?.replace("\\{star\\}".toRegex(), starText)
                ?.replace("\\{dot\\}".toRegex(), reviewText),
            getVisibleText(reviewBadgeView),
            getVisibleText(saveBadgeView),
        ).filter { !it.isNullOrBlank() }.joinToString(" ")
    }

    /**
     * Holds which rows are present, and from that the template's size in dp. The media is a square
     * of the 177dp base width, and the text block below it adds extra height.
     */
    data class ShoppingSearchCase(
        val productLineCount: Int, //0-2줄(0은 없음)
        val hasPrice: Boolean, //22dp
        val hasDeliveryFee: Boolean, //18dp
        val hasInstallationFee: Boolean, //18dp
        val hasStore: Boolean, //20dp
        val hasBadge: Boolean
    ) : SlotNativeTemplateView.AspectRatioCase {
        /**
         * Adds row heights, the 8dp gap below the media, 2dp between each pair of present title,
         * price, delivery and installation rows, 4dp before the store row and 8dp before the badge
         * row. For example, 2 title lines with price, delivery, store and badges give 42 + 22 + 18
         * + 20 + 18 + 8 + 2 * 2 + 4 + 8 = 144. With none of those four rows present, the count
         * minus one becomes -1 and subtracts 2dp.
         */
        private val textBlockHeight: Float = (
            when (productLineCount) {
                1 -> 21f
                2 -> 42f
                else -> 0f
            }
            ) + (if (hasPrice) 22f else 0f) +
            (if (hasDeliveryFee) 18f else 0f) +
            (if (hasInstallationFee) 18f else 0f) +
            (if (hasStore) 20f else 0f) +
            (if (hasBadge) 18f else 0f) + 8f + 2f * (listOf(
            productLineCount > 0,
            hasPrice,
            hasDeliveryFee,
            hasInstallationFee
        ).count { it } - 1) + (if (hasStore) 4f else 0f) + (if (hasBadge) 8f else 0f)

        /**
         * The total height is the square media height (equal to the base width) plus the text
         * block. In the example above this is 177 + 144 = 321dp.
         */
        private val paddedHeight: Float = textBlockHeight + DEFAULT_WIDTH_DP

        override val baseWidth: Float = DEFAULT_WIDTH_DP

        override val baseHeight: Float = paddedHeight

        override val extraHeight: Float = textBlockHeight
    }
}
