/*
 * Lays out a title line above a media view that holds a sideways-scrolling list of slot ads, and
 * keeps the title in step with that scroll. bind works out dark mode, shows the first slot's
 * title, then passes rendering to SlotsRenderer using this view's media view. The renderer builds
 * its slots view through the nested factory, whose scroll listener calls updatePage and then
 * updateSlide on every scroll. updatePage picks the slot nearest the viewport start and rebinds
 * the title's text, color and link, while updateSlide fades and shifts the title across each half
 * page. measureChildWithMargins sizes the title and media view.
 */
package com.naver.gfpsdk.internal.mediation.nda.slots

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.FloatRange
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.naver.ads.ui.NasTextView
import com.naver.ads.util.MeasureUtils
import com.naver.ads.util.TextViewUtils
import com.naver.gfpsdk.GfpMediaView
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.ResolvedTheme
import com.naver.gfpsdk.internal.NativeData
import com.naver.gfpsdk.internal.DensityConverter
import com.naver.gfpsdk.internal.SlotsType
import com.naver.gfpsdk.internal.mediation.nativead.BlurCallback
import com.naver.gfpsdk.internal.mediation.nativead.LabelResource
import com.naver.gfpsdk.internal.mediation.nativead.MediaRenderingOptions
import com.naver.gfpsdk.internal.mediation.nativead.NativeAdRenderer
import com.naver.gfpsdk.internal.mediation.nativead.ResolvedAd2
import com.naver.gfpsdk.internal.mediation.nativead.isValidLink
import com.naver.gfpsdk.isDarkMode
import com.naver.gfpsdk.mediation.nda.R

/**
 * Layout for Interaction Collection Ad
 */
@SuppressLint("ViewConstructor")
internal class InteractionCollectionView(
    context: Context,
    private val resolvedAd: ResolvedAd2,
    private val nativeAdOptions: GfpNativeAdOptions,
    slotsType: SlotsType,
    private val clickHandler: NativeAdRenderer.LinkHandler,
) : LinearLayout(context, null, 0), DensityConverter, BlurCallback {
    /**
     * Inline helpers that send scroll and click events from the slots view back to a given
     * instance; a title click passes the slot position to the link handler under the key
     * slot_index.
     */
    companion object {
        /**
         * Horizontal distance in dp the title travels while it fades out or in during a page
         * change.
         */
        private const val slideDistanceDp = 10F
        /**
         * Height in dp of one title line; the title is always one or two of these tall.
         */
        private const val lineHeightDp = 21F

        private inline fun onTitleClicked(linkHandler: NativeAdRenderer.LinkHandler, collection: InteractionCollectionView, link: NativeData.Link, index: Int, clickedView: View) {
            linkHandler.onClickLink(
                collection.context,
                link,
                arg = mapOf("slot_index" to index),
            )
        }

        private inline fun onPageScrolled(collection: InteractionCollectionView, position: Int, scrollOffset: Float) {
            collection.updatePage(position, scrollOffset)
        }
        private inline fun onScrollOffsetChanged(collection: InteractionCollectionView, scrollOffset: Float) {
            collection.updateSlide(scrollOffset)
        }
    }

    /**
     * Both lookups are lazy, so they only work after init has inflated the layout into this view.
     */
    private val titleView by lazy { findViewById<NasTextView>(R.id.title) }
    private val mediaView by lazy { findViewById<GfpMediaView>(R.id.media) }

    /**
     * Set in bind and read by updatePage to pick the title color; before the first bind it stays
     * false, so light colors are used.
     */
    private var darkMode: Boolean = false

    /**
     * Holds a reference back to this view so the slots view it creates can report scrolling here.
     */
    private val slotsViewFactory =
        SlotsViewFactory(outerView = this)
    private val slotsRenderer =
        SlotsRenderer(
            resolvedAd = resolvedAd,
            nativeAdOptions = nativeAdOptions,
            slotsType = slotsType,
            slotsViewFactory = slotsViewFactory,
        )

    init {
        orientation = VERTICAL
        // Inflates into this view, which must happen before titleView or mediaView is first read.
        inflate(context, R.layout.gfp__ad__interaction_collection_media_view, this)
    }

    fun bind(
        context: Context,
        renderingOptions: MediaRenderingOptions,
        callback: NativeAdRenderer.NativeAdCallback,
    ) {
        // darkMode has to be set before updatePage(0, 0F) shows the first slot's title, or that
        // title would get the previous theme's color.
        darkMode = isDarkMode(renderingOptions.resolvedTheme, context)
        updatePage(0, 0F)
        // The options are copied with this view's own media view, so the renderer attaches the
        // slots view inside this layout.
        slotsRenderer.bindRendering(
            context,
            renderingOptions.copy(
                mediaView = mediaView,
            ),
            callback,
        )
    }

    /**
     * Forwards to the renderer's release, which releases the current slots view.
     */
    fun release() {
        slotsRenderer.release()
    }

    private class SlotsViewFactory(
        private val outerView: InteractionCollectionView,
    ) : BaseSlotsView.SlotsViewFactory {
        override fun create(context: Context, resolvedTheme: ResolvedTheme): BaseSlotsView {
            val slotsView = DefaultSlotsView(context).apply {
                // Each slots view the factory creates gets its own listener that turns scrolling
                // into title updates.
                slotsRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        val layoutManager =
                            this@apply.slotsRecyclerView.layoutManager as? LinearLayoutManager
                                ?: return
                        val position = layoutManager.findFirstVisibleItemPosition()
                        val itemView = layoutManager.findViewByPosition(position) ?: return

                        // Fraction of the first visible item that has scrolled out to the left,
                        // e.g. width 300 and left -120 gives 0.4.
                        val scrollOffset = -itemView.left.toFloat() / itemView.width

                        // The page is rebound before the slide runs, so the fade and offset apply
                        // to the title that is now current.
                        onPageScrolled(outerView, position, scrollOffset)
                        onScrollOffsetChanged(outerView, scrollOffset)
                    }
                })
            }
            return slotsView
        }
    }

    /**
     * Blur results are ignored; this layout shows no blurred background.
     */
    override fun onBlurred(blurDrawable: Drawable) {
        // no op
    }

    override fun onBlurFailed() {
        // no op
    }

    /**
     * Measures the title and media view by hand; all other children use the default LinearLayout
     * measuring.
     */
    override fun measureChildWithMargins(
        child: View,
        parentWidthMeasureSpec: Int,
        widthUsed: Int,
        parentHeightMeasureSpec: Int,
        heightUsed: Int,
    ) {
        when (child) {
            titleView -> {
                // With no width limit, the title is measured at any width and is exactly one line
                // tall.
                if (MeasureSpec.getMode(parentWidthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                    val childHeightMeasureSpec =
                        MeasureSpec.makeMeasureSpec(lineHeightDp.toPx().toInt(), MeasureSpec.EXACTLY)
                    titleView.measure(MeasureSpec.UNSPECIFIED, childHeightMeasureSpec)
                } else {
                    // Width left for the title after this view's padding, the title's side margins
                    // and the width already used.
                    val parentAvailableWidth = MeasureSpec.getSize(parentWidthMeasureSpec)
                    val thisWidth =
                        parentAvailableWidth - (paddingLeft + paddingRight) -
                                ((child.layoutParams as? MarginLayoutParams)?.let { it.leftMargin + it.rightMargin }
                                    ?: 0) - widthUsed
                    val textMeasurementParams =
                        TextViewUtils.toTextMeasurementParams(titleView)
                    val textMeasurementLimitParams =
                        textMeasurementParams.copy(width = thisWidth)

                    val titles = mutableListOf<String>()
                    for (ad in resolvedAd.slotAds) {
                        val title = ad.getTextAsset("title")?.text
                        if (title != null) {
                            titles.add(title)
                        }
                    }
                    // Uses the largest line count across every slot title so the title height
                    // stays the same while paging; with no titles it falls back to 1 line, and 3
                    // lines are capped to 2, giving 42dp.
                    val maxLines = titles
                        .maxOfOrNull {
                            TextViewUtils.getTextLineCount(textMeasurementLimitParams, it)
                        }
                    val thisHeight =
                        ((maxLines ?: 1).coerceIn(1, 2) * lineHeightDp).toPx().toInt()
                    MeasureUtils.measureExactly(titleView, thisWidth, thisHeight)
                }
            }
            mediaView -> {
                // With no height limit there is nothing to square against, so the default
                // measuring is used.
                if (MeasureSpec.getMode(parentHeightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                    super.measureChildWithMargins(
                        child,
                        parentWidthMeasureSpec,
                        widthUsed,
                        parentHeightMeasureSpec,
                        heightUsed
                    )
                } else {
                    val parentAvailableHeight = MeasureSpec.getSize(parentHeightMeasureSpec)
                    val thisRemainedHeight =
                        parentAvailableHeight - (paddingTop + paddingBottom) -
                                ((child.layoutParams as? MarginLayoutParams)?.let { it.topMargin + it.bottomMargin }
                                    ?: 0) - heightUsed
                    // The rich media left and right paddings, in pixels, are added to the media
                    // view's width but not to its height.
                    val richMediaPaddingInDp = nativeAdOptions.richMediaPaddingInDp
                    val paddingWidth =
                        dpToPx((richMediaPaddingInDp.left + richMediaPaddingInDp.right).toFloat())

                    // With no width limit the content is a square as tall as the remaining height.
                    if (MeasureSpec.getMode(parentWidthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                        // Set square size + paddings
                        MeasureUtils.measureExactly(
                            mediaView,
                            thisRemainedHeight + paddingWidth,
                            thisRemainedHeight,
                        )
                    } else {
                        val parentAvailableWidth = MeasureSpec.getSize(parentWidthMeasureSpec)
                        val thisWidth =
                            parentAvailableWidth - (paddingLeft + paddingRight) -
                                    ((child.layoutParams as? MarginLayoutParams)?.let { it.leftMargin + it.rightMargin }
                                        ?: 0) - paddingWidth - widthUsed
                        // The content side is the smaller of the free width and the remaining
                        // height, e.g. width 400, height 300 and padding 20 give 320 by 300.
                        val thisRealWidth = thisWidth.coerceAtMost(thisRemainedHeight)
                        MeasureUtils.measureExactly(
                            mediaView,
                            thisRealWidth + paddingWidth,
                            thisRealWidth,
                        )
                    }
                }
            }
            else -> super.measureChildWithMargins(
                child,
                parentWidthMeasureSpec,
                widthUsed,
                parentHeightMeasureSpec,
                heightUsed
            )
        }
    }

    /**
     * Shows the slot that is more than half in view: position 2 at offset 0.7 becomes slot 3, and
     * the result is clamped to the last slot. Negative positions, which the layout manager reports
     * when nothing is visible, are ignored.
     */
    fun updatePage(firstVisiblePosition: Int, @FloatRange(from = 0.0, to = 1.0) scrollOffset: Float) {
        if (firstVisiblePosition < 0) {
            return
        }
        val offset = if (scrollOffset <= 0.5f) 0 else 1
        val position =
            (firstVisiblePosition + offset).coerceIn(0, resolvedAd.slotAds.lastIndex)
        val slotAd = resolvedAd.slotAds[position]

        // The title is hidden first; bindTitle shows it again only when this slot has a title text
        // asset.
        titleView.visibility = INVISIBLE

        val titleColorId = if (darkMode) {
            R.color.gfp__ad__bon_ui_neutral_foreground_subtle_1_dark
        } else {
            R.color.gfp__ad__bon_ui_neutral_foreground_subtle_1_light
        }
        // The theme color is a default that bindTitle replaces when the label has its own text
        // color.
        titleView.setTextColor(ContextCompat.getColor(context, titleColorId))
        slotAd.getTextAsset("title")?.let {
            bindTitle(titleView, it)
        }
        // Clears the previous slot's click listener so a slot without a valid link does not open
        // the link of another slot.
        titleView.setOnClickListener(null)

        // The link comes from the slot's title label asset, while the shown text comes from its
        // title text asset.
        val link = slotAd.getLabelAsset("title")?.link
        if (link != null && link.isValidLink()) {
            titleView.setOnClickListener { v ->
                onTitleClicked(clickHandler, this, link, position, v)
            }
        }
    }

    /**
     * In the first half page the title fades out and moves left; in the second half it fades in
     * from the right. Offset 0.25 gives alpha 0.5 at -5dp, and 0.75 gives alpha 0.5 at +5dp.
     */
    fun updateSlide(@FloatRange(from = 0.0, to = 1.0) scrollOffset: Float) {
        val positionOffset = slideDistanceDp.toPx()
        if (scrollOffset <= 0.5F) {
            val newScrollOffset = (scrollOffset * 2).coerceIn(0F, 1F)
            titleView.apply {
                alpha = 1 - newScrollOffset
                translationX = -positionOffset * newScrollOffset
            }
        } else {
            val newScrollOffset = ((scrollOffset - 0.5F) * 2F).coerceIn(0F, 1F)
            titleView.apply {
                alpha = newScrollOffset
                translationX = positionOffset * (1 - newScrollOffset)
            }
        }
    }

    /**
     * Converts dp to pixels as a float through DensityConverter.
     */
    private fun Float.toPx(): Float {
        return dpToPxAsFloat(this)
    }

    /**
     * Applies the label's styling on top of the current view state: bold, text color, background
     * and border are set only when the label provides them, and anything it leaves out keeps its
     * existing value.
     */
    private fun bindTitle(textView: NasTextView, resource: LabelResource) {
        val labelOption = resource.toLabelOption()
        val bold = labelOption.isBold(textView.context) == true
        val textColor = labelOption.getTextColor(textView.context)
        val bgColor = labelOption.getBgColor(textView.context)
        val borderColor = labelOption.getBorderColor(textView.context)

        textView.apply {
            visibility = VISIBLE
            text = resource.text
            contentDescription = resource.text
            if (bold) {
                setTypeface(null, Typeface.BOLD)
            }
            textColor?.let {
                setTextColor(it)
            }
            bgColor?.let {
                setBackgroundColor(it)
            }
            borderColor?.let {
                setBorderColor(it)
            }
        }
    }
}
