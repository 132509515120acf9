/*
 * Builds a debugger card section in code: a bold title above a rounded, elevated card whose rows
 * are generated from a list of detail items. The constructor assembles the fixed skeleton once
 * (outer vertical container, title text, card container), and setSection refills only the card,
 * clearing it first so that repeated calls replace rows rather than append them. Each item variant
 * is routed to its own builder, and rows are separated by thin dividers. Image rows load
 * asynchronously through ImageLoader. A nested callback writes the bitmap back onto the ImageView
 * only if the view's tag still names the requested URL.
 */
package com.naver.gfpsdk.internal

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import com.naver.ads.image.ImageCallback
import com.naver.ads.image.ImageLoader
import com.naver.ads.image.ImageRequest
import com.naver.ads.ui.NasFrameLayout
import com.naver.gfpsdk.R

/**
 * Renders a titled card section with an optional title and a vertical list of detail items.
 */
internal class DebuggerSectionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : NasFrameLayout(context, attrs), ViewExtensions {

    // Dimensions in dp, converted to pixels where they are used.
    companion object {
        private const val sectionPadding = 16f
        private const val contentPadding = 8f
        private const val smallPadding = 4f
        private const val cardPadding = 16f
        private const val cardCornerRadius = 12f
        private const val cardElevation = 1f
        /**
         * titleTextSize and itemTextSize are assigned through TextView.textSize, which Android
         * reads as sp, so unlike the other values they are never passed through the dp-to-px
         * helpers.
         */
        private const val titleTextSize = 16f
        private const val labelHorizontalPadding = 4f
        private const val titleBottomPadding = 8f
        private const val itemTextSize = 14f
        private const val dividerHeight = 1f
        private const val minRowHeight = 48f
        private const val itemCornerRadius = 8f
        private const val iconSize = 18f
        private const val imageHeight = 200f
        private const val labelBottomPadding = 4f
        private const val iconMarginStart = 8f
        private const val chevronSize = 18f
        private const val iconMargin = 8f
    }

    /**
     * Vertical holder for the title followed by the card; it is the only child added directly to
     * this frame layout.
     */
    private val container: LinearLayout
    private val titleView: TextView
    /**
     * The card itself; setSection clears and refills it, while titleView and container stay fixed
     * after init.
     */
    private val itemsContainer: LinearLayout

    init {
        layoutParams = ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            // Padding is 16dp left and right, 8dp on top and only 4dp at the bottom, so stacked
            // sections sit closer to each other than to the side edges.
            setPadding(
                dpToPxInt(sectionPadding),
                dpToPxInt(contentPadding),
                dpToPxInt(sectionPadding),
                dpToPxInt(smallPadding)
            )
        }
        titleView = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // The 4dp horizontal inset moves the title slightly in from the card edge; the 8dp
            // bottom padding is the only gap between title and card.
            setPadding(
                dpToPxInt(labelHorizontalPadding),
                0,
                dpToPxInt(labelHorizontalPadding),
                dpToPxInt(titleBottomPadding)
            )
            setTextColor(getColorFromRes(R.color.gfp__ad__debugger_color_on_surface))
            textSize = titleTextSize
            setTypeface(typeface, Typeface.BOLD)
        }
        itemsContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // The same 16dp inset on all four sides keeps rows clear of the rounded corners.
            val cardPaddingPx = dpToPxInt(cardPadding)
            setPadding(cardPaddingPx, cardPaddingPx, cardPaddingPx, cardPaddingPx)
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(getColorFromRes(R.color.gfp__ad__debugger_color_surface))
                cornerRadius = dpToPxFloat(cardCornerRadius)
            }
            // Using the background as the outline makes the elevation shadow follow the rounded
            // corners, and clipToOutline trims child drawing such as ripples and images to those
            // corners.
            outlineProvider = ViewOutlineProvider.BACKGROUND
            clipToOutline = true
            elevation = dpToPxFloat(cardElevation)
        }

        // Order matters: the title is added first so it renders above the card in the vertical
        // container.
        container.addView(titleView)
        container.addView(itemsContainer)
        addView(container)
    }

    /**
     * Binds a section title and its detail items.
     */
    fun setSection(
        title: String,
        items: List<DebugItemAdapter.DetailItem>,
        showTitle: Boolean = true
    ) {
        titleView.text = title
        // GONE, rather than INVISIBLE, removes both the title's height and its 8dp bottom padding,
        // so the card moves up to the top of the section.
        titleView.visibility = if (showTitle) VISIBLE else GONE

        // Clearing first means calling setSection twice with the same input yields one set of
        // rows, not two.
        itemsContainer.removeAllViews()
        // Converted once per bind and shared by every divider and row built in the loop.
        val dividerHeightPx = dpToPxInt(dividerHeight)
        val minRowHeightPx = dpToPxInt(minRowHeight)
        // A divider goes before every item except the first, so n items produce 2n - 1 children;
        // for example, three items give item, divider, item, divider, item. An empty list leaves
        // the card with only its padding and background.
        items.forEachIndexed { index, item ->
            if (index > 0) {
                itemsContainer.addView(buildDivider(dividerHeightPx))
            }
            // Each branch appends exactly one view for its item, so the number of dividers stays
            // one less than the number of rows.
            when (item) {
                is DebugItemAdapter.DetailItem.KeyValue -> {
                    itemsContainer.addView(buildCopyItem(item, minRowHeightPx))
                }
                is DebugItemAdapter.DetailItem.TextFoldable -> {
                    itemsContainer.addView(buildInputItem(item))
                }
                is DebugItemAdapter.DetailItem.Text -> {
                    itemsContainer.addView(buildTextItem(item))
                }
                is DebugItemAdapter.DetailItem.Navigable -> {
                    itemsContainer.addView(buildLinkItem(item, minRowHeightPx))
                }
                is DebugItemAdapter.DetailItem.ImagePreview -> {
                    itemsContainer.addView(buildImageItem(item))
                }
                is DebugItemAdapter.DetailItem.VideoPreview -> {
                    itemsContainer.addView(buildVideoItem(item))
                }

                is DebugItemAdapter.DetailItem.MediaSlider -> {
                    itemsContainer.addView(buildCustomItem(item))
                }
            }
        }
    }

    /**
     * Builds a key/value row in which key and value share the width equally, with an optional copy
     * icon at the end.
     */
    private fun buildCopyItem(
        item: DebugItemAdapter.DetailItem.KeyValue,
        minRowHeight: Int
    ): View {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // The 48dp minimum height keeps single-line rows at a comfortable touch-target size.
            minimumHeight = minRowHeight
            gravity = Gravity.CENTER_VERTICAL
        }.also { row ->
            TextView(context).apply {
                // Zero width with weight 1 on both text views splits whatever width the icon
                // leaves over. For example, if the row is 300px wide and the icon plus its margin
                // take 40px, the key and the value get 130px each.
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                )
                text = item.key
                setTextColor(getColorFromRes(R.color.gfp__ad__debugger_color_on_surface_variant))
                textSize = itemTextSize
            }.also(row::addView)

            TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                )
                text = item.value
                gravity = Gravity.END
                // The value colour comes from the item, so individual values can be highlighted
                // while the key keeps the muted variant colour.
                setTextColor(getColorFromRes(item.valueColorRes))
                textSize = itemTextSize
            }.also(row::addView)

            val valueText = item.value
            // The icon appears only when the item asks for it and there is text to copy; a null or
            // empty value gets no icon even if showCopyButton is true.
            if (item.showCopyButton && !valueText.isNullOrEmpty()) {
                val copyIconSize = dpToPxInt(iconSize)
                val copyIconMarginStart = dpToPxInt(iconMarginStart)

                ImageView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(copyIconSize, copyIconSize).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        marginStart = copyIconMarginStart
                    }

                    setImageResource(R.drawable.gfp__ad__debugger_ic_content_copy)
                    imageTintList = ColorStateList.valueOf(
                        getColorFromRes(
                            R.color.gfp__ad__debugger_color_on_surface_variant
                        )
                    )

                    setOnClickListener {
                        // Only the value is handed to the clipboard helper; the key is not
                        // included.
                        ClipboardHelper.copyToClipboard(context, item.value)
                    }
                }.also(row::addView)
            }
        }
    }

    /**
     * Builds a row for one detail item.
     */
    private fun buildInputItem(
        item: DebugItemAdapter.DetailItem.TextFoldable
    ): View = AdLogFoldableView(context).apply {
        // Delegates the foldable row to AdLogFoldableView, passing null as its second argument and
        // forwarding the key, the value and the copy-button flag.
        bind(
            item.key,
            null,
            item.value,
            item.showCopyButton
        )

        // Flatten the section card styling and avoid double margins for nested log item.
        val inner = (getChildAt(0) as? ViewGroup) ?: return@apply
        (inner.layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(0, 0, 0, 0)
        // If the first child is missing or is not a ViewGroup, the apply block returns early and
        // the foldable view keeps its own card look. Otherwise its background and shadow are
        // dropped so it blends into this card.
        inner.background = null
        inner.elevation = 0f
    }


    /**
     * Plain text row; its 8dp top and bottom padding replaces the minimum row height that
     * key/value and link rows use.
     */
    private fun buildTextItem(item: DebugItemAdapter.DetailItem.Text): View =
        TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            text = item.text
            setTextColor(getColorFromRes(R.color.gfp__ad__debugger_color_on_surface))
            textSize = itemTextSize
            val verticalContentPadding = dpToPxInt(contentPadding)
            setPadding(0, verticalContentPadding, 0, verticalContentPadding)
        }

    /**
     * Builds a navigable row with a label and a trailing chevron.
     */
    private fun buildLinkItem(item: DebugItemAdapter.DetailItem.Navigable, minRowHeight: Int): View {
        val chevronSizePx = dpToPxInt(chevronSize)
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            minimumHeight = minRowHeight
            gravity = Gravity.CENTER_VERTICAL
            // The ripple is set as the foreground so it draws over the label and the chevron. The
            // white rectangle is only a mask: its opaque area bounds the ripple, and its colour is
            // never shown.
            foreground = RippleDrawable(
                ColorStateList.valueOf(getColorFromRes(R.color.gfp__ad__debugger_color_outline_variant)),
                null,
                GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(Color.WHITE)
                }
            )
            // Clickable and focusable let the row take touches and focus and make the ripple
            // react. When onClickAction is null, the row still shows the ripple but does nothing.
            isClickable = true
            isFocusable = true
            setOnClickListener {
                item.onClickAction?.invoke()
            }
        }.also { row ->
            TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                )
                text = item.label
                setTextColor(getColorFromRes(R.color.gfp__ad__debugger_color_on_surface))
                textSize = itemTextSize
            }.also(row::addView)

            // The chevron has no margin of its own; the label's weight pushes it to the end of the
            // row.
            ImageView(context).apply {
                layoutParams = LinearLayout.LayoutParams(chevronSizePx, chevronSizePx).apply {
                    gravity = Gravity.CENTER_VERTICAL
                }
                setImageResource(R.drawable.gfp__ad__debugger_ic_chevron_right)
                imageTintList = ColorStateList.valueOf(
                    getColorFromRes(R.color.gfp__ad__debugger_color_on_surface_variant)
                )
            }.also(row::addView)
        }
    }

    /**
     * Muted caption used above media rows, with 4dp of bottom padding separating it from the
     * content below.
     */
    private fun buildLabel(label: String): TextView =
        TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            text = label
            setTextColor(getColorFromRes(R.color.gfp__ad__debugger_color_on_surface_variant))
            textSize = itemTextSize
            setPadding(0, 0, 0, dpToPxInt(smallPadding))
        }

    /**
     * Wraps media content in a vertical column with the caption on top; image, video and carousel
     * rows all share it.
     */
    private fun buildLabeledRow(label: String, contentView: View): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            addView(buildLabel(label))
            addView(contentView)
        }

    /**
     * Builds an image preview of fixed 200dp height that shows a rounded placeholder background
     * until the bitmap arrives.
     */
    private fun buildImageItem(
        item: DebugItemAdapter.DetailItem.ImagePreview
    ): View {
        val imageHeightPx = dpToPxInt(imageHeight)
        val cornerRadiusPx = dpToPxFloat(itemCornerRadius)
        val imageView = ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageHeightPx)
            // FIT_CENTER keeps the whole image visible within the fixed height, so the placeholder
            // colour shows wherever the aspect ratios differ.
            scaleType = ImageView.ScaleType.FIT_CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(getColorFromRes(R.color.gfp__ad__debugger_color_surface_variant))
                cornerRadius = cornerRadiusPx
            }
            clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND
            // The URL stored as the tag is what ImageResponseCallback compares before it sets the
            // bitmap.
            tag = item.imageUrl
        }
        // The request is queued before the view is attached anywhere, so the returned row can be
        // added at once and the bitmap is filled in later.
        ImageLoader.enqueue(
            ImageRequest(Uri.parse(item.imageUrl)),
            ImageResponseCallback(imageView, item)
        )

        return buildLabeledRow(item.label, imageView)
    }

    private fun buildVideoItem(
        item: DebugItemAdapter.DetailItem.VideoPreview
    ): View {
        // Reuses the image height constant, so videos and images occupy the same 200dp band.
        val videoHeight = dpToPxInt(imageHeight)
        val videoView = VideoView(context).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, videoHeight)
            setVideoURI(Uri.parse(item.videoUrl))
            // The controller is anchored to the video view itself, so its playback controls are
            // positioned relative to this row.
            setMediaController(MediaController(context).also { it.setAnchorView(this) })
        }

        return buildLabeledRow(item.label, videoView)
    }

    private fun buildCustomItem(
        item: DebugItemAdapter.DetailItem.MediaSlider
    ): View {
        // The carousel receives the slider's own list of items.
        val carouselView = PreviewCarouselView(context).apply {
            setItems(item.items)
        }

        return buildLabeledRow(item.label, carouselView)
    }

    /**
     * A full-width line in the outline colour; the height is passed in so setSection converts dp
     * to px once for all dividers.
     */
    private fun buildDivider(heightPx: Int): View =
        View(context).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightPx)
            setBackgroundColor(getColorFromRes(R.color.gfp__ad__debugger_color_outline_variant))
        }

    /**
     * A nested, non-inner class, so it holds references only to the target ImageView and the item,
     * not to the section view.
     */
    private class ImageResponseCallback(
        private val view: ImageView,
        private val item: DebugItemAdapter.DetailItem.ImagePreview
    ) : ImageCallback {

        override fun onResponse(request: ImageRequest, response: Bitmap) {
            // Posting defers the bitmap assignment to the view's message queue, which runs on the
            // UI thread whichever thread delivered the response.
            view.post {
                setBitmapIfTagMatches(view, item, response)
            }
        }

        /**
         * Failures are ignored, and the ImageView keeps its placeholder background.
         */
        override fun onFailure(request: ImageRequest, e: Exception) = Unit

        companion object {
            private fun setBitmapIfTagMatches(
                view: ImageView,
                item: DebugItemAdapter.DetailItem.ImagePreview,
                bitmap: Bitmap
            ) {
                // Comparing the tag with the URL makes a view whose tag has since been given a
                // different value ignore this late response. Because buildImageItem sets the tag
                // only once, the check passes for the view it was created with.
                if (view.tag == item.imageUrl) {
                    view.setImageBitmap(bitmap)
                }
            }
        }
    }
}
