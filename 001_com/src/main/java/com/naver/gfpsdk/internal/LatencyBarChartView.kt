/*
 * Draws a horizontal bar chart of per-adapter latencies into an inflated container. renderBars
 * clears the old rows, finds the largest latency and adds one row per entry, in list order. Each
 * row, built by createBarRow, holds a name, a bar and a millisecond label. The bar first gets a
 * minimum width and is resized once its container has been laid out, in proportion to latency over
 * the largest latency.
 */
package com.naver.gfpsdk.internal

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.naver.ads.ui.NasFrameLayout
import com.naver.gfpsdk.R

internal class LatencyBarChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : NasFrameLayout(context, attrs),
    ViewExtensions {

    data class LatencyBarData(
        val adapterName: String,
        val latencyMillis: Long,
        val isError: Boolean,
        val isLast: Boolean,
    )

    init {
        /**
         * The width fills the parent and the height wraps the rows, though a parent may replace
         * these params when it adds the view.
         */
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        /**
         * Inflating in init attaches the layout to this view, so the lazy container lookup below
         * finds its child on first use.
         */
        LayoutInflater.from(context).inflate(R.layout.gfp__ad__debugger_ad_logs_item_latency_bar_chart, this, true)
    }

    private val container: LinearLayout by lazy {
        findViewById(R.id.gfp__ad__debugger_latency_bar_chart_container)
    }

    fun renderBars(bars: List<LatencyBarData>) {
        // Clearing first makes a repeated call replace the chart instead of appending to it, and
        // an empty list leaves it blank.
        container.removeAllViews()
        if (bars.isEmpty()) {
            return
        }
        // The floor of 1 avoids dividing by zero when every latency is 0: the ratios become 0 and
        // all bars stay at minimum width.
        val maxLatency = bars.maxOf { it.latencyMillis }.coerceAtLeast(1L)
        bars.forEach { bar ->
            container.addView(createBarRow(bar, maxLatency))
        }
    }

    @SuppressLint("SetTextI18n")
    fun createBarRow(bar: LatencyBarData, maxLatency: Long): View {
        val rowHeightPx = dpToPxInt(ROW_HEIGHT_DP)
        val nameWidthPx = dpToPxInt(NAME_WIDTH_DP)
        val barHeightPx = dpToPxInt(BAR_HEIGHT_DP)
        val barCornerRadiusPx = dpToPxFloat(BAR_CORNER_RADIUS_DP)
        val valueWidthPx = dpToPxInt(VALUE_WIDTH_DP)
        val barMarginPx = dpToPxInt(BAR_MARGIN_DP)
        val barMinWidthPx = dpToPxInt(BAR_WIDTH_DP)
        val nameColor = getColorFromRes(R.color.gfp__ad__debugger_color_on_surface)
        val valueColor = getColorFromRes(R.color.gfp__ad__debugger_color_on_surface_variant)
        // Error wins over isLast, so a last entry that failed still gets the error color.
        val barColorRes = when {
            bar.isError -> R.color.gfp__ad__debugger_color_error
            bar.isLast -> R.color.gfp__ad__debugger_color_pass
            else -> R.color.gfp__ad__debugger_color_text_gray
        }
        val barColor = getColorFromRes(barColorRes)

        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                rowHeightPx,
            )
            gravity = Gravity.CENTER_VERTICAL
        }

        val nameTextView = TextView(context).apply {
            text = bar.adapterName
            setTextColor(nameColor)
            textSize = NAME_TEXT_SIZE
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            // A fixed name width, with one line and an end ellipsis, keeps every bar starting at
            // the same x position.
            layoutParams = LinearLayout.LayoutParams(nameWidthPx, LinearLayout.LayoutParams.WRAP_CONTENT)
            gravity = Gravity.CENTER_VERTICAL
        }

        val barContainer = LinearLayout(context).apply {
            // Zero width with weight 1 gives the bar container whatever space the 100dp name and
            // 60dp value leave.
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1f,
            ).apply {
                marginStart = barMarginPx
                marginEnd = barMarginPx
            }
            gravity = Gravity.CENTER_VERTICAL
        }

        val barBackground = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = barCornerRadiusPx
            setColor(barColor)
        }

        val barView = View(context).apply {
            background = barBackground
            // The bar starts at the minimum width until the posted resize runs.
            layoutParams = LinearLayout.LayoutParams(barMinWidthPx, barHeightPx)
        }
        // For example, 250 ms against a maximum of 500 ms gives 0.5, which is half the container
        // width.
        val ratio = bar.latencyMillis.toFloat() / maxLatency
        // The bar width depends on the container width, which is only known after layout.
        barContainer.post {
            applyBarWidth(barContainer, ratio, barMinWidthPx, barView, barHeightPx)
        }
        barContainer.addView(barView)

        val valueTextView = TextView(context).apply {
            // The format string receives the raw Long latency.
            text = context.getString(R.string.gfp__ad__debugger_latency_ms_format, bar.latencyMillis)
            setTextColor(valueColor)
            textSize = VALUE_TEXT_SIZE
            maxLines = 1
            layoutParams = LinearLayout.LayoutParams(valueWidthPx, LinearLayout.LayoutParams.WRAP_CONTENT)
            // Right-aligning the value keeps the millisecond labels in one column.
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
        }

        row.addView(nameTextView)
        row.addView(barContainer)
        row.addView(valueTextView)
        return row
    }

    companion object {

        private const val ROW_HEIGHT_DP = 40f
        private const val NAME_WIDTH_DP = 100f
        private const val BAR_HEIGHT_DP = 14f
        private const val BAR_CORNER_RADIUS_DP = 8f
        private const val VALUE_WIDTH_DP = 60f
        private const val BAR_MARGIN_DP = 6f
        private const val BAR_WIDTH_DP = 4f
        private const val NAME_TEXT_SIZE = 12f
        private const val VALUE_TEXT_SIZE = 12f

        private fun applyBarWidth(
            barContainer: LinearLayout,
            ratio: Float,
            barMinWidthPx: Int,
            barView: View,
            barHeightPx: Int,
        ) {
            // A container width of 0 yields the minimum width; 300 px times 0.5 gives 150 px, and
            // tiny ratios are raised to the 4dp floor.
            val barWidth = (barContainer.width * ratio).toInt().coerceAtLeast(barMinWidthPx)
            // Fresh params replace the bar's old ones, and setting them requests a new layout.
            barView.layoutParams = LinearLayout.LayoutParams(barWidth, barHeightPx)
        }
    }
}
