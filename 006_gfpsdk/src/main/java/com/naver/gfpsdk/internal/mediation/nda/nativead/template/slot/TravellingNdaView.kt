/*
 * Renders a travel-style slot native ad: a square media image with discount and address badges
 * over it, then a title, a price line and one rating badge below. The companion `create` picks a
 * size case from the parent's measured width in dp and from which assets exist. `renderTemplate`
 * fills the views, sets their visibility and registers them with the native ad view. The base
 * class then calls `measureAllChildrenWithRatio` and `onLayout`. Measuring reads visibilities set
 * during rendering and can switch the address badge between VISIBLE and INVISIBLE. All pixel sizes
 * come from dp constants cached by `updateDimensions`.
 */
package com.naver.gfpsdk.internal.mediation.nda.nativead.template.slot

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.text.Spannable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.Px
import androidx.annotation.RestrictTo
import androidx.core.content.ContextCompat
import com.naver.ads.ui.CenteredImageSpan
import com.naver.ads.ui.NasFrameLayout
import com.naver.ads.util.DeviceUtils
import com.naver.ads.util.MeasureUtils
import com.naver.gfpsdk.GfpMediaView
import com.naver.gfpsdk.GfpNativeAdView
import com.naver.gfpsdk.internal.DensityConverter
import com.naver.gfpsdk.internal.mediation.nativead.SlotResolvedAd
import com.naver.gfpsdk.mediation.nda.R

@RestrictTo(RestrictTo.Scope.LIBRARY)
@SuppressLint("ViewConstructor")
internal class TravellingNdaView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SlotNativeTemplateView<TravellingNdaView.BaseCase>(context, attrs, defStyleAttr), DensityConverter {

    val mediaContainer: NasFrameLayout
    val media: GfpMediaView
    val title: TextView
    val price: TextView
    val discountBadge: TextView
    val addressBadge: TextView
    val moreImageIcon: ImageView
    val starBadge: TextView
    val reviewBadge: TextView

    /**
     * Display density from the last dimension update. It starts at 0 so the first
     * `updateDimensions` call always fills every cached size; later calls recompute only after a
     * density change.
     */
    private var density: Float = 0f
    private var badgeTextSize: Float = 0f
    private var badgeHeight: Int = 0
    private var badgePaddingHorizontal: Int = 0
    private var sidePadding: Int = 0
    private var badgeSpacing: Int = 0
    private var contentHorizontalMargin: Int = 0
    private var titleHeight: Int = 0
    private var titleTextSize: Float = 0f
    private var priceHeight: Int = 0
    private var priceTextSize: Float = 0f
    private var ratingBadgeHeight: Int = 0
    private var ratingTextSize: Float = 0f
    private var starIconSize: Int = 0
    private var starIconOffsetY: Float = 0f
    private var starIconMarginEnd: Float = 0f
    private var titleTopMargin: Int = 0
    private var priceTopMargin: Int = 0
    private var badgeTopMargin: Int = 0

    init {
        // The layout is inflated into this view, so each lookup below refers to a child of this
        // view.
        LayoutInflater.from(context).inflate(R.layout.gfp__ad__travelling_nda_view, this)
        mediaContainer = findViewById(R.id.media_container)
        media = findViewById(R.id.media)
        title = findViewById(R.id.title)
        price = findViewById(R.id.price)
        discountBadge = findViewById(R.id.overlay_discount_badge)
        addressBadge = findViewById(R.id.overlay_address_badge)
        moreImageIcon = findViewById(R.id.overlay_more_image_icon)
        starBadge = findViewById(R.id.star_badge)
        reviewBadge = findViewById(R.id.review_badge)
        // Sizes are cached here so the view has valid pixel values before its first measure pass.
        updateDimensions()
    }

    override fun measureAllChildrenWithRatio(
        @Px viewWidth: Int,
        @Px viewHeight: Int
    ) {
        // Refreshing here picks up a density change that happens after construction, for example
        // when the view moves to another display.
        updateDimensions()
        // The media is square, and its side is the base width scaled by the view width. For
        // example, with viewWidth 540 and baseWidthInPixels 432, ratio is 1.25 and the side is 540
        // px.
        val ratio = viewWidth.toFloat() / baseWidthInPixels
        val mediaContainerSizePx = (baseWidthInPixels * ratio).toInt()
        MeasureUtils.measureExactly(mediaContainer, mediaContainerSizePx, mediaContainerSizePx)

        // Measuring happens twice: first at-most to get the text's natural width, then exactly at
        // that width capped to the media width minus both side paddings, at the fixed badge
        // height.
        if (discountBadge.visibility == View.VISIBLE) {
            val availableWidth = mediaContainerSizePx - (sidePadding * 2)
            discountBadge.setPadding(
                badgePaddingHorizontal,
                discountBadge.paddingTop,
                badgePaddingHorizontal,
                discountBadge.paddingBottom
            )
            discountBadge.setTextSize(TypedValue.COMPLEX_UNIT_PX, badgeTextSize)
            MeasureUtils.measureAtMost(discountBadge, availableWidth, badgeHeight)
            MeasureUtils.measureExactly(
                discountBadge,
                discountBadge.measuredWidth.coerceAtMost(availableWidth),
                badgeHeight
            )
        }

        // INVISIBLE is included on purpose, so a badge hidden on an earlier pass for lack of room
        // can come back when the view gets wider. Only GONE, set when no address asset exists,
        // skips it.
        if (addressBadge.visibility != View.GONE) {
            val availableWidth = mediaContainerSizePx - (sidePadding * 2)
            // The address badge takes what is left on the same row after the discount badge and
            // its spacing. For example, 400 px available minus a 300 px discount badge and 8 px
            // spacing leaves 92 px.
            val remainingWidth =
                availableWidth - (if (discountBadge.visibility == View.VISIBLE) discountBadge.measuredWidth + badgeSpacing else 0)

            // The badge is shown only if the row leaves more than its own horizontal padding.
            // Otherwise it becomes INVISIBLE rather than GONE, so the check above still runs it on
            // the next pass.
            if (remainingWidth > badgePaddingHorizontal * 2) {
                addressBadge.visibility = View.VISIBLE

                addressBadge.setPadding(
                    badgePaddingHorizontal,
                    addressBadge.paddingTop,
                    badgePaddingHorizontal,
                    addressBadge.paddingBottom
                )
                addressBadge.setTextSize(TypedValue.COMPLEX_UNIT_PX, badgeTextSize)
                MeasureUtils.measureAtMost(addressBadge, remainingWidth, badgeHeight)
                MeasureUtils.measureExactly(
                    addressBadge,
                    addressBadge.measuredWidth.coerceAtMost(remainingWidth),
                    badgeHeight
                )
            } else {
                addressBadge.visibility = View.INVISIBLE
            }
        }

        // The icon is square, with a side equal to the case's `defaultHeight` in dp: 28 for the
        // 250 case and 32 for the others. It is 0 when no case is set.
        val moreImageIconSizePx = aspectRatioCase?.let { dpToPixelsAsInt(it.defaultHeight) } ?: 0
        MeasureUtils.measureExactly(moreImageIcon, moreImageIconSizePx, moreImageIconSizePx)

        // Text rows below the media share one width: the media side minus the content margin on
        // both sides.
        val availableWidth = mediaContainerSizePx - (contentHorizontalMargin * 2)

        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize)
        MeasureUtils.measureExactly(title, availableWidth, titleHeight)

        price.setTextSize(TypedValue.COMPLEX_UNIT_PX, priceTextSize)
        MeasureUtils.measureExactly(price, availableWidth, priceHeight)

        if (starBadge.visibility == View.VISIBLE) {
            starBadge.setTextSize(TypedValue.COMPLEX_UNIT_PX, ratingTextSize)
            val text = starBadge.text
            if (text.isNotEmpty()) {
                // This cast requires the TextView to hold its text as a Spannable. The span covers
                // the first 6 characters, the "{star}" placeholder written by `renderTemplate`,
                // and draws the star icon in their place.
                val starText = starBadge.text as Spannable

                starText.setSpan(
                    CenteredImageSpan(
                        starBadge.context,
                        R.drawable.gfp__ad__badge_yellow_rating_star,
                        Rect(0, 0, starIconSize, starIconSize),
                        PointF(0f, starIconOffsetY),
                        marginEnd = starIconMarginEnd
                    ),
                    0,
                    6, // star format length
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            MeasureUtils.measureExactly(starBadge, availableWidth, ratingBadgeHeight)
        }

        if (reviewBadge.visibility == View.VISIBLE) {
            reviewBadge.setTextSize(TypedValue.COMPLEX_UNIT_PX, ratingTextSize)
            MeasureUtils.measureExactly(reviewBadge, availableWidth, ratingBadgeHeight)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The media starts at the top-left corner, and every other child is placed relative to it
        // or to a sibling.
        mediaContainer.layoutAt(0, 0)
        // The discount badge is placed even when it is GONE, so `discountBadge.right` is always
        // defined for the address badge below.
        discountBadge.layoutAt(sidePadding, sidePadding)
        if (addressBadge.visibility == View.VISIBLE) {
            val leftSpacing = if (discountBadge.visibility == View.VISIBLE) badgeSpacing else 0
            // When the discount badge is hidden, the spacing is dropped and the address badge sits
            // at `discountBadge.right`.
            addressBadge.layoutAt(discountBadge.right + leftSpacing, sidePadding)
        }

        val contentStartX = contentHorizontalMargin
        title.layoutAt(contentStartX, mediaContainer.bottom + titleTopMargin)

        price.layoutAt(contentStartX, title.bottom + priceTopMargin)
        // If there is no price, the rating row moves up to follow the title directly.
        val priceY = if (price.visibility == View.VISIBLE) price.bottom else title.bottom

        val badgeY = priceY + badgeTopMargin
        // Only one rating badge is placed, with star before review, matching the choice made in
        // `renderTemplate`.
        when {
            starBadge.visibility == View.VISIBLE -> {
                starBadge.layoutAt(contentStartX, badgeY)
            }

            reviewBadge.visibility == View.VISIBLE -> {
                reviewBadge.layoutAt(contentStartX, badgeY)
            }
        }
    }

    override fun renderTemplate(
        nativeAdView: GfpNativeAdView,
        resolvedAdForTemplate: SlotResolvedAd,
        isDarkMode: Boolean,
        isMediaOverlayDimEnabled: Boolean
    ) {
        // The media view is registered first so the native ad view owns it before the text views
        // are bound.
        nativeAdView.mediaView = media

        val mainImage = resolvedAdForTemplate.getImageAsset("main_image")
        val titleText = resolvedAdForTemplate.getTextAsset("title")
        val priceText = resolvedAdForTemplate.getTextAsset("body")
        val discountText = resolvedAdForTemplate.getTextAsset("discount")
        val addressText = resolvedAdForTemplate.getTextAsset("address")
        val starText = resolvedAdForTemplate.getTextAsset("star")
        val reviewText = resolvedAdForTemplate.getTextAsset("review")

        // The description is null when no main image asset exists, and `getAccessibilityLabel`
        // then leaves it out.
        media.contentDescription = mainImage?.let { getImageAdDescription(it) }
        val contentColor = if (isDarkMode) {
            getColorCompat(R.color.gfp__ad__bon_ui_foreground_static_white)
        } else {
            getColorCompat(R.color.gfp__ad__bon_ui_foreground_static_black)
        }

        // Each view is reset to GONE before its asset is checked, so a reused view does not keep
        // text or visibility from a previous ad.
        title.visibility = View.GONE
        titleText?.let {
            title.visibility = View.VISIBLE
            title.text = it.text
            title.setTextColor(contentColor)
            nativeAdView.titleView = title
        }

        price.visibility = View.GONE
        priceText?.let {
            price.visibility = View.VISIBLE
            price.text = it.text
            price.setTextColor(contentColor)
            nativeAdView.bodyView = price
        }

        discountBadge.visibility = View.GONE
        discountText?.let {
            // The discount background follows dark mode, while its text color comes from the
            // layout.
            val badgeBgColor = if (isDarkMode) {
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
            discountBadge.visibility = View.VISIBLE
            discountBadge.text = it.text
            discountBadge.setBackgroundColor(badgeBgColor)
            // The extra text views are registered under the companion keys, and these keys match
            // the asset names read above.
            nativeAdView.setExtraTextView(DISCOUNT_KEY, discountBadge)
        }

        addressBadge.visibility = View.GONE
        addressText?.let {
            addressBadge.visibility = View.VISIBLE
            addressBadge.text = it.text
            nativeAdView.setExtraTextView(ADDRESS_KEY, addressBadge)
        }

        starBadge.visibility = View.GONE
        reviewBadge.visibility = View.GONE

        // The rating text uses the light-theme color whether or not dark mode is on.
        val ratingBadgeTextColor = getColorCompat(R.color.gfp__ad__bon_ui_neutral_foreground_subtle_3_light)
        // The star badge takes precedence and carries the review count; the review badge appears
        // only when there is no star asset.
        when {
            starText != null -> {
                val ratingText = reviewText?.text ?: "0"

                starBadge.visibility = View.VISIBLE
                // The text always starts with the 6-character "{star}" placeholder: a star value
                // "4.5" with review "12" becomes "{star}4.5 (12)", and "{star}4.5 (0)" without a
                // review. The icon span is applied during measuring.
                starBadge.text = STAR_FORMAT.format(starText.text, ratingText)
                starBadge.setTextColor(ratingBadgeTextColor)
                nativeAdView.setExtraTextView(STAR_KEY, starBadge)
            }

            reviewText != null -> {
                reviewBadge.visibility = View.VISIBLE
                reviewBadge.text = reviewText.text
                reviewBadge.setTextColor(ratingBadgeTextColor)
                nativeAdView.setExtraTextView(REVIEW_KEY, reviewBadge)
            }
        }
    }

    /**
     * The spoken label lists media description, title, price, discount, address, star and review
     * in order, skipping null or blank parts, separated by single spaces.
     */
    override fun getAccessibilityLabel(): CharSequence {
        return listOf(
            media.contentDescription,
            title.getVisibleText(),
            price.getVisibleText(),
            discountBadge.getVisibleText(),
            addressBadge.getVisibleText(),
            starBadge.getVisibleText(),
            reviewBadge.getVisibleText(),
        ).filterNot { it.isNullOrBlank() }
            .joinToString(separator = " ")
    }

    /**
     * All dp constants are converted together so the sizes stay consistent with each other. They
     * are recomputed only when the display density differs from the cached one.
     */
    fun updateDimensions() {
        val newDensity = resources.displayMetrics.density
        if (density != newDensity) {
            density = newDensity
            badgeTextSize = dpToPixelsAsFloat(TEXT_SIZE_BADGE)
            badgeHeight = dpToPixelsAsInt(BADGE_HEIGHT_DP)
            badgePaddingHorizontal = dpToPixelsAsInt(SPACING_MEDIUM)
            sidePadding = dpToPixelsAsInt(BADGE_MARGIN)
            badgeSpacing = dpToPixelsAsInt(SPACING_QUARTER)
            // This margin comes from a dimension resource, so it can differ by configuration
            // instead of following a constant.
            contentHorizontalMargin =
                getDimensionPixelSizeCompat(R.dimen.gfp__ad__content_horizontal_margin)
            titleHeight = dpToPixelsAsInt(LINE_HEIGHT_LARGE)
            titleTextSize = dpToPixelsAsFloat(TEXT_SIZE_LARGE)
            priceHeight = dpToPixelsAsInt(LINE_HEIGHT_MEDIUM)
            priceTextSize = dpToPixelsAsFloat(TEXT_SIZE_MEDIUM)
            ratingBadgeHeight = dpToPixelsAsInt(LINE_HEIGHT_SMALL)
            ratingTextSize = dpToPixelsAsFloat(TEXT_SIZE_RATING)
            starIconSize = dpToPixelsAsInt(ICON_SIZE_DP)
            starIconOffsetY = dpToPixelsAsFloat(OFFSET_HALF_NEGATIVE)
            starIconMarginEnd = dpToPixelsAsFloat(STROKE_WIDTH_2)
            titleTopMargin = dpToPixelsAsInt(SPACING_SMALL)
            priceTopMargin = dpToPixelsAsInt(SPACING_TINY)
            badgeTopMargin = dpToPixelsAsInt(SPACING_XSMALL)
        }
    }

    /**
     * For width below 320 dp. The media side is 144 dp, and the total height is that plus the text
     * area. For example, with price and badge, 72 + 144 = 216 dp. The more-image icon here uses 28
     * dp.
     */
    data class TravellingNda250Case(
        override val hasPrice: Boolean,
        override val hasBadge: Boolean
    ) : BaseCase() {
        override val baseWidth: Float = 144f
        /**
         * This initializer reads `hasPrice` and `hasBadge`. It works because the constructor
         * properties are assigned before the class body initializers run.
         */
        override val baseHeight: Float = computeContentHeight() + 144f
        override val defaultHeight: Float = 28f
    }

    /**
     * For widths from 320 to below 360 dp, with a 162 dp square media.
     */
    data class TravellingNda320Case(
        override val hasPrice: Boolean,
        override val hasBadge: Boolean
    ) : BaseCase() {
        override val baseWidth: Float = 162f
        override val baseHeight: Float = computeContentHeight() + 162f
    }

    /**
     * For widths from 360 to below 375 dp, with a 184 dp square media.
     */
    data class TravellingNda360Case(
        override val hasPrice: Boolean,
        override val hasBadge: Boolean
    ) : BaseCase() {
        override val baseWidth: Float = 184f
        override val baseHeight: Float = computeContentHeight() + 184f
    }

    /**
     * For widths of 375 dp and up, with a 208 dp square media.
     */
    data class TravellingNda375Case(
        override val hasPrice: Boolean,
        override val hasBadge: Boolean
    ) : BaseCase() {
        override val baseWidth: Float = 208f
        override val baseHeight: Float = computeContentHeight() + 208f
    }

    /**
     * Each case is a data class, so two cases with the same subclass and flags compare equal. The
     * flags only change the text-area height, not the media size.
     */
    abstract class BaseCase : SlotNativeTemplateView.AspectRatioCase {
        abstract val hasPrice: Boolean
        abstract val hasBadge: Boolean
        open val defaultHeight: Float = DEFAULT_CASE_HEIGHT

        // Height of the text area below the media, in dp
        fun computeContentHeight(): Float {
            // The title row is always counted, which gives 8 + 19 = 27 dp. A price adds 4 + 19 =
            // 23 dp and a rating badge adds 6 + 16 = 22 dp, for at most 72 dp.
            var height = SPACING_SMALL + LINE_HEIGHT_LARGE
            height += if (hasPrice) SPACING_TINY + LINE_HEIGHT_MEDIUM else 0f
            height += if (hasBadge) SPACING_XSMALL + LINE_HEIGHT_SMALL else 0f
            return height
        }

        /**
         * The base template gets the height below the media from the same calculation used in
         * `baseHeight`.
         */
        override val extraHeight: Float
            get() = computeContentHeight()
    }

    companion object {
        const val SPACING_SMALL = 8f         // media to title

        const val LINE_HEIGHT_LARGE = 19f    // title line height
        const val TEXT_SIZE_LARGE = 16f      // title text size

        const val SPACING_TINY = 4f          // title to price

        const val LINE_HEIGHT_MEDIUM = 19f   // price line height
        const val TEXT_SIZE_MEDIUM = 15f     // price text size

        const val SPACING_XSMALL = 6f        // price to rating

        /* rating */
        const val LINE_HEIGHT_SMALL = 16f
        const val TEXT_SIZE_RATING = 14f
        const val ICON_SIZE_DP = 12f
        const val OFFSET_HALF_NEGATIVE = -0.5f
        const val STROKE_WIDTH_2 = 2f

        /* overlay badges */
        const val BADGE_HEIGHT_DP = 26f
        const val TEXT_SIZE_BADGE = 12f
        const val SPACING_MEDIUM = 8f
        const val SPACING_QUARTER = 4f
        const val BADGE_MARGIN = 8f

        const val CASE_HEIGHT_144 = 144f  // 250 case
        const val CASE_HEIGHT_162 = 162f  // 320 case
        const val CASE_HEIGHT_184 = 184f  // 360 case
        const val CASE_HEIGHT_208 = 208f  // 375 case

        const val DEFAULT_CASE_HEIGHT = 32f
        const val BASE_OFFSET = 28f

        /**
         * The literal "{star}" prefix is exactly 6 characters, which matches the span range used
         * during measuring. Both `%s` slots must be filled in order: rating value, then review
         * count.
         */
        const val STAR_FORMAT = "{star}%s (%s)"
        const val DISCOUNT_KEY = "discount"
        const val STAR_KEY = "star"
        const val REVIEW_KEY = "review"
        const val ADDRESS_KEY = "address"

        @JvmStatic
        fun create(viewGroup: ViewGroup, resolvedAd: SlotResolvedAd): BaseCase {
            // This reads the parent's measured width, so it must run after the parent is measured.
            // A width of 0 falls through to the 250 case.
            val width = DeviceUtils.pixelsToDp(viewGroup.context, viewGroup.measuredWidth)
            val bodyText = resolvedAd.getTextAsset("body")
            val starText = resolvedAd.getTextAsset("star")
            val reviewText = resolvedAd.getTextAsset("review")
            val hasPrice = bodyText != null
            // The badge row counts if either a star or a review asset exists, the same condition
            // under which `renderTemplate` shows one of the two rating badges.
            val hasBadge = starText != null || reviewText != null
            // The thresholds are checked from largest to smallest, so a 1080 px parent at density
            // 3, which is 360 dp, gets the 360 case.
            return when {
                width >= 375 -> TravellingNda375Case(hasPrice, hasBadge)
                width >= 360 -> TravellingNda360Case(hasPrice, hasBadge)
                width >= 320 -> TravellingNda320Case(hasPrice, hasBadge)
                else -> TravellingNda250Case(hasPrice, hasBadge)
            }
        }
    }
}
