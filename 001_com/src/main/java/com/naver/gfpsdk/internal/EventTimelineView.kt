/*
 * Renders a vertical timeline of debugger events inside a container from an inflated layout.
 * Callers pass a list of TimelineEvent to setEvents, which clears the container and builds one row
 * per event in list order. Each row has a connector column, made of two half-height line segments
 * and a colored dot, and beside it a column with the event name and time text. Each event's isLast
 * flag hides the line below that row's dot. Dimensions are dp constants converted to pixels for
 * every row, and colors are read from resources.
 */
package com.naver.gfpsdk.internal

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import com.naver.ads.ui.NasFrameLayout
import com.naver.gfpsdk.R

internal class EventTimelineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : NasFrameLayout(context, attrs), ViewResourceHelper {

    /**
     * The lookup is lazy so it runs on first use, after init has inflated the layout that holds
     * this id.
     */
    private val container: LinearLayout by lazy {
        findViewById(R.id.gfp__ad__debugger_event_timeline_container)
    }

    init {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        // With attachToRoot set to true, the inflated children are added directly under this view.
        LayoutInflater.from(context).inflate(
            R.layout.gfp__ad__debugger_ad_logs_item_event_timeline, this, true
        )
    }

    /**
     * Set the list of timeline events to display.
     *
     * @param events List of [TimelineEvent] to render vertically
     */
    fun setEvents(events: List<TimelineEvent>) {
        // Clearing first means a repeated call replaces the rows instead of appending to them.
        container.removeAllViews()
        events.forEach { event ->
            container.addView(createEventView(event))
        }
    }

    private fun createEventView(event: TimelineEvent): View {
        val h = dpToPxInt(this, ROW_HEIGHT_DP)
        val gap = dpToPxInt(this, GAP_DP)
        val lineW = dpToPxInt(this, LINE_WIDTH_DP)
        val iconSize = dpToPxInt(this, ICON_SIZE_DP)
        val margin = dpToPxInt(this, MARGIN_DP)
        val lineColor = getColorFromRes(this, R.color.gfp__ad__debugger_color_on_surface_variant)
        val textColorMain = getColorFromRes(this, R.color.gfp__ad__debugger_color_on_surface)
        val dotColor = getColorFromRes(this, event.colorRes)

        val rowLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                h,
            )
            gravity = Gravity.CENTER_VERTICAL
        }

        val connectorFrame = FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(iconSize, h)
        }

        // The two halves are h / 2 each, for example 28dp of a 56dp row, so they meet at the row's
        // center where the dot sits.
        val topHalf = View(context).apply {
            layoutParams = FrameLayout.LayoutParams(lineW, h / 2).apply {
                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            }
            setBackgroundColor(lineColor)
        }

        val bottomHalf = View(context).apply {
            layoutParams = FrameLayout.LayoutParams(lineW, h / 2).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            }
            setBackgroundColor(lineColor)
            // INVISIBLE keeps the segment's space but hides the line below the last dot. The top
            // half is always shown, including on the first row.
            visibility = if (event.isLast) View.INVISIBLE else View.VISIBLE
        }

        // The dot's diameter uses the 12dp GAP_DP value, and it is centered over the junction of
        // the two halves.
        val indicatorDot = View(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                gap,
                gap,
            ).apply {
                gravity = Gravity.CENTER
            }
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(dotColor)
            }
        }

        connectorFrame.addView(topHalf)
        connectorFrame.addView(bottomHalf)
        // The dot is added last because a FrameLayout draws later children on top, so it covers
        // the line.
        connectorFrame.addView(indicatorDot)

        val textWrapper = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Zero width with weight 1 lets the text column fill whatever width the fixed-size
            // connector leaves.
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f,
            ).apply {
                marginStart = margin
            }
            gravity = Gravity.CENTER_VERTICAL
        }

        val titleView = TextView(context).apply {
            text = event.name
            setTextColor(textColorMain)
            // The textSize property interprets its value in sp.
            textSize = TITLE_TEXT_SIZE_DP
            maxLines = 1
        }

        val timeView = TextView(context).apply {
            text = event.timeText
            // The time text reuses the connector line color, so it reads as secondary to the
            // title.
            setTextColor(lineColor)
            textSize = TIME_TEXT_SIZE_DP
            maxLines = 1
        }

        textWrapper.addView(titleView)
        textWrapper.addView(timeView)
        rowLayout.addView(connectorFrame)
        rowLayout.addView(textWrapper)
        return rowLayout
    }

    /**
     * Data class holding timeline-specific display info.
     *
     * @param name Event type name
     * @param timeText Event time text
     * @param colorRes Color resource for the dot indicator
     * @param isLast Whether this is the last event in the timeline
     */
    data class TimelineEvent(
        val name: String,
        val timeText: String,
        @ColorRes val colorRes: Int,
        val isLast: Boolean,
    )

    /**
     * These values are in dp and are converted to pixels in createEventView each time a row is
     * built.
     */
    companion object {
        const val ROW_HEIGHT_DP = 56f
        const val GAP_DP = 12f
        const val LINE_WIDTH_DP = 2f
        const val ICON_SIZE_DP = 24f
        const val MARGIN_DP = 16f
        const val TITLE_TEXT_SIZE_DP = 14f
        const val TIME_TEXT_SIZE_DP = 12f
    }
}
