/*
 * Sizes, positions and fills a full-slide shopping search ad: a large media area with an optional
 * label, then a product title, a row for discount, price and delivery fee, an optional
 * installation-fee row, and a store row that carries the store icon, store text, store badge and
 * trailing badges. renderTemplate runs first. It binds assets, sets which views are visible and
 * records dark mode. measureAllChildrenWithRatio then derives one scale factor and measures each
 * child from dp constants. onLayout recomputes the same scale and margin and places the children,
 * reading the widths and visibility that the measure pass left behind.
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
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.util.Size
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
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
import com.naver.ads.util.MeasureUtils
import com.naver.gfpsdk.GfpMediaView
import com.naver.gfpsdk.GfpNativeAdView
import com.naver.gfpsdk.internal.DensityConverter
import com.naver.gfpsdk.internal.mediation.nativead.LabelResource
import com.naver.gfpsdk.internal.mediation.nativead.SlotResolvedAd
import com.naver.gfpsdk.mediation.nda.R
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Every dp constant is multiplied by one scale factor, so the whole template shrinks or grows
 * uniformly instead of reflowing; DensityConverter supplies the dpToPixels used by dpToPx.
 */
internal class ShoppingSearchFullSlideView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SlotNativeTemplateView<ShoppingSearchFullSlideView.LayoutType>(
    context,
    attrs,
    defStyleAttr
),
    DensityConverter {
    /**
     * Layout variants that differ only in height: baseHeight is the full design height in dp and
     * extraHeight is the non-media part, while width is shared.
     */
    enum class LayoutType(
        private val baseHeightDp: Float,
        private val nonMediaHeightDp: Float
    ) : SlotNativeTemplateView.AspectRatioCase {
        /**
         * Both variants use a non-media height of 90dp or 110dp, with base heights of 458dp and
         * 478dp, so the installation-fee variant is 20dp taller overall.
         */
        DEFAULT(defaultBaseHeightDp, 90f),
        WITH_INSTALLATION_FEE(installationFeeBaseHeightDp, 110f);

        /**
         * Reads the companion constant, so every variant reports the same 393dp width as
         * baseWidthInDp.
         */
        private val widthDp = contentWidthDp

        override val baseHeight: Float get() = baseHeightDp

        override val extraHeight: Float get() = nonMediaHeightDp

        override val baseWidth: Float get() = widthDp
    }

    /**
     * Must stay equal to LayoutType.baseWidth; both come from contentWidthDp.
     */
    override val baseWidthInDp: Float = contentWidthDp

    /**
     * Property initializers and init blocks run in textual order, so this inflation must stay
     * above the findViewById properties below; moved after them, those lookups would run before
     * the views exist.
     */
    init {
        LayoutInflater.from(context)
            .inflate(R.layout.gfp__ad__shopping_search_fullslide_view, this, true)
    }

    private val mediaContainer = findViewById<NasFrameLayout>(R.id.media_container)
    private val mediaView = findViewById<GfpMediaView>(R.id.media)
    private val labelView = findViewById<NasTextView>(R.id.label)
    private val productView = findViewById<NasTextView>(R.id.product)
    private val discountView = findViewById<NasTextView>(R.id.discount)
    private val priceView = findViewById<NasTextView>(R.id.price)
    private val deliveryFeeIcon = findViewById<NasImageView>(R.id.delivery_fee_icon)
    private val deliveryFeeText = findViewById<NasTextView>(R.id.delivery_fee_text)
    private val installationFeeText =
        findViewById<NasTextView>(R.id.installation_fee)
    private val storeIconContainer = findViewById<NasFrameLayout>(R.id.store_icon_container)
    private val storeIcon = findViewById<NasImageView>(R.id.store_icon)
    private val storeIconDimmedView = findViewById<android.view.View>(R.id.store_icon_dimmed_view)
    private val storeText = findViewById<NasTextView>(R.id.store_text)
    private val storeBadge = findViewById<NasTextView>(R.id.store_badge)

    // Badges
    private val purchaseBadge = findViewById<NasTextView>(R.id.purchase_badge)
    private val starBadge = findViewById<NasTextView>(R.id.star_badge)
    private val reviewBadge = findViewById<NasTextView>(R.id.review_badge)
    private val saveBadge = findViewById<NasTextView>(R.id.save_badge)

    /**
     * Groups the purchase, star, save and review badges so the store-text width and the trailing
     * layout share one ordering and gap rule.
     */
    private val badgeRow = BadgeRow()

    /**
     * Set in renderTemplate and read later during measurement to choose the light or dark rating
     * dot drawable.
     */
    private var darkMode: Boolean = false

    /**
     * Takes the smaller ratio so the scaled design fits both dimensions. For example, with base
     * sizes of 1000×1200 px, a 500×900 view gives min(0.5, 0.75) = 0.5.
     */
    private fun scaleFor(width: Int, height: Int): Float {
        return min(width.toFloat() / baseWidthInPixels, height.toFloat() / baseHeightInPixels)
    }

    /**
     * Converts to pixels at device density, then applies the template scale. If dpToPixels(16f) is
     * 48, a scale of 0.5 yields 24.
     */
    private fun Float.dpToPx(scaleFactor: Float) = dpToPixels(this) * scaleFactor

    // region Media sizing

    private fun measureMedia(scaleFactor: Float): Size {
        // Media is 361×368dp scaled and rounded. The width returned here becomes the basis for
        // horizontalMargin and therefore for the width of the whole text area.
        val mediaWidth = mediaWidthDp.dpToPx(scaleFactor).roundToInt()
        val mediaHeight = mediaHeightDp.dpToPx(scaleFactor).roundToInt()
        MeasureUtils.measureExactly(mediaContainer, mediaWidth, mediaHeight)
        return Size(mediaWidth, mediaHeight)
    }

    /**
     * Centers the media horizontally but never lets the margin fall below 16dp scaled. With a
     * 1179px view and 1083px media, the margin is (1179 - 1083) / 2 = 48px, as long as that
     * exceeds the minimum.
     */
    private fun horizontalMargin(scaleFactor: Float, viewWidth: Int, mediaWidth: Int): Int {
        return ((viewWidth - mediaWidth) / 2f).toInt()
            .coerceAtLeast(minMarginDp.dpToPx(scaleFactor).toInt())
    }

    // endregion

    // region Text layout

    private fun measureTextViews(scaleFactor: Float, textWidth: Int, height: Int) {
        // Label
        val labelPaddingH = labelPaddingDp.dpToPx(scaleFactor).toInt()
        // The label's vertical padding reuses labelGapDp, and its horizontal padding uses
        // labelPaddingDp.
        val labelPaddingV = labelGapDp.dpToPx(scaleFactor).toInt()
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSizeDp.dpToPx(scaleFactor))
        labelView.setPadding(labelPaddingH, labelPaddingV, labelPaddingH, labelPaddingV)
        // Is measured at most against the full text width and the full view height.
        MeasureUtils.measureAtMost(labelView, textWidth, height)

        // Product
        val productTextSizePx = productTextSizeDp.dpToPx(scaleFactor)
        // The product row has a fixed scaled height and spans the whole text width, whatever its
        // text length.
        val productHeight = productRowHeightDp.dpToPx(scaleFactor).toInt()
        productView.setTextSize(TypedValue.COMPLEX_UNIT_PX, productTextSizePx)
        MeasureUtils.measureExactly(productView, textWidth, productHeight)

        // Discount
        val discountTextSizePx = priceTextSizeDp.dpToPx(scaleFactor)
        val priceHeight = priceRowHeightDp.dpToPx(scaleFactor).toInt()
        discountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, discountTextSizePx)
        MeasureUtils.measureAtMost(discountView, textWidth, priceHeight)
        // Measuring AT_MOST first gets the text's natural width. Re-measuring EXACTLY with that
        // width then pins the height to the price row, so all views in the row share one height.
        // The same two-step pattern repeats below.
        MeasureUtils.measureExactly(discountView, discountView.measuredWidth, priceHeight)

        // Price
        val iconWidth = deliveryFeeIconWidthDp.dpToPx(scaleFactor).toInt()
        // The icon is measured even when hidden. remainingWidth skips it by visibility rather than
        // by size.
        MeasureUtils.measureExactly(deliveryFeeIcon, iconWidth, priceHeight)
        deliveryFeeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, deliveryFeeTextSizeDp.dpToPx(scaleFactor))
        // Discount and icon must already be measured here, because this reads their measuredWidth.
        // The delivery-fee text gets what is left after the visible discount and icon with their
        // 4dp gaps, a 1dp separator and a reserved 50dp. The result is clamped to zero.
        val deliveryFeeTextWidth = remainingWidth(
            scaleFactor,
            textWidth,
            listOf(
                discountView to inlineGapDp,
                deliveryFeeIcon to inlineGapDp
            ),
            priceSeparatorDp,
            priceReservedWidthDp
        )
        // Delivery fee is measured before price, so the price width can subtract the fee's final
        // measured width.
        MeasureUtils.measureAtMost(deliveryFeeText, deliveryFeeTextWidth, priceHeight)
        MeasureUtils.measureExactly(deliveryFeeText, deliveryFeeText.measuredWidth, priceHeight)
        priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, discountTextSizePx)
        // Price takes whatever width remains after the discount, icon and delivery-fee text with
        // their gaps. Because the fee was sized first, a long fee narrows the price and a short
        // price does not.
        val priceWidth = remainingWidth(
            scaleFactor,
            textWidth,
            listOf(
                discountView to inlineGapDp,
                deliveryFeeIcon to inlineGapDp,
                deliveryFeeText to priceSeparatorDp
            )
        )
        MeasureUtils.measureAtMost(priceView, priceWidth, priceHeight)
        MeasureUtils.measureExactly(priceView, priceView.measuredWidth, priceHeight)

        // Installation fee
        val installationTextSizePx = installationTextSizeDp.dpToPx(scaleFactor)
        val installationFeeHeight = installationFeeRowHeightDp.dpToPx(scaleFactor).toInt()
        installationFeeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, installationTextSizePx)
        MeasureUtils.measureAtMost(installationFeeText, textWidth, installationFeeHeight)
        MeasureUtils.measureExactly(installationFeeText, installationFeeText.measuredWidth, installationFeeHeight)

        // Store icon
        val storeIconContainerSize = storeIconContainerSizeDp.dpToPx(scaleFactor).toInt()
        // The store icon container and store badge must be measured before the store-text width
        // below, because that calculation reads their measuredWidth.
        MeasureUtils.measureExactly(storeIconContainer, storeIconContainerSize, storeIconContainerSize)

        // Store badge
        storeBadge.setBadgeSize(scaleFactor, storeBadgeTextSizeDp, storeBadgeHeightDp, storeBadgePaddingHDp)

        // Star badge: [star icon] {bold rating} [dot icon] {star count}
        val starBadgeIconSize = starBadgeIconSizeDp.dpToPx(scaleFactor).toInt()
        val starBadgeDotSize = starBadgeDotSizeDp.dpToPx(scaleFactor).toInt()
        val starBadgeDotOffset = starBadgeDotOffsetDp.dpToPx(scaleFactor).toInt()
        val starBadgeDotVMargin = starBadgeDotMarginVDp.dpToPx(scaleFactor)

        // The indices assume the text has the form "{star}<rating>{dot}<count>". "{star}" covers
        // 0..6, the rating runs up to "{dot}", and "{dot}" takes five characters: with "4.8" the
        // rating covers 6..9 and "{dot}" 9..14. A hidden star badge has no such text and gets no
        // spans.
        if (starBadge.isVisible) starBadge.text = SpannableString.valueOf(starBadge.text).apply {
            val ratingEnd = indexOf("{dot}")
            val dotIconEnd = ratingEnd + 5
            // Star icon over the {star} placeholder
            setSpan(
                CenteredImageSpan(
                    context = starBadge.context,
                    drawableResId = R.drawable.gfp__ad__badge_rating_star,
                    drawableSize = Rect(0, 0, starBadgeIconSize, starBadgeIconSize),
                    margineOffset = PointF(0f, starBadgeDotOffset.toFloat()),
                    verticalMargin = starBadgeDotVMargin,
                ),
                0,
                starIconEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            // Dot icon over the {dot} placeholder, between rating and star count
            val dotDrawable = if (darkMode) R.drawable.gfp__ad__badge_rating_dot_dark
                else R.drawable.gfp__ad__badge_rating_dot_light
            setSpan(
                CenteredImageSpan(
                    context = starBadge.context,
                    drawableResId = dotDrawable,
                    drawableSize = Rect(0, 0, starBadgeDotSize, starBadgeDotSize),
                    horizontalMargin = starBadgeDotVMargin,
                    verticalMargin = starBadgeDotVMargin,
                ),
                ratingEnd,
                dotIconEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }

        // Store text
        val (storeTextSize, storeTextHeight) = if (storeIconContainer.isVisible) {
            storeTextSizeDp to storeTextHeightDp
        } else {
            storeTextSizeAltDp to storeTextHeightAltDp
        }
        // When the store icon is hidden, the store text uses the larger Alt size and height.
        storeText.setTextSizeDp(scaleFactor, storeTextSize)
        // totalWidth also measures every badge, so the badge widths are fresh before they are
        // subtracted.
        val badgeWidth = badgeRow.totalWidth(scaleFactor)
        // Store text gets the text width minus the trailing badge row and minus each visible icon
        // or store badge with its gap. For example, with 600px of text width, a 100px badge row, a
        // 40px icon plus 8px and a 60px store badge plus 8px, the text gets 384px.
        val storeTextWidth = listOf(
            storeIconContainer to storeBadgeGapDp,
            storeBadge to storeTextGapDp
        ).filter { (view, _) ->
            view.isVisible
        }.sumOf { (view, dp) ->
            view.measuredWidth + dp.dpToPx(scaleFactor).toInt()
        }.let { widthUsed ->
            textWidth - (badgeWidth + widthUsed)
        }
        // maxWidth caps the text even if a later measure uses a looser spec.
        storeText.maxWidth = storeTextWidth
        storeText.measure(
            View.MeasureSpec.makeMeasureSpec(storeTextWidth, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(storeTextHeight.dpToPx(scaleFactor).toInt(), View.MeasureSpec.EXACTLY)
        )
    }

    /**
     * Subtracts each visible view's measuredWidth plus its scaled margin, then every extra
     * spacing, and floors the result at 0. Hidden views add nothing even if they were measured.
     * Callers must measure the listed views first.
     */
    private fun remainingWidth(
        scaleFactor: Float,
        totalWidth: Int,
        viewAndMarginDps: List<Pair<View, Float>>,
        vararg spaceDps: Float,
    ) = (totalWidth - viewAndMarginDps
        .filter { (view, _) ->
            view.isVisible
        }.sumOf { (view, marginDp) ->
            view.measuredWidth + marginDp.dpToPx(scaleFactor).toInt()
        } - spaceDps.map { it.dpToPx(scaleFactor) }.sum().toInt()).coerceAtLeast(0)
    // endregion

    // region Layout

    private fun layoutChildren(scaleFactor: Float, horizontalMargin: Int, top: Int) {
        // Media
        mediaContainer.layoutAt(horizontalMargin, top)
        // The label's position uses the content padding on both axes rather than the horizontal
        // margin.
        val paddingCh = contentPaddingDp.dpToPx(scaleFactor).toInt()
        // In layoutChildren every row below the media stacks on the bottom of the row above, so
        // this order of layout calls is required: media, product, price row, installation fee,
        // then store.
        labelView.layoutAt(paddingCh, paddingCh)

        // Product
        val productTop = mediaContainer.bottom + contentXLargeDp.dpToPx(scaleFactor).toInt()
        productView.layoutAt(horizontalMargin, productTop)

        // Price
        val priceTop = productView.bottom + productGapDp.dpToPx(scaleFactor).toInt()
        // Positive when the price baseline sits lower than the discount baseline. For example,
        // baselines of 40 and 37 move the discount down 3px so both texts share a baseline.
        val baselineAdjustment = priceView.baseline - discountView.baseline
        // 할인 가격 관련 텍스트 baseline이 일치하도록 일부 조정
        val adjustedPriceTop = if (baselineAdjustment != 0) priceTop + baselineAdjustment else priceTop

        discountView.layoutAt(horizontalMargin, adjustedPriceTop)
        // A hidden or zero-width discount takes no space, so the price starts at the margin.
        val discountGap = discountView.takeIf { it.isVisible && it.measuredWidth > 0 }
            ?.let { it.measuredWidth + inlineGapDp.dpToPx(scaleFactor).toInt() } ?: 0
        var rightOfPrice = horizontalMargin + discountGap
        // Price, icon and fee text are placed left to right. Each x position is advanced by the
        // previous view's measuredWidth plus a gap: 4dp after the price and 1dp after the icon.
        priceView.layoutAt(rightOfPrice, priceTop)
        val priceGap = inlineGapDp.dpToPx(scaleFactor).toInt()
        rightOfPrice += priceView.measuredWidth + priceGap
        deliveryFeeIcon.layoutAt(rightOfPrice, priceTop)
        val feeGap = priceSeparatorDp.dpToPx(scaleFactor).toInt()
        rightOfPrice += deliveryFeeIcon.measuredWidth + feeGap
        deliveryFeeText.layoutAt(rightOfPrice, priceTop)

        // Installation fee
        val installationFeeTop = priceView.bottom + inlineGapDp.dpToPx(scaleFactor).toInt()
        // Is placed below the price row with a 4dp gap. Its visibility decides where the store row
        // starts.
        installationFeeText.layoutAt(horizontalMargin, installationFeeTop)

        // Store
        val (storeTopPrev, storeTopGap) =
            if (installationFeeText.isVisible) installationFeeText.bottom to inlineGapDp else priceView.bottom to storeRowGapDp
        // The store row sits 4dp below the installation fee when that row is shown, and otherwise
        // 6dp below the price.
        val storeIconContainerTop = storeTopPrev + storeTopGap.dpToPx(scaleFactor).toInt()
        storeIconContainer.layoutAt(horizontalMargin, storeIconContainerTop)

        // The icon and store text each add their width plus 4dp only when non-zero, so missing
        // pieces collapse without leaving gaps.
        var storeRight = horizontalMargin
        storeRight += storeIconContainer.measuredWidthCompat
            .takeIf { it > 0 }?.plus(inlineGapDp.dpToPx(scaleFactor).toInt()) ?: 0
        storeText.layoutAt(storeRight, storeIconContainerTop)
        val storeBadgeLeft = storeRight + (storeText.measuredWidthCompat
            .takeIf { it > 0 }?.plus(inlineGapDp.dpToPx(scaleFactor).toInt()) ?: 0)
        // Badges are vertically centered against the store text height, not against their own row.
        layoutBadgeCentered(storeBadge, storeBadgeLeft, storeIconContainerTop, storeText.measuredHeight)

        // Other badges
        val trailBadgeLeft = storeBadgeLeft + storeBadge.measuredWidthCompat
        // Trailing badges begin right after the store badge; BadgeRow adds its own 6dp lead gap.
        badgeRow.layoutBadges(scaleFactor, trailBadgeLeft, storeIconContainerTop, storeText.measuredHeight)
    }

    // endregion

    // region Helpers

    private fun NasTextView.bindLabel(resource: LabelResource, defaultTextColor: Int? = null) {
        // Shows the view and applies text and styling from the label option. Each call builds the
        // option again through toLabelOption.
        val bold = resource.toLabelOption().isBold
        val textColor = resource.toLabelOption().getTextColor(context)
        val bgColor = resource.toLabelOption().getBgColor(context)
        val borderColor = resource.toLabelOption().getBorderColor(context)
        isVisible = true
        text = resource.text
        if (bold) {
            setTypeface(null, Typeface.BOLD)
        }
        // Color precedence: the option's color first, then the caller's default, then the view's
        // current color.
        setTextColor(textColor ?: defaultTextColor ?: currentTextColor)
        // Background and border are applied only when the option provides them; otherwise the view
        // keeps its existing values.
        bgColor?.let { setBackgroundColor(it) }
        borderColor?.let { setBorderColor(it) }
    }

    /**
     * Font size is set in raw pixels, so the scale factor applies to text as well.
     */
    private fun NasTextView.setTextSizeDp(scaleFactor: Float, sizeDp: Float) =
        setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeDp.dpToPx(scaleFactor))

    /**
     * Sizes a badge to a fixed scaled height. It is used for the store badge and every trailing
     * badge.
     */
    private fun NasTextView.setBadgeSize(scaleFactor: Float, textSizeDp: Float, heightDp: Float, paddingHDp: Float) {
        this.setTextSizeDp(scaleFactor, textSizeDp)
        // A width spec of 0 is UNSPECIFIED, so the width follows the text; the height is exact.
        this.measure(0, View.MeasureSpec.makeMeasureSpec(heightDp.dpToPx(scaleFactor).toInt(), View.MeasureSpec.EXACTLY))
        val padding = paddingHDp.dpToPx(scaleFactor).toInt()
        this.setPadding(padding, 0, padding, 0)
    }

    /**
     * Centers a badge vertically in a container's height. For example, a 60px container with a
     * 36px badge gives a top offset of 12px.
     */
    private fun layoutBadgeCentered(badge: NasTextView, left: Int, containerTop: Int, containerHeight: Int) {
        val badgeTop = containerTop + (containerHeight - badge.measuredHeight) / 2
        badge.layoutAt(left, badgeTop)
    }

    // endregion

    // region Bind

    @SuppressLint("SetTextI18n")
    override fun renderTemplate(
        nativeAdView: GfpNativeAdView,
        resolvedAdForTemplate: SlotResolvedAd,
        isDarkMode: Boolean,
        isMediaOverlayDimEnabled: Boolean
    ) {
        // Stored so the measure pass, which runs later, can pick the dark or light dot image.
        darkMode = isDarkMode

        // The default title and price color when the label option provides none.
        @ColorInt val primaryTextColor = if (isDarkMode) ContextCompat.getColor(
            context,
            primaryTextMainColorDark
        ) else ContextCompat.getColor(context, primaryTextMainColorLight)

        // Each lookup returns null when the ad lacks that asset. The matching view then stays
        // hidden, because most views are hidden first below and shown only by bindLabel.
        val mainImagePair = resolvedAdForTemplate.getImageAsset(mainImageKey)
        val mainTextPair = resolvedAdForTemplate.getTextAsset(mainTextKey)
        val discountPair = resolvedAdForTemplate.getTextAsset(discountKey)
        val bodyPair = resolvedAdForTemplate.getTextAsset(bodyKey)
        val deliveryFeePair = resolvedAdForTemplate.getTextAsset(deliveryFeeKey)
        val installationFeePair = resolvedAdForTemplate.getTextAsset(installationFeeKey)
        val newProductPair = resolvedAdForTemplate.getTextAsset(newProductKey)
        val labelTextPair = resolvedAdForTemplate.getTextAsset(labelTextKey)
        val iconPair = resolvedAdForTemplate.getImageAsset(iconKey)
        val advertiserPair = resolvedAdForTemplate.getTextAsset(advertiserKey)
        val drawablePair = resolvedAdForTemplate.getTextAsset(drawableKey)
        val starPair = resolvedAdForTemplate.getTextAsset(starKey)
        val starCountPair = resolvedAdForTemplate.getTextAsset(starCountKey)
        val purchasePair = resolvedAdForTemplate.getTextAsset(purchaseKey)
        val reviewPair = resolvedAdForTemplate.getTextAsset(reviewKey)
        val zzimPair = resolvedAdForTemplate.getTextAsset(zzimKey)

        // Media
        nativeAdView.mediaView = mediaView
        mediaView.contentDescription = mainImagePair?.let(::getImageAdDescription)

        // Label (신규 상품 or 라벨텍스트)
        labelView.isVisible = false
        // Both assets bind the same label view. When both exist, the label text is bound last and
        // its text and styling win, while both keys register this one view.
        newProductPair?.let {
            labelView.bindLabel(it)
            nativeAdView.setExtraTextView(newProductKey, labelView)
        }
        labelTextPair?.let {
            labelView.bindLabel(it)
            nativeAdView.setExtraTextView(labelTextKey, labelView)
        }

        // Product
        productView.isVisible = false
        // The title is registered as the ad's titleView only when present.
        mainTextPair?.let {
            productView.bindLabel(it, defaultTextColor = primaryTextColor)
            nativeAdView.titleView = productView
        }

        // Discount
        discountView.isVisible = false
        // After bindLabel, the discount color is forced to the theme's negative color, overriding
        // any option color.
        discountPair?.let {
            discountView.bindLabel(it)
            @ColorInt val discountColor = if (isDarkMode) ContextCompat.getColor(
                context,
                discountColorDark
            ) else {
                ContextCompat.getColor(
                    context,
                    discountColorLight
                )
            }
            discountView.setTextColor(discountColor)
            nativeAdView.setExtraTextView(discountKey, discountView)
        }

        // Price
        priceView.text = ""
        // Price text is cleared before the optional body asset refills it, so an earlier ad's
        // price does not remain.
        bodyPair?.let {
            priceView.bindLabel(
                it,
                defaultTextColor = primaryTextColor
            )
            nativeAdView.bodyView = priceView
        }

        // Delivery fee
        @ColorInt
        val secondaryTextColor = if (isDarkMode) ContextCompat.getColor(
            context,
            colorControlLowDark
        ) else ContextCompat.getColor(
            context,
            colorControlLowLight
        )
        // The icon has no asset of its own and is shown only together with the delivery-fee text.
        deliveryFeeIcon.isVisible = false
        deliveryFeeText.isVisible = false
        // The fee and installation fee both end in the secondary color, overriding the option
        // color.
        deliveryFeePair?.let {
            deliveryFeeIcon.isVisible = true
            deliveryFeeText.bindLabel(it)
            deliveryFeeText.setTextColor(secondaryTextColor)
            nativeAdView.setExtraTextView(deliveryFeeKey, deliveryFeeText)
        }

        // Installation fee
        installationFeeText.isVisible = false
        installationFeePair?.let {
            installationFeeText.bindLabel(it)
            installationFeeText.setTextColor(secondaryTextColor)
            nativeAdView.setExtraTextView(installationFeeKey, installationFeeText)
        }

        // Store
        storeIconContainer.isVisible = false
        storeText.isVisible = false
        storeBadge.isVisible = false
        // The icon container shows as soon as an icon asset exists. The bitmap arrives later
        // through the callback, and the dim overlay follows the media-dim flag.
        iconPair?.let {
            storeIconContainer.isVisible = true
            storeIcon.contentDescription = getImageAdDescription(it)
            storeIconDimmedView.isVisible = isMediaOverlayDimEnabled
            ImageLoader.enqueue(
                ImageRequest(it.image.uri),
                object : ImageCallback {
                    override fun onResponse(request: ImageRequest, response: Bitmap) {
                        storeIcon.setImageDrawable(BitmapDrawable(context.resources, response))
                    }

                    // On failure only a warning is logged, and the icon keeps whatever drawable it
                    // already had.
                    override fun onFailure(request: ImageRequest, e: Exception) {
                        NasLogger.w(LOG_TAG, "Failed to load store icon.")
                    }
                },
                false
            )
            // The store icon is registered as iconView right away, before the image has loaded.
            nativeAdView.iconView = storeIcon
        }
        advertiserPair?.let {
            storeText.bindLabel(it)
            storeText.setTextColor(secondaryTextColor)
            nativeAdView.advertiserView = storeText
        }
        drawablePair?.let {
            storeBadge.bindLabel(it)
            @ColorInt val drawableTextColor = getColorCompat(
                if (isDarkMode) drawableColorDark else drawableColorLight
            )
            storeBadge.setTextColor(drawableTextColor)
            nativeAdView.setExtraTextView(drawableKey, storeBadge)
        }

        // Purchase badge
        purchaseBadge.isVisible = false
        purchasePair?.let {
            purchaseBadge.bindLabel(it)
            nativeAdView.setExtraTextView(purchaseKey, purchaseBadge)
        }

        // Star, Star count badge
        starBadge.isVisible = false
        // The star badge needs both the rating and its count; with only one, it stays hidden.
        if (starPair != null && starCountPair != null) {
            val starTextColor = starPair.toLabelOption().getTextColor(context) ?: primaryTextColor
            val numberTextColor =
                starCountPair.toLabelOption().getTextColor(context) ?: secondaryTextColor
            val starBorderColor = starPair.toLabelOption().getBorderColor(context)
                ?: getColorCompat(
                    if (isDarkMode) starBadgeBorderColorDark
                    else starBadgeBorderColorLight
                )
            starBadge.isVisible = true
            // Produces placeholder text such as "{star}4.8{dot}1,234". measureTextViews later
            // overlays the placeholders with image spans.
            starBadge.text = starRatingFormat.format(starPair.text, starCountPair.text)
            starBadge.text =
                SpannableString.valueOf(starBadge.text).apply {
                    // For "{star}4.8{dot}1,234", ratingEnd is 9, dotIconEnd is 14 and the length
                    // is 19. The rating covers 6..9 and is bold and colored; the count covers
                    // 14..19.
                    val ratingEnd = indexOf("{dot}")
                    val dotIconEnd = ratingEnd + 5
                    setSpan(
                        ForegroundColorSpan(starTextColor),
                        starIconEnd,
                        ratingEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    setSpan(
                        StyleSpan(Typeface.BOLD),
                        starIconEnd,
                        ratingEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    setSpan(
                        ForegroundColorSpan(numberTextColor),
                        dotIconEnd,
                        starBadge.text.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            // The border falls back to the theme orange-red when the star option has none.
            starBadge.setBorderColor(starBorderColor)
            nativeAdView.setExtraTextView(starKey, starBadge)
        }

        // Review badge
        reviewBadge.isVisible = false
        reviewPair?.let {
            reviewBadge.bindLabel(it)
            nativeAdView.setExtraTextView(reviewKey, reviewBadge)
        }

        // Save (찜) badge
        saveBadge.isVisible = false
        zzimPair?.let {
            saveBadge.bindLabel(it)
            @ColorInt val saveTextColor = getColorCompat(
                if (isDarkMode) saveBadgeTextColorDark
                else saveBadgeTextColorLight
            )
            saveBadge.setTextColor(saveTextColor)
            nativeAdView.setExtraTextView(zzimKey, saveBadge)
        }

    }

    /**
     * Builds spoken text in visual order, top to bottom and left to right. It mixes visible texts
     * with image content descriptions.
     */
    override fun getAccessibilityLabel(): CharSequence {
        val starText = resources.getString(R.string.gfp__ad__shopping_search_star)
        val reviewText = resources.getString(R.string.gfp__ad__shopping_search_review)
        // Null or blank entries are dropped before joining with single spaces, so hidden parts add
        // no extra separators.
        return listOf(
            getVisibleText(labelView),
            mediaView.contentDescription,
            getVisibleText(productView),
            getVisibleText(discountView),
            getVisibleText(priceView),
            deliveryFeeIcon.contentDescription,
            getVisibleText(deliveryFeeText),
            getVisibleText(installationFeeText),
            storeIcon.contentDescription,
            getVisibleText(storeText),
            getVisibleText(storeBadge),
            getVisibleText(purchaseBadge),
            // The {star} and {dot} placeholders are read out as words
            getVisibleText(starBadge)
                ?.let { Regex("\\{star\\}").replace(it, starText) }
                ?.let { Regex("\\{dot\\}").replace(it, reviewText) },
            getVisibleText(reviewBadge),
            getVisibleText(saveBadge)
        ).filter { !it.isNullOrBlank() }.joinToString(" ")
    }

    // endregion

    override fun measureAllChildrenWithRatio(width: Int, height: Int) {
        // The order is fixed: media first, since its width decides the margin and so the width
        // available to every text view.
        val scaleFactor = scaleFor(width, height)
        val mediaWidth = measureMedia(scaleFactor).width
        val horizontalMargin = horizontalMargin(scaleFactor, width, mediaWidth)
        // For example, a 1179px width with a 48px margin leaves 1083px for text, the same as the
        // media width.
        val textAreaWidth = width - horizontalMargin * 2
        measureTextViews(scaleFactor, textAreaWidth, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Recomputes scale and margin from the measured sizes, which gives the same values the
        // measure pass used as long as the sizes are unchanged.
        val scaleFactor = scaleFor(measuredWidth, measuredHeight)
        val marginH = horizontalMargin(scaleFactor, measuredWidth, mediaContainer.measuredWidth)
        layoutChildren(scaleFactor, marginH, 0)
    }

    /**
     * Lays out trailing badges in a fixed order: purchase, star, save, then review.
     */
    private inner class BadgeRow {
        val badgeViews = listOf(purchaseBadge, starBadge, saveBadge, reviewBadge)

        /**
         * When false, totalWidth reports 0, so the store text is not reduced by the 6dp lead gap.
         */
        fun hasVisibleBadge(): Boolean = badgeViews.any { it.isVisible }

        /**
         * The lead gap plus measureSize's width. For example, three visible badges of 60, 80 and
         * 50px with a 12px gap and an 18px lead total 18 + 60 + 12 + 80 + 12 + 50 = 232px.
         */
        fun totalWidth(scaleFactor: Float): Int {
            if (!hasVisibleBadge()) return 0
            return badgeRowGapDp.dpToPx(scaleFactor).toInt() + measureSize(scaleFactor).width
        }

        /**
         * Sizes every badge, hidden ones included, then sums only the visible widths. A gap goes
         * before each badge except the first.
         */
        fun measureSize(scaleFactor: Float): Size {
            badgeViews.forEach {
                it.setBadgeSize(scaleFactor, badgeTextSizeDp, badgeHeightDp, badgePaddingHDp)
            }
            val width = badgeViews.filter {
                it.isVisible
            }.foldIndexed(0) { index, acc, badge ->
                val gap = if (index > 0) badgeGapDp.dpToPx(scaleFactor).toInt() else 0
                acc + gap + badge.measuredWidth
            }
            val height = badgeHeightDp.dpToPx(scaleFactor).toInt()
            return Size(width, height)
        }

        /**
         * Must mirror measureSize's gap rule, or the space set aside for store text would not
         * match where the badges land.
         */
        fun layoutBadges(scaleFactor: Float, left: Int, containerTop: Int, containerHeight: Int) {
            var badgeLeft = left + badgeRowGapDp.dpToPx(scaleFactor).toInt()
            badgeViews.filter {
                it.isVisible
            }.forEachIndexed { index, badge ->
                val gap = if (index > 0) badgeGapDp.dpToPx(scaleFactor).toInt() else 0
                badgeLeft += gap
                layoutBadgeCentered(badge, badgeLeft, containerTop, containerHeight)
                badgeLeft += badge.measuredWidth
            }
        }
    }

    companion object {
        private val LOG_TAG = ShoppingSearchFullSlideView::class.java.simpleName

        /**
         * Media design size in dp at the 393dp content width.
         */
        private const val mediaWidthDp = 361f
        private const val mediaHeightDp = 368f

        /**
         * This 16dp is a floor; the real margin is usually the centering margin.
         */
        private const val minMarginDp = 16f
        private const val contentWidthDp = 393f

        /**
         * Total design heights of the two LayoutType variants.
         */
        private const val defaultBaseHeightDp = 458f
        private const val installationFeeBaseHeightDp = 478f

        private const val labelTextSizeDp = 14f
        private const val contentXLargeDp = 12f
        private const val labelGapDp = 6f
        private const val labelPaddingDp = 10f
        private const val productGapDp = 2f
        private const val productRowHeightDp = 23f
        private const val priceRowHeightDp = 22f
        private const val deliveryFeeIconWidthDp = 16f
        private const val inlineGapDp = 4f
        private const val storeRowGapDp = 6f
        /**
         * Space held back from the delivery-fee text so that the price keeps room.
         */
        private const val priceReservedWidthDp = 50f

        private const val productTextSizeDp = 16.5f
        private const val priceTextSizeDp = 16f
        private const val deliveryFeeTextSizeDp = 13f

        private const val starBadgeIconSizeDp = 11f
        private const val starBadgeDotOffsetDp = -0.5f
        private const val starBadgeDotMarginVDp = 2f
        private const val starBadgeDotSizeDp = 3f
        /**
         * The gap between the delivery-fee icon and its text, also subtracted when sizing the fee
         * and price.
         */
        private const val priceSeparatorDp = 1f

        private const val installationFeeRowHeightDp = 18f
        private const val installationTextSizeDp = 13f

        private const val contentPaddingDp = 12f
        private const val badgeHeightDp = 18f
        private const val badgePaddingHDp = 4f
        private const val storeIconContainerSizeDp = 20f
        private const val badgeGapDp = 4f
        private const val badgeRowGapDp = 6f
        private const val badgeTextSizeDp = 12f

        private const val storeBadgeTextSizeDp = 11f
        private const val storeBadgeHeightDp = 16f
        private const val storeBadgePaddingHDp = 4f

        // Store text size and height; the Alt values apply when the store icon is hidden
        private const val storeTextHeightDp = 20f
        private const val storeTextSizeDp = 14f
        private const val storeTextSizeAltDp = 15f
        private const val storeTextHeightAltDp = 21f
        private const val storeBadgeGapDp = 4f
        private const val storeTextGapDp = 4f

        // Star rating string format
        private val starRatingFormat = "{star}%s{dot}%s"

        // Span boundary within the formatted star badge text; the rating and "{dot}" follow it
        private const val starIconEnd = 6

        // Keys for source asset
        private const val mainImageKey = "main_image"
        /**
         * Asset keys are used both to look up assets in the resolved ad and to register extra text
         * views on the native ad view. The internal ones are readable elsewhere in the module.
         */
        private const val mainTextKey = "title"
        private const val bodyKey = "body"
        private const val iconKey = "icon"
        private const val advertiserKey = "advertiser"
        internal const val discountKey = "discount"
        internal const val labelTextKey = "labeltext"
        internal const val newProductKey = "newproduct"
        private const val starKey = "star"
        private const val starCountKey = "starcount"
        private const val drawableKey = "official"
        private const val reviewKey = "review"
        private const val zzimKey = "zzim"
        internal const val purchaseKey = "purchase"
        private const val deliveryFeeKey = "deliveryfee"
        private const val installationFeeKey = "installationfee"

        @ColorRes
        private val primaryTextMainColorLight = R.color.gfp__ad__bon_ui_neutral_foreground_subtle_1_light

        @ColorRes
        private val primaryTextMainColorDark = R.color.gfp__ad__bon_ui_neutral_foreground_subtle_1_dark

        @ColorRes
        private val discountColorLight = R.color.gfp__ad__bon_ui_function_common_negative_default_light

        @ColorRes
        private val discountColorDark = R.color.gfp__ad__bon_ui_function_common_negative_default_dark

        @ColorRes
        private val colorControlLowLight = R.color.gfp__ad__bon_ui_neutral_foreground_subtle_3_light

        @ColorRes
        private val colorControlLowDark = R.color.gfp__ad__bon_ui_neutral_foreground_subtle_3_dark

        @ColorRes
        private val drawableColorLight = R.color.gfp__ad__bon_ui_secondary_foreground_default_light

        @ColorRes
        private val drawableColorDark = R.color.gfp__ad__bon_ui_secondary_foreground_default_dark

        @ColorRes
        private val starBadgeBorderColorLight = R.color.gfp__ad__bon_ui_extended_main_ad_orange_red_light

        @ColorRes
        private val starBadgeBorderColorDark = R.color.gfp__ad__bon_ui_extended_main_ad_orange_red_dark

        @ColorRes
        private val saveBadgeTextColorLight = R.color.gfp__ad__bon_ui_secondary_foreground_default_light

        @ColorRes
        private val saveBadgeTextColorDark = R.color.gfp__ad__bon_ui_secondary_foreground_default_dark

        @JvmStatic
        fun create(viewGroup: ViewGroup, resolvedAd: SlotResolvedAd): LayoutType {
            // The variant depends only on whether an installation-fee text asset exists.
            return if (resolvedAd.getTextAsset(installationFeeKey) == null) {
                LayoutType.DEFAULT
            } else {
                LayoutType.WITH_INSTALLATION_FEE
            }
        }
    }
}
