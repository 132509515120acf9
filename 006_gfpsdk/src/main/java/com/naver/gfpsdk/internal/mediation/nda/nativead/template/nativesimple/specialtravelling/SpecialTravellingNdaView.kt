/*
 * Binds a travel-style native ad to a hand-laid-out view: a square media block on the left, a text
 * column of title, discount/price row and sponsor/rating row, and an optional arrow on the right.
 * bind sets each child's visibility from the assets that are present, and measurement and layout
 * both branch on that visibility, so bind must run before a measure pass.
 * measureAllChildrenWithRatio records the three row widths and whether the arrow fits. onLayout
 * reuses those fields, so it depends on a measure pass having run with the same spec. The spec is
 * rebuilt from the current measured width on every call rather than cached.
 */
package com.naver.gfpsdk.internal.mediation.nda.nativead.template.nativesimple.specialtravelling

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.naver.ads.ui.NasFrameLayout
import com.naver.ads.ui.NasTextView
import com.naver.ads.util.MeasureUtils
import com.naver.gfpsdk.GfpAdChoicesView
import com.naver.gfpsdk.GfpMediaView
import com.naver.gfpsdk.GfpNativeAdView
import com.naver.gfpsdk.internal.mediation.nda.nativead.template.widget.ShadowFrameLayout
import com.naver.gfpsdk.mediation.NativeAssetProvider
import com.naver.gfpsdk.internal.DensityConverter
import com.naver.gfpsdk.mediation.NativeSimpleTemplateView
import com.naver.gfpsdk.mediation.nda.R
import kotlin.math.max

internal class SpecialTravellingNdaView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : NativeSimpleTemplateView(context, attrs, defStyleAttr), DensityConverter {

    private val mediaContainer: NasFrameLayout
    private val mediaView: GfpMediaView
    private val moreIcon: ImageView
    private val titleView: NasTextView
    private val discountView: NasTextView
    private val priceView: NasTextView
    private val sponsorView: NasTextView
    private val dotIcon: NasFrameLayout
    private val starIcon: ImageView
    private val starRatingOrReviewView: NasTextView
    private val arrowIconContainer: FrameLayout
    private val arrowIconShadow: ShadowFrameLayout
    private val arrowIcon: ImageView
    private val adChoicesView: GfpAdChoicesView

    /**
     * These four fields are written only in measureAllChildrenWithRatio and read in onLayout. The
     * widest of the three row widths sets the width of the centred content block.
     */
    private var arrowVisible: Boolean = false
    private var titleWidth: Float = 0f
    private var detailWidth: Float = 0f
    private var sponsorWidth: Float = 0f

    init {
        // The layout must be inflated into this view before any findViewById lookup below can
        // resolve.
        inflate(context, R.layout.gfp__ad__special_travelling_nda_view, this)

        mediaContainer = findViewById(R.id.media_container)
        mediaView = findViewById(R.id.media)
        moreIcon = findViewById(R.id.more_icon)
        titleView = findViewById(R.id.title)
        discountView = findViewById(R.id.discount)
        priceView = findViewById(R.id.price)
        sponsorView = findViewById(R.id.sponsor)
        dotIcon = findViewById(R.id.dot_icon)
        starIcon = findViewById(R.id.star_icon)
        starRatingOrReviewView = findViewById(R.id.star_rating_or_review)
        arrowIconContainer = findViewById(R.id.arrow_icon_container)
        arrowIconShadow = findViewById(R.id.arrow_icon_shadow)
        arrowIcon = findViewById(R.id.arrow_icon)
        adChoicesView = findViewById(R.id.ad_choices)

        clipChildren = false
    }

    /**
     * The spec is built anew on each call from the context and measuredWidthInDp, so measure and
     * layout each see the width at the time they run.
     */
    fun getLayoutSpec(): TravellingLayoutSpec {
        return TravellingLayoutSpec.create(context, measuredWidthInDp)
    }

    /**
     * With the narrow spec the view's own measured width is the base width. Any other spec
     * supplies a fixed screenWidth instead.
     */
    override val baseWidthInDp: Float get() = when (val spec = getLayoutSpec()) {
        is TravellingLayoutSpec.NarrowTravellingLayoutSpec -> measuredWidthInDp
        else -> spec.screenWidth()
    }

    /**
     * Base height adds card spacing to the image width. onLayout places the media half a card
     * spacing from the top, which leaves the other half below it.
     */
    override val baseHeightInDp: Float get() = getLayoutSpec().let { it.imageWidth() + it.cardSpacing() }

    override fun measureAllChildrenWithRatio(width: Int, height: Int) {
        val spec = getLayoutSpec()
        val totalWidth = spec.screenWidthPx()
        val mediaSize = spec.imageWidthPx().toInt()

        MeasureUtils.measureExactly(mediaContainer, mediaSize, mediaSize)
        val moreIconSize = spec.iconSizePx().toInt()
        MeasureUtils.measureExactly(moreIcon, moreIconSize, moreIconSize)

        // The space for the text column is the total width minus the media, one margin and padding
        // on both sides. For example, 1000 - (300 + 40 + 2 × 30) = 600.
        val availableWidth = (totalWidth - (mediaSize + spec.marginPx()
                + spec.horizontalPaddingPx() * 2)).toInt()

        // Whatever textWidthPx returns is used as the title's text size in pixels.
        val titleFontSize = spec.textWidthPx()
        val titleH = spec.cardHeightPx().toInt()
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleFontSize)
        // The first measure finds the text width capped at the available width; a hidden title is
        // capped at 0 instead. The second measure keeps that width but forces the height to
        // titleH.
        MeasureUtils.measureAtMost(titleView, if (titleView.visibility == View.VISIBLE) availableWidth else 0, titleH)
        MeasureUtils.measureExactly(titleView, titleView.measuredWidth, titleH)
        titleWidth = titleView.measuredWidth.toFloat()

        val detailFontSize = spec.ctaWidthPx()
        val detailH = spec.ctaHeightPx().toInt()

        // The row widths accumulate with +=, so they are reset at the start of each measure pass.
        detailWidth = 0f
        if (discountView.visibility == View.VISIBLE) {
            discountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, detailFontSize)
            MeasureUtils.measureAtMost(discountView, availableWidth, detailH)
            MeasureUtils.measureExactly(discountView, discountView.measuredWidth, detailH)
            detailWidth += discountView.measuredWidth.toFloat()
        }

        if (priceView.visibility == View.VISIBLE) {
            // The price gets what the discount left. One spacing gap is subtracted only when the
            // discount took width.
            val priceAvailable = (availableWidth - detailWidth
                    - (if (detailWidth > 0f) spec.spacingPx() else 0f)).toInt()
            priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, detailFontSize)
            MeasureUtils.measureAtMost(priceView, priceAvailable, detailH)
            MeasureUtils.measureExactly(priceView, priceView.measuredWidth, detailH)
            detailWidth += spec.spacingPx() + priceView.measuredWidth.toFloat()
        }

        sponsorWidth = 0f
        // The rating block's width is the dot plus two spacings, plus the star and label padding
        // when a star is shown, plus the rating text. The rating text itself is capped at what
        // remains of the available width.
        if (starRatingOrReviewView.visibility == View.VISIBLE) {
            val dotIconSize = spec.iconGapPx().toInt()
            MeasureUtils.measureExactly(dotIcon, dotIconSize, dotIconSize)
            sponsorWidth += spec.iconGapPx() + spec.spacingPx() * 2

            if (starIcon.visibility == View.VISIBLE) {
                val starIconSize = spec.indicatorHeightPx().toInt()
                MeasureUtils.measureExactly(starIcon, starIconSize, starIconSize)
                sponsorWidth += spec.indicatorHeightPx() + spec.labelPaddingPx()
            }

            starRatingOrReviewView.setTextSize(TypedValue.COMPLEX_UNIT_PX, detailFontSize)
            MeasureUtils.measureAtMost(starRatingOrReviewView, availableWidth - sponsorWidth.toInt(), detailH)
            MeasureUtils.measureExactly(starRatingOrReviewView, starRatingOrReviewView.measuredWidth, detailH)
            sponsorWidth += starRatingOrReviewView.measuredWidth.toFloat()
        }

        // The sponsor text is measured last and only gets the width the rating block did not use.
        val sponsorAvailable = (availableWidth - sponsorWidth).toInt()
        sponsorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, detailFontSize)
        MeasureUtils.measureAtMost(sponsorView, if (sponsorView.visibility == View.VISIBLE) sponsorAvailable else 0, detailH)
        MeasureUtils.measureExactly(sponsorView, sponsorView.measuredWidth, detailH)
        sponsorWidth += sponsorView.measuredWidth.toFloat()

        // Arrow: always measure, but visibility depends on available space
        val arrowContainerSize = spec.contentPaddingPx().toInt()
        arrowIconShadow.scale = spec.scale()
        MeasureUtils.measureExactly(arrowIconContainer, arrowContainerSize, arrowContainerSize)

        // Show arrow only if there's enough space
        val remainingSpace = totalWidth - (mediaSize + spec.marginPx()
                + max(titleWidth, max(detailWidth, sponsorWidth)))
        arrowVisible = remainingSpace >= spec.gutterPx() * 2
        // Visibility is decided here during measurement. onLayout reads arrowVisible rather than
        // the view's visibility.
        arrowIconContainer.visibility = if (arrowVisible) View.VISIBLE else View.GONE
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val spec = getLayoutSpec()

        // The gap after the media is cardSpacing when the arrow shows and margin otherwise. The
        // arrow adds another cardSpacing plus its own width.
        val contentWidth = mediaContainer.measuredWidth +
                (if (arrowVisible) spec.cardSpacingPx() else spec.marginPx()) +
                max(titleWidth, max(detailWidth, sponsorWidth)) +
                (if (arrowVisible) spec.cardSpacingPx() + arrowIconContainer.measuredWidth else 0f)
        // This centres the content block horizontally. If the block is wider than the view,
        // contentX becomes negative and the block overflows equally on both sides.
        val contentX = ((measuredWidth - contentWidth) / 2).toInt()
        val contentY = (spec.cardSpacingPx() / 2).toInt()

        layoutChild(
            mediaContainer, contentX, contentY
        )

        val moreIconMargin = spec.iconMarginPx().toInt()
        // The more icon sits in the media's bottom-right corner, inset by iconMargin on both axes.
        val moreIconLeft = mediaContainer.right - moreIcon.measuredWidth - moreIconMargin
        val moreIconTop = mediaContainer.bottom - moreIcon.measuredHeight - moreIconMargin
        layoutChild(moreIcon, moreIconLeft, moreIconTop)

        // This is the same gap choice used in contentWidth, so the laid-out text starts where the
        // centring assumed it would.
        val textGap = if (arrowVisible) spec.cardSpacingPx() else spec.marginPx()
        val afterLeft = (mediaContainer.right + textGap).toInt()
        val afterTop = contentY
        val detailGap = spec.spacingPx().toInt()

        // The title is offset by labelMargin when the detail row took width and by labelGap
        // otherwise.
        val titleT = (afterTop + if (detailWidth > 0f) {
            spec.labelMarginPx()
        } else {
            spec.labelGapPx()
        }).toInt()
        layoutChild(titleView, afterLeft, titleT)
        val titleR = titleView.right

        var detailR = 0
        // bottomGap is the top of the sponsor row. With a detail row it sits below that row plus
        // one spacing; without one it sits below the title plus smallSpacing.
        val hasDetailRow = discountView.visibility == View.VISIBLE || priceView.visibility == View.VISIBLE
        val bottomGap = if (hasDetailRow) {
            val detailT = (titleT + titleView.measuredHeight + spec.labelPaddingPx()).toInt()
            var detailLeft = afterLeft
            var maxH = 0
            if (discountView.visibility == View.VISIBLE) {
                layoutChild(discountView, detailLeft, detailT)
                // The next item starts past the discount plus one detail gap.
                detailLeft += discountView.measuredWidth + detailGap
                maxH = discountView.measuredHeight
                detailR = discountView.right
            }
            if (priceView.visibility == View.VISIBLE) {
                layoutChild(priceView, detailLeft, detailT)
                // Both detail views are measured to the same detailH, so overwriting maxH with the
                // price height keeps the row height unchanged.
                maxH = priceView.measuredHeight
                detailR = priceView.right
            }
            detailT + maxH + spec.spacingPx().toInt()
        } else {
            (titleT + titleView.measuredHeight + spec.smallSpacingPx().toInt())
        }

        // sponsorR starts at the sponsor text's right edge and is replaced by the rating text's
        // right edge when shown. The arrow is positioned from this value.
        var sponsorR: Int
        val bottomRowHeight = spec.ctaHeightPx().toInt()
        layoutChild(sponsorView, afterLeft, bottomGap)
        val afterSponsor = afterLeft + sponsorView.measuredWidth + detailGap
        sponsorR = sponsorView.right

        var improvedAfterSponsor = afterSponsor
        if (dotIcon.visibility == View.VISIBLE) {
            // The dot and star are centred vertically in the row height. The text views already
            // have exactly that height, so they are placed at bottomGap directly.
            val topInBottomRow = bottomGap + (bottomRowHeight - dotIcon.measuredHeight) / 2
            layoutChild(dotIcon, improvedAfterSponsor, topInBottomRow)
            improvedAfterSponsor += dotIcon.measuredWidth + detailGap
        }

        if (starIcon.visibility == View.VISIBLE) {
            val iconTop = bottomGap + (bottomRowHeight - starIcon.measuredHeight) / 2
            layoutChild(starIcon, improvedAfterSponsor, iconTop)
            improvedAfterSponsor += (starIcon.measuredWidth + spec.labelPaddingPx().toInt())
        }

        if (starRatingOrReviewView.visibility == View.VISIBLE) {
            layoutChild(starRatingOrReviewView, improvedAfterSponsor, bottomGap)
            sponsorR = starRatingOrReviewView.right
        }

        if (arrowVisible) {
            // The arrow sits one text gap past the rightmost edge of any row and is centred
            // vertically against the media.
            val arrowX = (max(titleR, max(detailR, sponsorR)) + textGap).toInt()
            val arrowY = contentY + (mediaContainer.measuredHeight - arrowIconContainer.measuredHeight) / 2
            layoutChild(arrowIconContainer, arrowX, arrowY)
        }
    }

    /**
     * Every view is first set GONE and made VISIBLE only when its asset is present. A star rating
     * takes priority over a review, and the star icon appears only with a rating. The dot appears
     * whenever either one is present.
     */
    override fun bind(
        nativeAdView: GfpNativeAdView, nativeAssetProvider: NativeAssetProvider, isDarkMode: Boolean
    ) {
        val title = nativeAssetProvider.titleWithOption
        val discount = nativeAssetProvider.getExtraTextWithOption(DISCOUNT_KEY)
        val price = nativeAssetProvider.bodyWithOption
        val sponsor = nativeAssetProvider.advertiserNameWithOption
        val starRating = nativeAssetProvider.getExtraTextWithOption(STAR_KEY)
        val review = nativeAssetProvider.getExtraTextWithOption(REVIEW_KEY)

        val mainTextColor = if (isDarkMode) ContextCompat.getColor(context, R.color.gfp__ad__bon_ui_neutral_foreground_subtle_1_dark)
        else ContextCompat.getColor(context, R.color.gfp__ad__bon_ui_neutral_foreground_subtle_1_light)
        val discountTextColor = if (isDarkMode) ContextCompat.getColor(context, R.color.gfp__ad__bon_ui_function_common_negative_default_dark)
        else ContextCompat.getColor(context, R.color.gfp__ad__bon_ui_function_common_negative_default_light)
        val bulletColor = if (isDarkMode) ContextCompat.getColor(context, R.color.gfp__ad__bon_ui_neutral_foreground_decorative_2_dark)
        else ContextCompat.getColor(context, R.color.gfp__ad__bon_ui_neutral_foreground_decorative_2_light)
        val subtitleColor = if (isDarkMode) ContextCompat.getColor(context, R.color.gfp__ad__bon_ui_neutral_foreground_subtle_2_dark)
        else ContextCompat.getColor(context, R.color.gfp__ad__bon_ui_neutral_foreground_subtle_2_light)

        nativeAdView.mediaView = mediaView

        titleView.visibility = GONE
        if (title != null) {
            titleView.visibility = VISIBLE
            titleView.setTextColor(mainTextColor)
            titleView.text = title.text
        }

        discountView.visibility = GONE
        if (discount != null) {
            discountView.visibility = VISIBLE
            discountView.setTextColor(discountTextColor)
            discountView.text = discount.text
        }

        priceView.visibility = GONE
        if (price != null) {
            priceView.visibility = VISIBLE
            priceView.setTextColor(mainTextColor)
            priceView.text = price.text
        }

        sponsorView.visibility = GONE
        if (sponsor != null) {
            sponsorView.visibility = VISIBLE
            sponsorView.setTextColor(subtitleColor)
            sponsorView.text = sponsor.text
        }

        dotIcon.visibility = GONE
        starIcon.visibility = GONE
        starRatingOrReviewView.visibility = GONE
        if (starRating != null || review != null) {
            dotIcon.visibility = VISIBLE
            dotIcon.setBackgroundColor(bulletColor)
            starRatingOrReviewView.visibility = VISIBLE
            starRatingOrReviewView.setTextColor(subtitleColor)
            if (starRating != null) {
                starIcon.visibility = VISIBLE
                starRatingOrReviewView.text = starRating.text
            } else {
                // At this point starRating is null and the outer check required one of the two to
                // be non-null, so review is non-null here.
                starRatingOrReviewView.text = review!!.text
            }
        }

        arrowIconShadow.shadowOffsetX = SHADOW_OFFSET_X
        arrowIconShadow.shadowOffsetY = SHADOW_OFFSET_Y
        arrowIconShadow.shadowAlpha = SHADOW_ALPHA
        arrowIconShadow.shadowBlurRadius = SHADOW_RADIUS

        val arrowIconResId = if (isDarkMode) R.drawable.gfp__ad__icon_arrow_landing_dark
        else R.drawable.gfp__ad__icon_arrow_landing_light
        arrowIcon.setImageResource(arrowIconResId)

        // The ad choices view is hidden but still registered with the native ad view.
        adChoicesView.visibility = GONE
        nativeAdView.adChoicesView = adChoicesView
    }

    companion object {
        const val SHADOW_ALPHA = 0.14f
        const val SHADOW_OFFSET_X = 0f
        const val SHADOW_OFFSET_Y = 1f
        const val SHADOW_RADIUS = 6f

        /**
         * These keys select extra text assets for the discount, star rating and review.
         */
        const val DISCOUNT_KEY = "discount"
        const val STAR_KEY = "star"
        const val REVIEW_KEY = "review"
    }
}
