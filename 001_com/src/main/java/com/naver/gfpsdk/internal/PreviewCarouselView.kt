/*
 * Builds a horizontal carousel of media preview cards with a row of position dots beneath it,
 * rebuilt whenever setItems receives a list. Each MediaSource becomes a fixed-height card: an
 * image loaded asynchronously, a VideoView with a play/pause button, or a wrapper URL card that
 * copies the URL to the clipboard. Card widths start as placeholders and are set to the scroller's
 * measured width after layout, which is also the page width SnapScrollView uses. SnapScrollView
 * reads and writes the outer currentPosition and itemCount to snap to pages and highlight the
 * matching dot.
 */
package com.naver.gfpsdk.internal

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import com.naver.ads.image.ImageCallback
import com.naver.ads.image.ImageLoader
import com.naver.ads.image.ImageRequest
import com.naver.ads.ui.NasFrameLayout
import com.naver.gfpsdk.R
import kotlin.math.abs

/**
 * Debug pane for ad preview carousels, rendering each [DebugItemAdapter.MediaItem]
 * kind: a snap-paged [HorizontalScrollView] of image/video/wrapper-URL cards (see
 * [SnapScrollView]) plus a position-dot indicator. [setItems] rebuilds the
 * pane from a resolved list.
 */
internal class PreviewCarouselView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : NasFrameLayout(context, attrs), ViewExtensions {

    /**
     * Vertical stack holding the scroller above the dot row; it is the only direct child added to
     * this view.
     */
    private val contentLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        )
    }

    private val scrollView: HorizontalScrollView = SnapScrollView(context).apply {
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        )
        isHorizontalScrollBarEnabled = false
    }

    /**
     * Horizontal strip of cards inside the scroller; its width grows with the card count, which is
     * what makes the content scrollable.
     */
    private val itemsContainer = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        )
    }

    private val dotsContainer = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        )
        gravity = Gravity.CENTER_HORIZONTAL
        // Top padding separates the dot row from the cards above it.
        setPadding(0, this@PreviewCarouselView.dpToPxInt(SPACING_TOP_DP), 0, 0)
    }

    /**
     * Holds the dot views in index order so selectDot can recolour them by position; cleared and
     * refilled on each setItems call.
     */
    private val dotViews = mutableListOf<View>()
    /**
     * Index of the page whose dot is highlighted; shared with SnapScrollView, which updates it
     * while scrolling and snapping.
     */
    private var currentPosition = 0
    /**
     * Number of items from the last setItems call; bounds the page index computed in
     * SnapScrollView.
     */
    private var itemCount = 0

    /**
     * Builds the hierarchy once: cards inside the scroller, the scroller and dots in the vertical
     * stack, and the stack in this view.
     */
    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        scrollView.addView(itemsContainer)
        contentLayout.addView(scrollView)
        contentLayout.addView(dotsContainer)
        addView(contentLayout)
    }

    /** Rebuilds the carousel with [items] and fits each to the shared page width. */
    fun setItems(items: List<DebugItemAdapter.MediaSource>) {
        // Clears every previous card, dot and scroll offset first, so a repeated call never
        // appends to old content and an empty list leaves the pane blank.
        itemsContainer.removeAllViews()
        dotsContainer.removeAllViews()
        dotViews.clear()
        scrollView.scrollTo(0, 0)
        currentPosition = 0
        itemCount = items.size

        if (items.isEmpty()) return

        // Converted once here and passed into each card builder rather than recomputed per item.
        val previewHeightPx = dpToPxInt(PREVIEW_HEIGHT_DP)
        val cornerRadiusPx = dpToPxFloat(CORNER_RADIUS_DP)

        for (item in items) {
            // The when expression covers the three MediaSource kinds, so each item yields exactly
            // one card, added in list order.
            val view = when (item) {
                is DebugItemAdapter.MediaSource.Image -> createImageItem(item.imageUrl, previewHeightPx, cornerRadiusPx)
                is DebugItemAdapter.MediaSource.Video -> createVideoItem(item.videoUrl, previewHeightPx)
                is DebugItemAdapter.MediaSource.VastWrapper -> createWrapperItem(item.wrapperUrl, previewHeightPx)
            }
            itemsContainer.addView(view)
        }

        // A single item gets no indicator; for two or more, one dot per item is added and the
        // first is highlighted to match the reset scroll position.
        if (items.size > 1) {
            dotsContainer.visibility = VISIBLE
            addDots(items.size)
            selectDot(0)
        } else {
            dotsContainer.visibility = GONE
        }

        // Deferred with post because the scroller's width is 0 until it has been laid out; the
        // childCount check skips the work if a later call emptied the list first. On a positive
        // width it sets both the snap page width and every card's width, e.g. a 1080 px wide
        // scroller makes each card 1080 px wide.
        scrollView.post {
            if (itemsContainer.childCount != 0) {
                val width = scrollView.width
                if (width > 0) {
                    (scrollView as? SnapScrollView)?.pageWidth = width
                    applyItemWidth(width)
                }
            }
        }
    }

    /**
     * Builds an image card; the image fills the card, scales to fit, and is clipped to the rounded
     * background through its outline.
     */
    private fun createImageItem(imageUrl: String, previewHeightPx: Int, cornerRadiusPx: Float): View {
        val container = FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                previewHeightPx,
            )
        }
        val imageView = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            scaleType = ImageView.ScaleType.FIT_CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(this@PreviewCarouselView.getColorFromRes(R.color.gfp__ad__debugger_color_surface_variant))
                cornerRadius = cornerRadiusPx
            }
            clipToOutline = true
            outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
            // The URL tag is what PreviewImageCallback checks before applying the bitmap.
            tag = imageUrl
        }

        // The load starts immediately; the card shows only its background until the response
        // arrives, and stays that way on failure.
        ImageLoader.enqueue(ImageRequest(Uri.parse(imageUrl)), PreviewImageCallback(imageView, imageUrl))

        container.addView(imageView)
        return container
    }

    /**
     * Builds a video card with a centred round play button over a VideoView that is given the URI
     * but not started.
     */
    private fun createVideoItem(videoUrl: String, previewHeightPx: Int): View {
        val container = FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                previewHeightPx,
            )
        }
        val videoView = VideoView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            setVideoURI(Uri.parse(videoUrl))
        }

        val buttonSizePx = dpToPxInt(PLAY_BUTTON_SIZE_DP)
        val playIcon = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(buttonSizePx, buttonSizePx).apply {
                gravity = Gravity.CENTER
            }
            setImageResource(R.drawable.gfp__ad__debugger_ic_play)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(SCRIM_COLOR)
            }
            val paddingPx = this@PreviewCarouselView.dpToPxInt(PLAY_ICON_PADDING_DP)
            setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
        }

        // Toggles on the VideoView's current playing state and swaps the icon to show the next
        // action.
        playIcon.setOnClickListener {
            if (videoView.isPlaying) {
                videoView.pause()
                playIcon.setImageResource(R.drawable.gfp__ad__debugger_ic_play)
            } else {
                videoView.start()
                playIcon.setImageResource(R.drawable.gfp__ad__debugger_ic_pause)
            }
        }
        // Resets the icon when playback ends, so the next tap starts playback again.
        videoView.setOnCompletionListener {
            playIcon.setImageResource(R.drawable.gfp__ad__debugger_ic_play)
        }

        container.addView(videoView)
        container.addView(playIcon)
        return container
    }

    /**
     * Builds a text card showing a fixed label and the wrapper URL, cut to at most URL_MAX_LINES
     * lines with an ellipsis.
     */
    private fun createWrapperItem(wrapperUrl: String, previewHeightPx: Int): View {
        val cornerRadiusPx = dpToPxFloat(CARD_CORNER_RADIUS_DP)
        val container = FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                previewHeightPx,
            )
        }
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(this@PreviewCarouselView.getColorFromRes(R.color.gfp__ad__debugger_color_surface_variant))
                cornerRadius = cornerRadiusPx
            }
            clipToOutline = true
            outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
            gravity = Gravity.CENTER
            val paddingPx = this@PreviewCarouselView.dpToPxInt(CARD_PADDING_DP)
            setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
        }

        val labelText = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            )
            text = context.getString(R.string.gfp__ad__debugger_cached_ads_vast_wrapper_label)
            setTextColor(this@PreviewCarouselView.getColorFromRes(R.color.gfp__ad__debugger_color_on_surface_variant))
            textSize = LABEL_TEXT_SIZE_SP
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            gravity = Gravity.CENTER_HORIZONTAL
        }

        val urlText = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = this@PreviewCarouselView.dpToPxInt(SPACING_TOP_DP)
            }
            text = wrapperUrl
            setTextColor(this@PreviewCarouselView.getColorFromRes(R.color.gfp__ad__debugger_color_primary))
            textSize = URL_TEXT_SIZE_SP
            maxLines = URL_MAX_LINES
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.CENTER_HORIZONTAL
        }

        card.addView(labelText)
        card.addView(urlText)
        // Tapping the card copies the full URL, not the truncated text, to the clipboard; the
        // toast is shown even if no ClipboardManager is returned.
        card.setOnClickListener {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            clipboard?.setPrimaryClip(ClipData.newPlainText(CLIP_LABEL, wrapperUrl))
            Toast.makeText(
                context,
                context.getString(R.string.gfp__ad__debugger_cached_ads_vast_wrapper_copied),
                Toast.LENGTH_SHORT,
            ).show()
        }

        container.addView(card)
        return container
    }

    /**
     * Adds count round dots of DOT_SIZE_DP, with a start margin on every dot but the first;
     * colours are left to selectDot.
     */
    private fun addDots(count: Int) {
        val dotSizePx = dpToPxInt(DOT_SIZE_DP)
        val dotSpacingPx = dpToPxInt(DOT_SPACING_DP)

        for (i in 0 until count) {
            val dot = View(context).apply {
                layoutParams = LinearLayout.LayoutParams(dotSizePx, dotSizePx).apply {
                    if (i > 0) {
                        marginStart = dotSpacingPx
                    }
                }
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                }
            }
            dotViews.add(dot)
            dotsContainer.addView(dot)
        }
    }

    /**
     * Recolours every dot, the one at index with the primary colour and the rest with the outline
     * colour; an index outside the list leaves all dots inactive.
     */
    private fun selectDot(index: Int) {
        val activeColor = getColorFromRes(R.color.gfp__ad__debugger_color_primary)
        val inactiveColor = getColorFromRes(R.color.gfp__ad__debugger_color_outline_variant)
        dotViews.forEachIndexed { i, dot ->
            (dot.background as? GradientDrawable)?.setColor(
                if (i == index) activeColor else inactiveColor
            )
        }
    }

    // Sets every item's width to the scroll viewport's page width.
    private fun applyItemWidth(widthPx: Int) {
        // Each child carries the LinearLayout.LayoutParams set by the create functions, which the
        // cast below relies on.
        for (i in 0 until itemsContainer.childCount) {
            val item = itemsContainer.getChildAt(i)
            val lp = item.layoutParams as LinearLayout.LayoutParams
            // Only changed widths are written back, since assigning layoutParams requests a new
            // layout; this also keeps the call from onLayout from looping.
            if (lp.width != widthPx) {
                lp.width = widthPx
                item.layoutParams = lp
            }
        }
    }

    /**
     * A [HorizontalScrollView] that coordinates snapping for [PreviewCarouselView]:
     * - owns the panel-wide pixel width each card's layout width is set to ([applyItemWidth]);
     * - asks the parent not to intercept touches while the user drags the carousel;
     * - snaps to the nearest page when a touch ends;
     * - keeps the position-dot indicator in sync as the user scrolls.
     */
    private inner class SnapScrollView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
    ) : HorizontalScrollView(context, attrs) {

        /**
         * Width of one page in pixels; 0 means not yet known, in which case snapping and dot
         * tracking are skipped.
         */
        var pageWidth: Int = 0

        /**
         * Minimum movement before a drag counts as a scroll, used to decide when a vertical drag
         * is handed back to the parent.
         */
        private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        private var downX = 0f
        private var downY = 0f

        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            // Child cards and the play icon consume ACTION_DOWN themselves, so onTouchEvent may
            // never see it. Claiming the gesture here keeps the parent from stealing horizontal
            // drags that start on a child; a mostly vertical drag hands it back to the parent.
            trackDirection(ev)
            return super.onInterceptTouchEvent(ev)
        }

        /**
         * On ACTION_DOWN it records the start point and blocks parent interception; on
         * ACTION_MOVE, once vertical travel exceeds both the touch slop and the horizontal travel,
         * it releases that block. Example: after moving 5 px across and 30 px down with a slop of
         * 16 px, the parent may take over.
         */
        private fun trackDirection(ev: MotionEvent) {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.x
                    downY = ev.y
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_MOVE -> {
                    val dy = abs(ev.y - downY)
                    if (dy > touchSlop && dy > abs(ev.x - downX)) {
                        parent?.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(ev: MotionEvent): Boolean {
            // UP and CANCEL always release the parent; with a known page width they snap and
            // return true without calling super, so the base class's own release handling,
            // including its fling, does not run.
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> trackDirection(ev)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    parent?.requestDisallowInterceptTouchEvent(false)
                    if (ev.actionMasked == MotionEvent.ACTION_UP) performClick()
                    if (pageWidth > 0) {
                        snapToNearest()
                        return true
                    }
                }
            }
            return super.onTouchEvent(ev)
        }

        override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
            super.onScrollChanged(l, t, oldl, oldt)
            if (pageWidth > 0 && itemCount > 0) {
                // Rounds the scroll offset to the nearest page: with pageWidth 1000, offset 1499
                // gives (1499 + 500) / 1000 = 1 and offset 1500 gives 2, clamped to the last item.
                val page = ((l + pageWidth / 2) / pageWidth).coerceIn(0, itemCount - 1)
                if (page != currentPosition) {
                    currentPosition = page
                    selectDot(currentPosition)
                }
            }
        }

        /**
         * After each layout, the inner width minus padding becomes the page width; when it
         * changes, every card is resized to match.
         */
        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            super.onLayout(changed, l, t, r, b)
            val available = r - l - paddingLeft - paddingRight
            if (available > 0 && pageWidth != available) {
                pageWidth = available
                applyItemWidth(available)
            }
        }

        /**
         * Picks the page by position alone, not fling speed, using the same rounding as
         * onScrollChanged, then animates there and updates the dot at once instead of waiting for
         * scroll callbacks.
         */
        private fun snapToNearest() {
            if (pageWidth <= 0) return
            val page = ((scrollX + pageWidth / 2) / pageWidth).coerceIn(0, itemCount - 1)
            smoothScrollTo(page * pageWidth, 0)
            if (page != currentPosition) {
                currentPosition = page
                selectDot(currentPosition)
            }
        }
    }

    /**
     * Delivers a loaded bitmap to the image view, posting to the view so the bitmap is set on the
     * UI thread.
     */
    private class PreviewImageCallback(
        private val imageView: ImageView,
        private val expectedUrl: String,
    ) : ImageCallback {

        override fun onResponse(request: ImageRequest, response: Bitmap) {
            imageView.post {
                // Only apply the bitmap if the view is still tagged with this URL.
                if (imageView.tag == expectedUrl) {
                    imageView.setImageBitmap(response)
                }
            }
        }

        override fun onFailure(request: ImageRequest, e: Exception) {
            // Failed images remain empty.
        }
    }

    companion object {
        const val PREVIEW_HEIGHT_DP = 200f
        const val SPACING_TOP_DP = 8f
        const val CORNER_RADIUS_DP = 8f

        const val DOT_SPACING_DP = 6f
        const val DOT_SIZE_DP = 8f

        const val CARD_PADDING_DP = 16f
        const val LABEL_TEXT_SIZE_SP = 13f
        const val URL_TEXT_SIZE_SP = 12f
        const val CARD_CORNER_RADIUS_DP = 8f
        const val URL_MAX_LINES = 4

        const val PLAY_BUTTON_SIZE_DP = 48f
        const val PLAY_ICON_PADDING_DP = 12f

        /**
         * The hex literal is larger than Int.MAX_VALUE, so Kotlin types it as a Long and toInt()
         * is needed to pass it as a colour Int.
         */
        const val SCRIM_COLOR = 0x80000000.toInt()

        const val CLIP_LABEL = "VAST Wrapper URL"
    }
}
