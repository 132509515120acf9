/*
 * Lays out smart-channel ad slots: collection-type slots go in a recycler, all others in a grid,
 * and a gradient is drawn over the right edge. The constructor reads margins, max width and corner
 * radius from an optional style resolver. Each measure pass then caps the width, fits the recycler
 * inside the margins, shows and sizes or hides the gradient based on width and template scale, and
 * posts a deferred adapter notification when the measured size changes. Measuring and the posted
 * runnable share a pending flag and the last measured size, and detaching clears both the queued
 * runnable and the flag.
 */
package com.naver.gfpsdk.internal.mediation.nda.slots

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import androidx.annotation.VisibleForTesting
import com.naver.ads.ui.NasImageView
import com.naver.ads.util.MeasureUtils
import com.naver.gfpsdk.ResolvedTheme
import com.naver.gfpsdk.internal.CollectionSlotsType
import com.naver.gfpsdk.internal.SlotsType
import com.naver.gfpsdk.internal.mediation.nativead.NativeAdStyleResolver
import com.naver.gfpsdk.internal.mediation.nativead.SlotLayoutAdapter
import com.naver.gfpsdk.internal.mediation.nativead.SlotResolvedAd
import com.naver.gfpsdk.internal.mediation.nda.nativead.template.nativesimple.smartchannel.SmartChannelLayout
import com.naver.gfpsdk.isDarkMode
import com.naver.gfpsdk.mediation.nda.R

/**
 * A custom ViewGroup for displaying smart channel ad slots.
 *
 * This view manages the layout of ad slots in either RecyclerView (for collection types)
 * or GridLayout (for grid types), handling constraints like max width, margins, and
 * gradient visibility based on the current screen width and template scaling.
 */
internal class SmartChannelSlotsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    resolvedTheme: ResolvedTheme = ResolvedTheme.SYSTEM,
    nativeSimpleBackgroundOption: NativeAdStyleResolver? = null
) : BaseSlotsView(context, attrs, defStyleAttr, resolvedTheme) {

    companion object {
        /**
         * Payload passed to notifyItemRangeChanged for every adapter item whenever a size change
         * is posted.
         */
        const val SIZE_CHANGED_PAYLOAD = "size_changed"
        private const val MAX_GRADIENT_WIDTH_DP = 50f
        /**
         * The gradient width is the height times this ratio; for example, a 160px tall view gives
         * a 100px wide gradient before the 50dp cap.
         */
        internal const val GRADIENT_ASPECT_RATIO = 0.625f
    }

    private val recyclerView: SlotRecyclerView
    private val gridView: GridLayout
    private val rightGradientView: NasImageView

    /**
     * At or above this width, multiplied by the template scale, the gradient is hidden.
     */
    private val gradientThresholdPx = dpToPx(550f)
    private val maxGradientWidthPx = dpToPx(MAX_GRADIENT_WIDTH_DP)

    /**
     * The margins and maxWidth stay 0 unless init resolves a style record, and a maxWidth of 0
     * turns off the width cap.
     */
    @VisibleForTesting
    var leftMargin = 0
        private set
    @VisibleForTesting
    var rightMargin = 0
        private set
    @VisibleForTesting
    var maxWidth = 0
        private set

    /**
     * Baseline for detecting size changes; a value of 0 means no baseline has been recorded yet.
     */
    @VisibleForTesting
    var lastMeasuredWidth = 0
        private set
    @VisibleForTesting
    var lastMeasuredHeight = 0
        private set
    /**
     * True from the moment sizeChangedRunnable is posted until it runs or the view detaches, so
     * the runnable is never queued twice.
     */
    private var sizeChangePending = false

    /**
     * Rebinds every adapter item with the size payload; if there is no adapter, nothing is
     * notified.
     */
    private val sizeChangedRunnable = Runnable {
        sizeChangePending = false
        adapter?.let {
            it.notifyItemRangeChanged(
                0,
                it.itemCount,
                SIZE_CHANGED_PAYLOAD
            )
        }
    }

    init {
        inflate(context, R.layout.gfp__ad__smart_channel_slots_view, this)
        recyclerView = findViewById(R.id.gfp__ad__recycler_view)
        gridView = findViewById(R.id.gfp__ad__slot_grid_view)
        rightGradientView = findViewById(R.id.gfp__ad__slot_right_gradient)

        // Picks the gradient drawable that matches the resolved dark or light theme.
        val backgroundRes = if (isDarkMode(resolvedTheme, context)) {
            R.drawable.gfp__ad__smartchannel_right_gradient_dark
        } else {
            R.drawable.gfp__ad__smartchannel_right_gradient_light
        }
        rightGradientView.setImageDrawable(getDrawableCompat(backgroundRes))

        nativeSimpleBackgroundOption?.let {
            val styleRecord = it.resolveStyleRecord(context)
            // Without a style record, the margins and max width stay 0 and both child views keep
            // the layout params from the inflated layout.
            if (styleRecord != null) {
                leftMargin = dpToPx(styleRecord.leftMargin.toFloat())
                rightMargin = dpToPx(styleRecord.rightMargin.toFloat())
                maxWidth = dpToPx(styleRecord.maxWidth.toFloat())

                val layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    // The top and bottom margins come straight from the style record, while left
                    // and right reuse the converted fields so that measuring sees the same values.
                    setMargins(
                        this@SmartChannelSlotsView.leftMargin,
                        dpToPx(styleRecord.topMargin.toFloat()),
                        this@SmartChannelSlotsView.rightMargin,
                        dpToPx(styleRecord.bottomMargin.toFloat())
                    )
                }
                recyclerView.layoutParams = layoutParams

                // A positive total height from the resolver sets only the second of the four
                // radii; otherwise a single radius is applied.
                if (it.getTotalHeightPx(context, false) > 0) {
                    rightGradientView.setCornerRadius(
                        0f,
                        dpToPxAsFloat(styleRecord.radius.toFloat()),
                        0f,
                        0f
                    )
                } else {
                    rightGradientView.setCornerRadius(
                        dpToPxAsFloat(styleRecord.radius.toFloat())
                    )
                }
                // The gradient fills the height between the same top and bottom margins and sits
                // against the right margin, so it lines up with the recycler's right edge.
                rightGradientView.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ).apply {
                    setMargins(
                        0,
                        dpToPx(styleRecord.topMargin.toFloat()),
                        this@SmartChannelSlotsView.rightMargin,
                        dpToPx(styleRecord.bottomMargin.toFloat())
                    )
                    gravity = Gravity.RIGHT
                }
            }
        }
    }

    override val slotsGridLayout: GridLayout
        get() = gridView

    override val slotsRecyclerView: SlotRecyclerView
        get() = recyclerView

    /**
     * The order matters here: the width cap must come first because the later steps read
     * measuredWidth, and the size check must come last so it compares the final capped dimensions.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        enforceMaxWidth()
        layoutRecyclerView()
        updateGradientVisibility()
        scheduleSizeChangedNotification()
    }

    override fun createSlotGrid(
        slotsType: SlotsType,
        slots: List<SlotResolvedAd>
    ): SlotLayoutAdapter {
        // Collection layouts use the recycler; every other layout type falls back to the grid.
        val slotsParent = when (slotsType.getLayoutType()) {
            is CollectionSlotsType -> recyclerView
            else -> slotsGridLayout
        }
        return SlotLayoutAdapter(slotsParent, slotsType, slots)
    }

    /**
     * Dropping the queued runnable and resetting the flag lets a later measure pass post a fresh
     * notification after the view reattaches.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeCallbacks(sizeChangedRunnable)
        sizeChangePending = false
    }

    private fun enforceMaxWidth() {
        // The measured height is kept as it is; for example, a 500px measured width with a 400px
        // maxWidth becomes 400px.
        if (maxWidth > 0 && measuredWidth > maxWidth) {
            setMeasuredDimension(maxWidth, measuredHeight)
        }
    }

    private fun layoutRecyclerView() {
        // For example, with a 400px measured width and 16px on each side, a recycler that measures
        // at 390px is remeasured at exactly 368px.
        MeasureUtils.measureAtMost(recyclerView, measuredWidth, measuredHeight)

        // measureAtMost may exceed the width available after margins; re-correct proactively.
        if (leftMargin > 0 || rightMargin > 0) {
            val widthWithoutMeasure = measuredWidth - leftMargin - rightMargin
            if (widthWithoutMeasure > 0 && recyclerView.measuredWidth > widthWithoutMeasure) {
                MeasureUtils.measureExactly(
                    recyclerView,
                    widthWithoutMeasure,
                    recyclerView.measuredHeight
                )
            }
        }
    }

    /**
     * Schedules a [SIZE_CHANGED_PAYLOAD] notification on a size transition.
     */
    private fun scheduleSizeChangedNotification() {
        // A notification is already queued.
        if (sizeChangePending) return

        val currentWidth = measuredWidth
        val currentHeight = measuredHeight

        // No baseline yet: record the current size and post a notification once the view has one.
        if (lastMeasuredWidth <= 0 || lastMeasuredHeight <= 0) {
            lastMeasuredWidth = currentWidth
            lastMeasuredHeight = currentHeight
            // When either dimension is 0, nothing is posted and the baseline stays non-positive,
            // so the next pass tries again.
            if (currentWidth > 0 && currentHeight > 0) {
                sizeChangePending = true
                post(sizeChangedRunnable)
            }
            return
        }

        if (lastMeasuredWidth == currentWidth && lastMeasuredHeight == currentHeight) {
            return
        }

        // Schedule a deferred size-change notification.
        sizeChangePending = true
        post(sizeChangedRunnable)

        // The baseline moves only when a post happens, and the early return skips passes while a
        // post is pending, so the next comparison uses the size recorded at posting.
        lastMeasuredWidth = currentWidth
        lastMeasuredHeight = currentHeight
    }

    private fun updateGradientVisibility() {
        // The scale comes from the first template slot if it is a SmartChannelLayout, and is 1
        // otherwise; for example, a scale of 0.8 hides the gradient from 440dp.
        val scale = (slotGrid?.getTemplateSlot(0) as? SmartChannelLayout)?.scale ?: 1f
        if (measuredWidth >= gradientThresholdPx * scale) {
            rightGradientView.visibility = View.GONE
        } else {
            rightGradientView.visibility = View.VISIBLE

            // For example, a 100dp tall view gives 62.5dp, which the cap reduces to 50dp; shorter
            // views get a proportionally narrower gradient.
            val aspectRatio = (measuredHeight * GRADIENT_ASPECT_RATIO).toInt()
            val gradientWidth = aspectRatio.coerceAtMost(maxGradientWidthPx)
            MeasureUtils.measureExactly(
                rightGradientView,
                gradientWidth,
                measuredHeight
            )
        }
    }

    /**
     * Holds a single resolver and passes it to each view it creates, so every view from this
     * factory uses the same style settings.
     */
    class SmartChannelSlotsViewFactory(
        private val nativeSimpleBackgroundOption: NativeAdStyleResolver
    ) : BaseSlotsView.SlotsViewFactory {

        override fun create(
            context: Context,
            resolvedTheme: ResolvedTheme
        ): BaseSlotsView {
            return SmartChannelSlotsView(
                context,
                nativeSimpleBackgroundOption = nativeSimpleBackgroundOption,
                resolvedTheme = resolvedTheme
            )
        }
    }
}
