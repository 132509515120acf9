/*
 * Lays out a shopping-label native ad with these parts: an advertiser line with a store image, a
 * top divider, a media box holding body text and up to two badges, a CTA or bottom divider, a
 * notice line and an ad-choices icon. bind fills the child views from a NativeAssetProvider,
 * registers them on the GfpNativeAdView and records which kind of view fills the second badge
 * slot. measureAllChildrenWithRatio sizes every child from an AdLayoutSpec chosen by width, scaled
 * by the actual height over the base height. onLayout then places the children using the same spec
 * and the sizes measured before. Because layout reads measured sizes and measurement reads
 * visibilities set by bind, the calls must run in the order bind, measure, layout.
 */
package com.naver.gfpsdk.internal.mediation.nda.nativead.template.nativesimple.shoppinglabel

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.naver.ads.ui.NasFrameLayout
import com.naver.ads.ui.NasImageView
import com.naver.ads.ui.NasTextView
import com.naver.ads.util.MeasureUtils
import com.naver.gfpsdk.GfpAdChoicesView
import com.naver.gfpsdk.GfpMediaView
import com.naver.gfpsdk.GfpNativeAdView
import com.naver.gfpsdk.internal.DensityConverter
import com.naver.gfpsdk.internal.mediation.nativead.AdLayoutSpec
import com.naver.gfpsdk.internal.mediation.nativead.CtaAwareBannerDimensions
import com.naver.gfpsdk.internal.mediation.nativead.CtaLayoutSpec
import com.naver.gfpsdk.internal.mediation.nativead.ExpandedAdLayoutSpec
import com.naver.gfpsdk.internal.mediation.nativead.LargeTemplateDimensions
import com.naver.gfpsdk.internal.mediation.nativead.NdaCompactLayoutOptions
import com.naver.gfpsdk.internal.mediation.nativead.NdaLargeLayoutOptions
import com.naver.gfpsdk.mediation.NativeAssetProvider
import com.naver.gfpsdk.mediation.NativeSimpleTemplateView
import com.naver.gfpsdk.mediation.nda.R
import kotlin.math.roundToInt

/**
 * Children are inflated from one layout resource, but each one is measured and positioned by the
 * code below from spec values rather than by the container's own rules.
 */
internal class ShoppingLabelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : NativeSimpleTemplateView(context, attrs, defStyleAttr), DensityConverter {

    private val advertiserView: TextView
    private val topDivider: View
    private val mediaContainer: NasFrameLayout
    private val mediaView: GfpMediaView
    private val bodyView: TextView
    private val firstBadgeContainer: NasFrameLayout
    private val firstImageBadge: NasImageView
    private val firstTextBadge: NasTextView
    private val secondBadgeContainer: NasFrameLayout
    private val secondImageBadge: NasImageView
    private val secondTextBadge: NasTextView
    private val ctaContainer: FrameLayout
    private val ctaView: NasTextView
    private val bottomDivider: View
    private val noticeView: TextView
    private val adChoicesView: GfpAdChoicesView
    private val storeImageBadge: NasImageView

    /**
     * The spec together with the dp width it was built for. While cachedSpec is null, the next
     * read of sizeSpec always builds a new spec.
     */
    private var cachedSpec: AdLayoutSpec? = null
    private var cachedWidthInDp = -1f
    /**
     * Holds the spec's widthPixels for which the body line cap and second-badge visibility were
     * last applied. It starts at 0, so the first measure applies them unless widthPixels is 0.
     */
    private var cachedStyle = 0
    /**
     * Set during bind. It is IMAGE when an image fills the second slot, TEXT whenever the second
     * label text is placed, and NONE otherwise. setBadgeVisibility reads it to decide which view
     * to toggle.
     */
    private var badgeType = BadgeType.NONE

    /**
     * Every child reference is fetched once here, so the inflated layout must contain each of
     * these ids with a matching view type.
     */
    init {
        LayoutInflater.from(context)
            .inflate(R.layout.gfp__ad__shopping_label_view, this)

        advertiserView = findViewById(R.id.advertiser)
        topDivider = findViewById(R.id.top_divider)
        mediaContainer = findViewById(R.id.media_container)
        mediaView = findViewById(R.id.media)
        bodyView = findViewById(R.id.body)
        firstBadgeContainer = findViewById(R.id.first_badge_container)
        firstImageBadge = findViewById(R.id.first_image_badge)
        firstTextBadge = findViewById(R.id.first_text_badge)
        secondBadgeContainer = findViewById(R.id.second_badge_container)
        secondImageBadge = findViewById(R.id.second_image_badge)
        secondTextBadge = findViewById(R.id.second_text_badge)
        ctaContainer = findViewById(R.id.cta_or_bottom_divider_container)
        ctaView = findViewById(R.id.cta)
        bottomDivider = findViewById(R.id.bottom_divider)
        noticeView = findViewById(R.id.notice)
        adChoicesView = findViewById(R.id.ad_choices)
        storeImageBadge = findViewById(R.id.store_image_badge)
    }

    private enum class BadgeType { TEXT, IMAGE, NONE }

    /**
     * Both base sizes come from the current spec, so they change whenever the width falls into a
     * different spec bracket.
     */
    override val baseWidthInDp: Float
        get() = sizeSpec.width

    override val baseHeightInDp: Float
        get() = sizeSpec.height

    /**
     * Each size is taken from the spec through a scaled call that receives ratio = height /
     * baseHeightInPixels. For example, a height of 300 px against a base of 200 px gives ratio
     * 1.5.
     */
    override fun measureAllChildrenWithRatio(width: Int, height: Int) {
        val ratio = height.toFloat() / baseHeightInPixels

        // This value is also used as horizontal padding in the media width and notice width below.
        val topPadding = sizeSpec.scaledEdge(ratio).toInt()

        // The body line cap and second-badge visibility are re-applied only when the spec's
        // widthPixels differs from the last applied value. A compact spec gets a single body line
        // and a hidden second badge; every other spec allows three lines and shows it.
        if (sizeSpec.widthPixels != cachedStyle) {
            if (sizeSpec is NdaCompactLayoutOptions) {
                bodyView.maxLines = 1
                setBadgeVisibility(GONE)
            } else {
                bodyView.maxLines = 3
                setBadgeVisibility(VISIBLE)
            }
            cachedStyle = sizeSpec.widthPixels
        }

        // The advertiser is first measured at its natural width; that width is kept for the fit
        // check below.
        advertiserView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeSpec.scaledTopMargin(ratio))
        MeasureUtils.measureAtMost(advertiserView, width, height)
        val advertiserWidth = advertiserView.measuredWidth
        val advertiserHeight = advertiserView.measuredHeight

        // store image badge
        val storeImageHeight = sizeSpec.scaledPadding(ratio).toInt()
        // The width follows the drawable's aspect ratio at the spec height. For example, a 120×40
        // drawable at height 30 gives 3.0 × 30 = 90 px. The measured width is read back after the
        // exact measure.
        var storeImageWidth = (getAspectRatio(storeImageBadge) * storeImageHeight).roundToInt()
        MeasureUtils.measureExactly(storeImageBadge, storeImageWidth, storeImageHeight)
        storeImageWidth = storeImageBadge.measuredWidth

        val horizontalMargin = sizeSpec.scaledThinStrip(ratio).toInt()
        val availableWidth = sizeSpec.widthWithoutPadding(width, ratio).toInt()
        // If advertiser, gap and store image together exceed the available width, the advertiser
        // is re-measured to exactly the leftover width. For example, available 300, store image 90
        // and gap 8 leave 202 px for the advertiser.
        if (availableWidth < advertiserWidth + storeImageWidth + horizontalMargin) {
            val advertiserNewWidth = availableWidth - (horizontalMargin + storeImageWidth)
            MeasureUtils.measureExactly(advertiserView, advertiserNewWidth, advertiserHeight)
        }

        val dividerHeight = sizeSpec.scaledHairline(ratio).toInt()
        // The top divider spans the full available width at hairline thickness.
        MeasureUtils.measureExactly(topDivider, availableWidth, dividerHeight)

        val mediaContainerHeight = sizeSpec.scaledBannerHeight(ratio).toInt()
        val mediaContainerWidth = sizeSpec.scaledBannerBorder(ratio).toInt()
        MeasureUtils.measureExactly(mediaContainer, mediaContainerWidth, mediaContainerHeight)

        // The width left for the body and badges beside the media: the full width minus the spec's
        // button-width offset and topPadding. Both badge and body widths are capped by it.
        val mediaWidth = width - (sizeSpec.scaledButtonWidth(ratio) + topPadding)

        // Both badge slots share this height, as well as the same text size and horizontal
        // padding.
        val firstBadgeContainerHeight = sizeSpec.scaledMinHeight(ratio).toInt()
        val badgeTextSize = sizeSpec.scaledMediumGap(ratio)
        val badgeHorizontalPadding = sizeSpec.scaledLabelSize(ratio).toInt()
        // A text badge is first measured at its natural width, then clamped to mediaWidth and
        // measured exactly. An image badge instead takes its width from the drawable aspect ratio
        // at the slot height. Inside that branch, ratio is the image aspect ratio, not the scale
        // ratio; for example, a 60×20 drawable at height 18 gives width 54.
        if (hasFirstBadge()) {
            if (firstTextBadge.visibility == VISIBLE) {
                firstTextBadge.setPadding(
                    badgeHorizontalPadding,
                    firstTextBadge.paddingTop,
                    badgeHorizontalPadding,
                    firstTextBadge.paddingBottom
                )
                firstTextBadge.setTextSize(TypedValue.COMPLEX_UNIT_PX, badgeTextSize)
                MeasureUtils.measureAtMost(
                    firstBadgeContainer,
                    width,
                    firstBadgeContainerHeight
                )
                val finalWidth = firstTextBadge.measuredWidth.coerceAtMost(mediaWidth)
                MeasureUtils.measureExactly(firstBadgeContainer, finalWidth, firstBadgeContainerHeight)
            } else {
                val ratio = getAspectRatio(firstImageBadge)
                val finalWidth = (ratio * firstBadgeContainerHeight).toInt()
                MeasureUtils.measureExactly(firstBadgeContainer, finalWidth, firstBadgeContainerHeight)
            }
        }

        // Same sizing for the second slot. Under a compact spec hasSecondBadge is false, so this
        // container is not measured again here.
        if (hasSecondBadge()) {
            if (secondTextBadge.visibility == VISIBLE) {
                secondTextBadge.setPadding(
                    badgeHorizontalPadding,
                    secondTextBadge.paddingTop,
                    badgeHorizontalPadding,
                    secondTextBadge.paddingBottom
                )
                secondTextBadge.setTextSize(TypedValue.COMPLEX_UNIT_PX, badgeTextSize)
                MeasureUtils.measureAtMost(
                    secondBadgeContainer,
                    width,
                    firstBadgeContainerHeight
                )
                val finalWidth = secondTextBadge.measuredWidth.coerceAtMost(mediaWidth)
                MeasureUtils.measureExactly(secondBadgeContainer, finalWidth, firstBadgeContainerHeight)
            } else {
                val ratio = getAspectRatio(secondImageBadge)
                val finalWidth = (ratio * firstBadgeContainerHeight).toInt()
                MeasureUtils.measureExactly(secondBadgeContainer, finalWidth, firstBadgeContainerHeight)
            }
        }

        // These heights are read back to size the body when the badges stack.
        var firstBadgeContainerHeightResult = firstBadgeContainer.measuredHeight
        var secondBadgeContainerHeight = secondBadgeContainer.measuredHeight

        val badgeVerticalMargin = sizeSpec.scaledTinyGap(ratio).toInt()
        val bodyMargin = sizeSpec.scaledSmallGap(ratio).toInt()

        // The body is first measured at-most to find its natural height, then measured exactly at
        // mediaWidth so its width is fixed.
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeSpec.scaledSpacing(ratio))
        MeasureUtils.measureAtMost(bodyView, mediaWidth, height)
        val bodyHeight = bodyView.measuredHeight
        MeasureUtils.measureExactly(bodyView, mediaWidth, bodyHeight)

        // When the badges in one row would be wider than mediaWidth, they stack below the body.
        // The body then gets the media height minus the gap and both badge heights. For example,
        // 120 − (6 + 20 + 4 + 20) = 70 px.
        if (mediaWidth < getBadgesWidth(ratio)) {
            val bodyViewNewHeight =
                mediaContainerHeight - (bodyMargin + firstBadgeContainerHeightResult + badgeVerticalMargin + secondBadgeContainerHeight)
            MeasureUtils.measureExactly(bodyView, mediaWidth, bodyViewNewHeight)
        }

        // Integer division of the height by the line height, clamped to the range 1 to 3. For
        // example, 70 / 22 gives 3 and 40 / 22 gives 1.
        val maxLineCount =
            (bodyView.measuredHeight / bodyView.lineHeight).coerceAtLeast(1).coerceAtMost(3)
        bodyView.maxLines = maxLineCount

        // The body is re-measured at the same height so that the reduced maxLines takes effect in
        // the measured result.
        if (maxLineCount != 3) {
            val bodyViewHeight = bodyView.measuredHeight
            MeasureUtils.measureExactly(bodyView, mediaWidth, bodyViewHeight)
        }

        // The container holds the CTA at header height when a CTA is shown, and otherwise only the
        // bottom divider at hairline height. bind keeps exactly one of the two visible.
        if (ctaView.visibility == VISIBLE) {
            ctaView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeSpec.scaledTitleSize(ratio))
            MeasureUtils.measureExactly(
                ctaContainer,
                availableWidth,
                sizeSpec.scaledHeaderHeight(ratio).toInt()
            )
        } else {
            MeasureUtils.measureExactly(
                ctaContainer,
                availableWidth,
                sizeSpec.scaledHairline(ratio).toInt()
            )
        }

        MeasureUtils.measureAtMost(
            adChoicesView,
            width,
            sizeSpec.scaledHeaderSize(ratio).toInt()
        )

        // The notice gets the width left after padding on both sides, the ad-choices icon and a
        // spec gap, so it stops before the icon.
        val noticeViewWidth =
            (width - (topPadding * 2 + adChoicesView.measuredWidth + sizeSpec.scaledStripHeight(
                ratio
            ))).toInt()

        noticeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeSpec.scaledNarrowGap(ratio))
        MeasureUtils.measureExactly(
            noticeView,
            noticeViewWidth,
            sizeSpec.scaledPaddingLarge(ratio).toInt()
        )
    }

    /**
     * The same ratio is recomputed from the measured height. Every child's left and top come from
     * spec offsets or from sizes saved by measureAllChildrenWithRatio, so this must run after that
     * measurement.
     */
    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {

        val parentWidth = measuredWidth
        val parentHeight = measuredHeight
        val ratio = parentHeight.toFloat() / baseHeightInPixels

        val leftPadding = sizeSpec.scaledEdge(ratio).toInt()
        val advertiserWidth = advertiserView.measuredWidth
        val advertiserHeight = advertiserView.measuredHeight
        // Compares the advertiser's measured height with the spec's expected height; a nonzero
        // difference shifts the top by half of it. For example, height 24 against 20 moves the top
        // up 2 px, and a shorter text moves it down.
        val heightDiff = advertiserHeight - (sizeSpec.scaledSideMargin(ratio).toInt())

        val advertiserTop =
            if (heightDiff != 0) {
                sizeSpec.scaledLargeIcon(ratio).toInt() - heightDiff / 2
            } else {
                sizeSpec.scaledLargeIcon(ratio).toInt()
            }

        layoutChild(advertiserView, leftPadding, advertiserTop)

        val horizontalSpacing = sizeSpec.scaledThinStrip(ratio).toInt()
        val storeImageTop = sizeSpec.scaledHeaderIcon(ratio).toInt()

        // Placed right after the advertiser's measured width, which the measure step may already
        // have shrunk to make room for this image.
        layoutChild(
            storeImageBadge,
            leftPadding + advertiserWidth + horizontalSpacing,
            storeImageTop
        )

        val dividerMargin = sizeSpec.scaledIconSize(ratio).toInt()
        layoutChild(topDivider, leftPadding, dividerMargin)

        val mediaContainerTop = sizeSpec.scaledTitleHeight(ratio).toInt()
        layoutChild(mediaContainer, leftPadding, mediaContainerTop)

        val mediaContainerHeight = mediaContainer.measuredHeight
        val bodyWidth = bodyView.measuredWidth
        val bodyHeight = bodyView.measuredHeight
        val firstBadgeContainerWidth = firstBadgeContainer.measuredWidth
        val firstBadgeContainerHeight = firstBadgeContainer.measuredHeight
        val badgeHorizontalMargin = sizeSpec.scaledTinyGap(ratio).toInt()
        val bodyMargin = sizeSpec.scaledSmallGap(ratio).toInt()

        // offset centres the body-plus-badges block inside the media box. For example, box 120 and
        // block 80 give offset 20; a block taller than the box gets 0.
        val totalBadgesWidth = getBadgesWidth(ratio)

        val textBlockHeight = getTextBlockHeight(ratio)
        val offset = if (mediaContainerHeight > textBlockHeight) (mediaContainerHeight - textBlockHeight) / 2 else 0

        // Stacked case: the badges go under the body, with the second one below the first after
        // the tiny gap. offset is added to each top separately, which gives the same result as
        // adding it once.
        if (bodyWidth < totalBadgesWidth) {
            val iconTopMargin = sizeSpec.scaledButtonHeight(ratio).toInt()
            val bodyViewTop = iconTopMargin + offset
            val firstBadgeTop = iconTopMargin + bodyHeight + bodyMargin
            val secondBadgeTop = firstBadgeTop + firstBadgeContainerHeight + badgeHorizontalMargin
            val textLeftMargin = sizeSpec.scaledButtonWidth(ratio).toInt()
            layoutChild(bodyView, textLeftMargin, bodyViewTop)
            layoutChild(firstBadgeContainer, textLeftMargin, firstBadgeTop + offset)
            layoutChild(secondBadgeContainer, textLeftMargin, secondBadgeTop + offset)
        } else {
            val iconTopMargin = sizeSpec.scaledButtonHeight(ratio).toInt()
            val bodyViewTop = iconTopMargin + offset
            val firstBadgeTop = iconTopMargin + bodyHeight + bodyMargin + offset
            val textLeftMargin = sizeSpec.scaledButtonWidth(ratio).toInt()
            layoutChild(bodyView, textLeftMargin, bodyViewTop)
            layoutChild(firstBadgeContainer, textLeftMargin, firstBadgeTop)

            layoutChild(
                secondBadgeContainer,
                textLeftMargin + firstBadgeContainerWidth + badgeHorizontalMargin,
                firstBadgeTop
            )
        }

        // The CTA-or-divider container and the notice get their tops directly from the spec rather
        // than from the positions of the views above them.
        val ctaOrBottomDividerHeight = sizeSpec.scaledBodyWidth(ratio).toInt()
        layoutChild(ctaContainer, leftPadding, ctaOrBottomDividerHeight)

        val noticeViewHeight = sizeSpec.scaledFooterHeight(ratio).toInt()
        layoutChild(noticeView, leftPadding, noticeViewHeight)

        val adChoicesWidth = adChoicesView.measuredWidth
        val adChoicesHeight = sizeSpec.scaledContentHeight(ratio).toInt()
        // Right-aligned: the icon's right edge sits leftPadding px inside the parent's right edge.
        val adChoicesLeft = parentWidth - (adChoicesWidth + leftPadding)
        layoutChild(adChoicesView, adChoicesLeft, adChoicesHeight)
    }

    /**
     * Each optional view is first set to GONE and becomes visible and registered only when its
     * asset exists. A rebind with fewer assets therefore hides views left over from an earlier
     * bind. Colors are chosen by isDarkMode.
     */
    override fun bind(
        nativeAdView: GfpNativeAdView,
        nativeAssetProvider: NativeAssetProvider,
        isDarkMode: Boolean
    ) {
        val advertiserNameWithOption = nativeAssetProvider.advertiserNameWithOption
        val bodyWithOption = nativeAssetProvider.bodyWithOption
        val labelImage = nativeAssetProvider.getExtraImage(LABEL_IMAGE_KEY)
        val labelImage2 = nativeAssetProvider.getExtraImage(LABEL_IMAGE2_KEY)
        val labelTextWithOption =
            nativeAssetProvider.getExtraTextWithOption(LABEL_TEXT_KEY)
        val labelText2WithOption =
            nativeAssetProvider.getExtraTextWithOption(LABEL_TEXT2_KEY)
        val ctaWithOption = nativeAssetProvider.callToActionWithOption
        val noticeWithOption = nativeAssetProvider.noticeWithOption
        val storeImage = nativeAssetProvider.getExtraImage(STORE_IMAGE_KEY)

        val textColorRes = if (isDarkMode)
            R.color.gfp__ad__bon_ui_neutral_foreground_subtle_1_dark
        else
            R.color.gfp__ad__bon_ui_neutral_foreground_subtle_1_light

        // A single resolved text color is shared by the advertiser, body and CTA text.
        val textColor = ContextCompat.getColor(context, textColorRes)

        advertiserView.visibility = GONE
        advertiserNameWithOption?.let {
            advertiserView.apply {
                visibility = VISIBLE
                text = it.text
                setTextColor(textColor)
            }
            nativeAdView.advertiserView = advertiserView
        }

        val topDividerColorRes = if (isDarkMode)
            R.color.gfp__ad__shopping_label_divider_color_dark
        else
            R.color.gfp__ad__shopping_label_divider_color_light
        topDivider.setBackgroundColor(getColorCompat(topDividerColorRes))

        nativeAdView.mediaView = mediaView

        bodyView.visibility = GONE
        bodyWithOption?.let {
            bodyView.apply {
                visibility = VISIBLE
                text = it.text
                setTextColor(textColor)
            }
            nativeAdView.bodyView = bodyView
        }

        // Badge slots are filled in this order: label text, label image, label image2, label
        // text2, with at most two in total. For example, all four present gives the text in slot
        // one and the image in slot two. Only the two images gives image in slot one and image2 in
        // slot two.
        var badgeCount = 0

        badgeType = BadgeType.NONE
        firstImageBadge.visibility = GONE
        firstTextBadge.visibility = GONE
        secondImageBadge.visibility = GONE
        secondTextBadge.visibility = GONE
        labelTextWithOption?.let { labelText ->
            badgeCount++
            firstTextBadge.apply {
                visibility = VISIBLE
                text = labelText.text
                // The provider's text and background colors are used when present; otherwise fixed
                // color resources are used.
                labelText.getTextColor(context)?.let { setTextColor(it) }
                    ?: setTextColor(this@ShoppingLabelView.getColorCompat(R.color.gfp__ad__bon_ui_function_common_negative_default_light))
                labelText.getBgColor(context)?.let { setBackgroundColor(it) }
                    ?: setBackgroundColor(this@ShoppingLabelView.getColorCompat(R.color.gfp__ad__shopping_label_badge_background_color))
            }
            nativeAdView.setExtraTextView(LABEL_TEXT_KEY, firstTextBadge)
        }

        // No count check is needed here because only the label text can have come before, so this
        // image lands in slot one or two.
        labelImage?.let { label ->
            val labelImageBadge = if (++badgeCount == 1) {
                firstImageBadge
            } else {
                badgeType = BadgeType.IMAGE
                secondImageBadge
            }
            labelImageBadge.apply {
                visibility = VISIBLE
                setImageDrawable(label.drawable)
            }
            nativeAdView.setExtraImageView(LABEL_IMAGE_KEY, labelImageBadge)
        }

        // Skipped once two slots are filled.
        labelImage2?.let { label ->
            if (badgeCount < 2) {
                val labelImage2Badge = if (++badgeCount == 1) {
                    firstImageBadge
                } else {
                    badgeType = BadgeType.IMAGE
                    secondImageBadge
                }
                labelImage2Badge.apply {
                    visibility = VISIBLE
                    setImageDrawable(label.drawable)
                }
                nativeAdView.setExtraImageView(LABEL_IMAGE2_KEY, labelImage2Badge)
            }
        }

        secondTextBadge.visibility = GONE
        // Skipped once two slots are filled. When placed in slot one or two, the text is
        // registered under the second text key and badgeType becomes TEXT.
        labelText2WithOption?.let { labelText2 ->
            if (badgeCount < 2) {
                val labelTextView = if (++badgeCount == 1) {
                    firstTextBadge
                } else {
                    secondTextBadge
                }
                labelTextView.apply {
                    visibility = VISIBLE
                    text = labelText2.text
                    labelText2.getTextColor(context)?.let { setTextColor(it) }
                        ?: setTextColor(this@ShoppingLabelView.getColorCompat(R.color.gfp__ad__bon_ui_function_common_negative_default_light))
                    labelText2.getBgColor(context)?.let { setBackgroundColor(it) }
                        ?: setBackgroundColor(this@ShoppingLabelView.getColorCompat(R.color.gfp__ad__shopping_label_badge_background_color))
                }
                nativeAdView.setExtraTextView(LABEL_TEXT2_KEY, labelTextView)
                badgeType = BadgeType.TEXT
            }
        }

        // The bottom divider is shown by default and hidden below when a CTA exists, so the shared
        // container always shows one of them.
        bottomDivider.visibility = VISIBLE
        val dividerColorRes = if (isDarkMode)
            R.color.gfp__ad__shopping_label_divider_color_dark
        else
            R.color.gfp__ad__shopping_label_divider_color_light
        bottomDivider.setBackgroundColor(getColorCompat(dividerColorRes))

        ctaView.visibility = GONE
        ctaWithOption?.let {
            bottomDivider.visibility = GONE
            ctaView.apply {
                visibility = VISIBLE
                text = it.text
                setTextColor(textColor)
                val borderColorRes = if (isDarkMode)
                    R.color.gfp__ad__bon_ui_neutral_stroke_divider_dark
                else
                    R.color.gfp__ad__bon_ui_neutral_stroke_divider_light
                setBorderColor(this@ShoppingLabelView.getColorCompat(borderColorRes))
            }
            nativeAdView.callToActionView = ctaView
        }

        noticeView.visibility = GONE
        noticeWithOption?.let {
            noticeView.apply {
                visibility = VISIBLE
                text = it.text
                val noticeColorRes = if (isDarkMode) {
                    R.color.gfp__ad__bon_ui_neutral_foreground_subtle_3_dark
                } else {
                    R.color.gfp__ad__bon_ui_neutral_foreground_subtle_3_light
                }
                setTextColor(this@ShoppingLabelView.getColorCompat(noticeColorRes))
            }
            nativeAdView.noticeView = noticeView
        }

        storeImageBadge.visibility = GONE
        // The store image sits beside the advertiser; its measured size follows this drawable's
        // aspect ratio.
        storeImage?.let {
            storeImageBadge.apply {
                visibility = VISIBLE
                setImageDrawable(it.drawable)
            }

            nativeAdView.setExtraImageView(STORE_IMAGE_KEY, storeImageBadge)
        }

        // The ad-choices view is registered unconditionally, unlike the optional views above.
        nativeAdView.adChoicesView = adChoicesView
    }

    // Layout spec picked by the current width in dp; reused until that width changes.
    private val sizeSpec: AdLayoutSpec
        get() {

            val currentWidthInDp = measuredWidthInDp.toFloat()
            val cached = cachedSpec

            if (cached != null && cachedWidthInDp == currentWidthInDp) {
                return cached
            }

            // CTA visibility is read when the spec is built, but the cache key is the width alone.
            // A spec built before bind sets the CTA keeps its earlier flag until the width
            // changes.
            fun hasCta() = ctaView.visibility == VISIBLE

            // Width brackets in dp, upper bounds inclusive: up to 250 gives compact, 320 gives
            // large, then 360, 375 and 414, and anything wider gets LargeTemplateDimensions. For
            // example, 300 dp selects NdaLargeLayoutOptions.
            val specId: AdLayoutSpec = when {
                currentWidthInDp <= 250f -> {
                    NdaCompactLayoutOptions(
                        context,
                        hasCta()
                    )
                }

                currentWidthInDp <= 320f -> {
                    NdaLargeLayoutOptions(
                        context,
                        hasCta()
                    )
                }

                currentWidthInDp <= 360f -> {
                    CtaLayoutSpec(
                        context,
                        hasCta()
                    )
                }

                currentWidthInDp <= 375f -> {
                    CtaAwareBannerDimensions(
                        context,
                        hasCta()
                    )
                }

                currentWidthInDp <= 414f -> {
                    ExpandedAdLayoutSpec(
                        context,
                        hasCta()
                    )
                }

                else -> {
                    LargeTemplateDimensions(
                        context,
                        hasCta()
                    )
                }
            }

            cachedSpec = specId
            cachedWidthInDp = currentWidthInDp
            return specId
        }

    /**
     * True when either view in the first slot is visible.
     */
    private fun hasFirstBadge() = firstTextBadge.visibility == VISIBLE || firstImageBadge.visibility == VISIBLE

    /**
     * Always false under a compact spec, whatever the views' visibility.
     */
    private fun hasSecondBadge() = !(sizeSpec is NdaCompactLayoutOptions) && (secondTextBadge.visibility == VISIBLE || secondImageBadge.visibility == VISIBLE)

    /**
     * Width of both badges in one row: the first badge width plus, when a second badge exists, the
     * tiny gap and its width. For example, 54 + 4 + 70 = 128. It reads measured widths, so it is
     * valid only after measurement.
     */
    private fun getBadgesWidth(ratio: Float): Int {
        val firstBadgeWidth = firstBadgeContainer.measuredWidth
        val secondBadgeWidth = secondBadgeContainer.measuredWidth
        val badgeHorizontalMargin = sizeSpec.scaledTinyGap(ratio).toInt()
        var totalBadgesWidth = if (hasFirstBadge()) firstBadgeWidth else 0
        if (hasSecondBadge()) totalBadgesWidth += badgeHorizontalMargin + secondBadgeWidth
        return totalBadgesWidth
    }

    /**
     * Height is the body plus the gap and first badge, plus the tiny gap and second badge when the
     * badges stack. For example, 44 + 6 + 20 = 70, or 94 when stacked; when the badges sit in one
     * row, the second adds nothing.
     */
    private fun getTextBlockHeight(ratio: Float): Int {
        val bodyWidth = bodyView.measuredWidth
        var textBlockHeight = bodyView.measuredHeight
        val firstBadgeHeight = firstBadgeContainer.measuredHeight
        val secondBadgeHeight = secondBadgeContainer.measuredHeight
        val badgeHorizontalMargin = sizeSpec.scaledTinyGap(ratio).toInt()
        val bodyMargin = sizeSpec.scaledSmallGap(ratio).toInt()
        val totalBadgesWidth = getBadgesWidth(ratio)
        if (hasFirstBadge()) {
            textBlockHeight += bodyMargin + firstBadgeHeight
        }
        if (bodyWidth < totalBadgesWidth) {
            textBlockHeight += badgeHorizontalMargin + secondBadgeHeight
        }
        return textBlockHeight
    }

    /**
     * Returns width over height of the drawable, or 1 when there is none, which gives a square. A
     * drawable with no intrinsic size reports -1 for both dimensions and also yields 1.
     */
    private fun getAspectRatio(imageView: ImageView): Float {
        return if (imageView.drawable == null) {
            1f
        } else {
            imageView.drawable.intrinsicWidth.toFloat() / imageView.drawable.intrinsicHeight.toFloat()
        }
    }

    /**
     * Toggles only the view named by badgeType; NONE changes nothing.
     */
    private fun setBadgeVisibility(visibility: Int) {
        when (badgeType) {
            BadgeType.TEXT -> {
                secondTextBadge.visibility = visibility
            }

            BadgeType.IMAGE -> {
                secondImageBadge.visibility = visibility
            }

            else -> {

            }
        }
    }

    /**
     * The same key is used to fetch each extra asset from the provider and to register its view on
     * the GfpNativeAdView.
     */
    private companion object {
        const val LABEL_TEXT_KEY = "labeltext"
        const val LABEL_TEXT2_KEY = "labeltext2"
        const val LABEL_IMAGE_KEY = "label"
        const val LABEL_IMAGE2_KEY = "label2"
        const val STORE_IMAGE_KEY = "nstore"
        const val MAX_BADGES = 3
    }
}
