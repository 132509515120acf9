/*
 * Builds a collapsible debugger panel that lists checklist categories and their events, marking
 * each event as fired or not. The constructor assembles a fixed tree: a padded vertical container
 * holds a clickable header row (title, fired count, arrow) above a content layout that starts
 * hidden. setCategories rebuilds the content from scratch, with one category view per category and
 * one row per event, and then collapses the panel. Tapping the header calls toggleExpanded, and
 * updateExpandedState keeps the content visibility and the arrow icon in step with the expanded
 * flag.
 */
package com.naver.gfpsdk.internal

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.naver.ads.ui.NasFrameLayout
import com.naver.gfpsdk.R
import kotlin.jvm.JvmOverloads

internal class EventChecklistView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : NasFrameLayout(context, attrs), ViewExtensions {

    /**
     * Size and margin values are passed through dpToPxInt before use. Values assigned to textSize
     * are read by TextView as scaled pixels (sp).
     */
    companion object {
        private const val PADDING_LARGE = 16f
        private const val PADDING_MEDIUM = 8f
        private const val PADDING_SMALL = 4f
        private const val HEADER_PADDING_VERTICAL = 8f
        private const val HEADER_MIN_HEIGHT = 48f
        private const val TITLE_TEXT_SIZE = 16f
        private const val COUNT_TEXT_SIZE = 13f
        private const val ITEM_SPACING = 8f
        private const val ICON_SIZE = 18f
        private const val CATEGORY_TITLE_TOP_PADDING = 12f
        private const val CATEGORY_TEXT_SIZE = 12f
        private const val ROW_MIN_HEIGHT = 36f
        private const val STATUS_ICON_SIZE = 20f
        private const val EVENT_TEXT_SIZE = 13f
        private const val EVENT_MARGIN_SMALL = 8f
        private const val EVENT_MARGIN_MEDIUM = 12f
        private const val EVENT_DETAIL_TEXT_SIZE = 13f
        private const val CHECK_MARK = "✓"
        private const val CROSS_MARK = "×"
    }

    /**
     * The outermost child holds the header and the content in a column, with 16 of padding on the
     * sides, 8 on top and 4 at the bottom before conversion.
     */
    private val container = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        val paddingLarge = dpToPxInt(PADDING_LARGE)
        val paddingMedium = dpToPxInt(PADDING_MEDIUM)
        val paddingSmall = dpToPxInt(PADDING_SMALL)
        setPadding(paddingLarge, paddingMedium, paddingLarge, paddingSmall)
    }

    /**
     * The whole row is the tap target, not just the arrow. The minimum height of 48 keeps the row
     * that tall even when the text is shorter.
     */
    private val headerRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        minimumHeight = dpToPxInt(HEADER_MIN_HEIGHT)
        gravity = Gravity.CENTER_VERTICAL
        val verticalPadding = dpToPxInt(HEADER_PADDING_VERTICAL)
        setPadding(0, verticalPadding, 0, verticalPadding)
        isClickable = true
        isFocusable = true
        setOnClickListener { toggleExpanded() }
    }

    /**
     * A width of 0 with weight 1 gives the title all the leftover width, which pushes the count
     * and the arrow to the end of the row.
     */
    private val titleView = TextView(context).apply {
        layoutParams = LinearLayout.LayoutParams(
            0,
            LayoutParams.WRAP_CONTENT,
            1f
        )
        textSize = TITLE_TEXT_SIZE
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(getColorFromRes(R.color.gfp__ad__debugger_color_on_surface))
    }

    /**
     * The end margin keeps the count text from touching the arrow.
     */
    private val countView = TextView(context).apply {
        layoutParams = LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            marginEnd = dpToPxInt(ITEM_SPACING)
        }
        textSize = COUNT_TEXT_SIZE
        setTextColor(getColorFromRes(R.color.gfp__ad__debugger_color_on_surface_variant))
    }

    /**
     * The arrow starts as the right-pointing chevron so it matches the hidden content before
     * setCategories or a toggle runs.
     */
    private val arrowView = ImageView(context).apply {
        val size = dpToPxInt(ICON_SIZE)
        layoutParams = LinearLayout.LayoutParams(size, size).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        setImageResource(R.drawable.gfp__ad__debugger_ic_chevron_right)
        imageTintList = ColorStateList.valueOf(
            getColorFromRes(R.color.gfp__ad__debugger_color_on_surface_variant)
        )
    }

    /**
     * GONE rather than INVISIBLE, so the collapsed panel takes no vertical space.
     */
    private val contentLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        visibility = View.GONE
    }

    /**
     * Starts false to match the initial GONE content and the chevron icon. Only
     * updateExpandedState turns this flag into visible state.
     */
    private var expanded = false

    /**
     * The order of the addView calls sets the layout: title, count and arrow from left to right,
     * with the header above the content. The view also sets its own match-width, wrap-height
     * layout params, which a parent may replace when it adds the view.
     */
    init {
        headerRow.addView(titleView)
        headerRow.addView(countView)
        headerRow.addView(arrowView)

        container.addView(headerRow)
        container.addView(contentLayout)
        addView(container)

        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * firedEvents counts events with isFired across all categories. For example, categories
     * [fired, not fired] and [fired] give 2, which fills the count string's format argument. An
     * empty list shows a count of 0 and no rows. Each call replaces earlier rows and collapses the
     * panel, even if the user had expanded it.
     */
    fun setCategories(categories: List<DebugItemAdapter.ChecklistCategory>) {
        val firedEvents = categories.sumOf { category -> category.events.count { it.isFired } }

        titleView.apply {
            text = context.getString(R.string.gfp__ad__debugger_ad_log_tab_event_checklist)
        }
        countView.apply {
            text = context.getString(
                R.string.gfp__ad__debugger_ad_log_tab_event_checklist_fired_count,
                firedEvents
            )
        }

        // Old rows are cleared first so that repeated calls do not stack duplicate categories.
        contentLayout.removeAllViews()
        categories.forEach {
            contentLayout.addView(createCategoryView(it))
        }
        // The panel is forced closed after every rebuild, and the arrow is updated to match.
        expanded = false
        updateExpandedState()
    }

    /**
     * Also called by the header's click listener. Each call flips between shown and hidden.
     */
    fun toggleExpanded() {
        expanded = !expanded
        updateExpandedState()
    }

    /**
     * This is the single place where the expanded flag becomes both the content visibility and the
     * arrow drawable, so the two cannot drift apart.
     */
    private fun updateExpandedState() {
        contentLayout.visibility = if (expanded) View.VISIBLE else View.GONE
        arrowView.setImageResource(
            if (expanded) {
                R.drawable.gfp__ad__debugger_arrow_down
            } else {
                R.drawable.gfp__ad__debugger_ic_chevron_right
            }
        )
    }

    /**
     * Returns a column with a bold category name, padded 12 on top to separate it from the
     * previous category, followed by the event rows in list order. A category with no events shows
     * only its name.
     */
    private fun createCategoryView(category: DebugItemAdapter.ChecklistCategory): View {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )

            addView(TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                )
                setPadding(0, dpToPxInt(CATEGORY_TITLE_TOP_PADDING), 0, 0)
                text = category.name
                textSize = CATEGORY_TEXT_SIZE
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(getColorFromRes(R.color.gfp__ad__debugger_color_on_surface_variant))
            })

            category.events.forEach {
                addView(createEventView(it))
            }
        }
    }

    /**
     * Each event becomes one row: a fixed square status mark, the event code, and the description
     * filling the remaining width. isFired chooses both the mark (check in the pass colour, cross
     * in the error colour) and whether the code and description use the primary or the muted text
     * colour.
     */
    private fun createEventView(event: DebugItemAdapter.ChecklistEvent): View {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
            minimumHeight = dpToPxInt(ROW_MIN_HEIGHT)
            gravity = Gravity.CENTER_VERTICAL

            // The status cell is a square of STATUS_ICON_SIZE. CENTER gravity places the glyph in
            // the middle of that square.
            addView(TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    dpToPxInt(STATUS_ICON_SIZE),
                    dpToPxInt(STATUS_ICON_SIZE)
                ).apply {
                    gravity = Gravity.CENTER_VERTICAL
                }
                gravity = Gravity.CENTER
                textSize = EVENT_TEXT_SIZE

                if (event.isFired) {
                    text = CHECK_MARK
                    setTextColor(getColorFromRes(R.color.gfp__ad__debugger_color_pass))
                } else {
                    text = CROSS_MARK
                    setTextColor(getColorFromRes(R.color.gfp__ad__debugger_color_error))
                }
            })

            addView(TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
                ).apply {
                    marginStart = dpToPxInt(EVENT_MARGIN_SMALL)
                }
                text = event.code
                textSize = EVENT_TEXT_SIZE
                setTextColor(
                    if (event.isFired) {
                        getColorFromRes(R.color.gfp__ad__debugger_color_on_surface)
                    } else {
                        getColorFromRes(R.color.gfp__ad__debugger_color_on_surface_variant)
                    }
                )
            })

            // Zero width with weight 1 makes a long description wrap within the space left after
            // the mark and the code, instead of pushing past the row's edge.
            addView(TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LayoutParams.WRAP_CONTENT,
                    1f
                ).apply {
                    marginStart = dpToPxInt(EVENT_MARGIN_MEDIUM)
                }
                text = event.description
                textSize = EVENT_DETAIL_TEXT_SIZE
                setTextColor(
                    if (event.isFired) {
                        getColorFromRes(R.color.gfp__ad__debugger_color_on_surface)
                    } else {
                        getColorFromRes(R.color.gfp__ad__debugger_color_on_surface_variant)
                    }
                )
            })
        }
    }
}
