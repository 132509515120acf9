/*
 * Lays out ad-mute buttons as a single row or as a grid, and every child gets the same height.
 * Spacing, maximum child width, child height, column count and the fixed-width flag are read once
 * from XML attributes, falling back to dimension resources. onMeasure and onLayout both choose
 * grid mode only when columnSize is positive. Each grid method falls back to row mode when there
 * are fewer children than columns, so measuring and layout always pick the same mode. Layout
 * relies on the child widths set during measuring.
 */
package com.naver.gfpsdk.internal.mediation.nda.admute

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.annotation.VisibleForTesting
import com.naver.ads.util.MeasureUtils
import com.naver.gfpsdk.internal.DensityConverter
import com.naver.gfpsdk.mediation.nda.R

internal class AdMuteButtonsLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ViewGroup(context, attrs, defStyleAttr), DensityConverter {

    private val verticalSpace: Float
    private val horizontalSpace: Float
    private val childMaxWidth: Float
    private val leftSpace: Float
    private val rightSpace: Float
    var childHeight: Float
    /**
     * UNSET or zero selects row mode, and a positive value is the column count; a change applies
     * from the next measure and layout pass.
     */
    var columnSize = UNSET

    /**
     * In row mode, true measures each child at exactly the width computeChildWidth gives; false
     * lets the children size themselves.
     */
    private val fixedWidth: Boolean

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.AdMuteButtonsLayout)
        verticalSpace = typedArray.getDimension(
            R.styleable.AdMuteButtonsLayout_gfp__ad__verticalSpaceBetween,
            dimenToPx(R.dimen.gfp__ad__ad_mute_buttons_space_between)
        )
        horizontalSpace = typedArray.getDimension(
            R.styleable.AdMuteButtonsLayout_gfp__ad__horizontalSpaceBetween,
            dimenToPx(R.dimen.gfp__ad__ad_mute_buttons_space_between)
        )
        childMaxWidth = typedArray.getDimension(
            R.styleable.AdMuteButtonsLayout_gfp__ad__childMaxWidth,
            dimenToPx(R.dimen.gfp__ad__ad_mute_button_max_width)
        )
        leftSpace = typedArray.getDimension(
            R.styleable.AdMuteButtonsLayout_gfp__ad__leftSpace,
            dimenToPx(R.dimen.gfp__ad__ad_mute_buttons_horizontal_space)
        )
        rightSpace = typedArray.getDimension(
            R.styleable.AdMuteButtonsLayout_gfp__ad__rightSpace,
            dimenToPx(R.dimen.gfp__ad__ad_mute_buttons_horizontal_space)
        )
        childHeight = typedArray.getDimension(
            R.styleable.AdMuteButtonsLayout_gfp__ad__childHeight,
            dimenToPx(R.dimen.gfp__ad__ad_mute_button_max_height)
        )
        columnSize = typedArray.getInt(
            R.styleable.AdMuteButtonsLayout_gfp__ad__columnSize,
            UNSET
        )
        fixedWidth = typedArray.getBoolean(
            R.styleable.AdMuteButtonsLayout_gfp__ad__fixedWidthWhenHorizontalLinearLayoutType,
            false
        )
        // Every attribute is read before this point because the array must not be used after
        // recycling.
        typedArray.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (columnSize > 0) {
            measureInGrid(widthMeasureSpec)
        } else {
            measureInRow(widthMeasureSpec)
        }
    }

    /**
     * The row count is the ceiling of childCount over column, with one row when there are no
     * children. For example, 5 children in 2 columns give 3 rows, so the height is 3 child heights
     * plus 2 vertical spaces. column must be positive.
     */
    fun getMeasuredHeightInGrid(column: Int): Float {
        val row = when {
            childCount > 0 -> ((childCount - 1) / column + 1)
            else -> 1
        }
        return (childHeight * row) + (row - 1) * verticalSpace
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (columnSize > 0) {
            layoutInGrid()
        } else {
            layoutInRow()
        }
    }

    private fun extractSpecSize(widthMeasureSpec: Int): Int =
        MeasureSpec.getSize(widthMeasureSpec)

    private fun computeChildWidth(widthMeasureSpec: Int): Int {
        val measuredWidth = extractSpecSize(widthMeasureSpec)
        val totalColumn = if (columnSize <= 0) 2 else columnSize
        // Width 400, horizontal space 10, side spaces totalling 20 and 2 columns give (400 - 10 -
        // 20) / 2 = 185, which is then capped at childMaxWidth. The spec size is used whatever its
        // mode.
        val fixChildWidth = (measuredWidth - (horizontalSpace * (totalColumn - 1)) - (leftSpace + rightSpace)) / totalColumn
        val childWidth = childMaxWidth.coerceAtMost(fixChildWidth).toInt()
        return childWidth
    }

    @VisibleForTesting
    fun measureInRow(widthMeasureSpec: Int) {
        var measuredWidth: Number = 0
        if (childCount > 0) {
            // A size and mode pair; 0 to 0 is a zero-size UNSPECIFIED spec, which lets each child
            // choose its own width.
            val width = if (fixedWidth) computeChildWidth(widthMeasureSpec) to MeasureSpec.EXACTLY else 0 to 0
            val measuredWidthOfChildren = (0 until childCount).fold(0) { acc, index ->
                getChildAt(index).measure(
                    MeasureSpec.makeMeasureSpec(width.first, width.second),
                    MeasureSpec.makeMeasureSpec(childHeight.toInt(), MeasureSpec.EXACTLY),
                )
                acc + getChildAt(index).measuredWidth
            }
            // Three children of 100 px, with horizontal space 8 and side spaces of 12 each, give
            // 24 + 300 + 16 = 340. The result is not limited by the parent's spec, and the height
            // is always childHeight.
            measuredWidth = leftSpace + rightSpace + measuredWidthOfChildren + horizontalSpace * (childCount - 1)
        } else {
            measuredWidth = extractSpecSize(widthMeasureSpec)
        }

        setMeasuredDimension(measuredWidth.toInt(), childHeight.toInt())
    }

    @VisibleForTesting
    fun measureInGrid(widthMeasureSpec: Int) {
        if (childCount >= columnSize) {
            val childWidth = computeChildWidth(widthMeasureSpec)
            val row = ((childCount - 1) / columnSize) + 1
            (0 until childCount).forEach { index ->
                val child = getChildAt(index)
                MeasureUtils.measureExactly(
                    child,
                    childWidth,
                    childHeight.toInt()
                )
            }

            val columnRow = columnSize
            // Covers exactly columnSize columns; unlike row mode, leftSpace and rightSpace are not
            // added.
            val fillColumn = columnRow * childWidth + (columnRow - 1) * horizontalSpace
            val fillRow = row * childHeight + (row - 1) * verticalSpace
            setMeasuredDimension(fillColumn.toInt(), fillRow.toInt())
        } else {
            measureInRow(widthMeasureSpec)
        }
    }

    @VisibleForTesting
    fun layoutInRow() {
        // A recursive sum of leftSpace, each earlier child's width and one horizontal space per
        // earlier child, recomputed for every child.
        fun measureXPos(index: Int): Float {
            return when (index) {
                0 -> leftSpace
                else -> getChildAt(index - 1).measuredWidth + horizontalSpace + measureXPos(index - 1)
            }
        }
        (0 until childCount).forEach { index ->
            val child = getChildAt(index)
            val xLeftSpace = measureXPos(index)
            layoutChild(
                child = child,
                left = xLeftSpace.toInt(),
                top = 0
            )
        }
    }

    @VisibleForTesting
    fun layoutInGrid() {
        if (childCount >= columnSize) {
            val column = columnSize
            (0 until childCount).forEach { index ->
                val row = index / column
                val columnIndex = index % column
                // The column step uses the first child's width, which holds because measureInGrid
                // gave every child the same width. x starts at 0, without leftSpace.
                val width = getChildAt(0).measuredWidth + horizontalSpace
                val x = columnIndex * width

                val height = childHeight + verticalSpace
                val y = row * height
                layoutChild(getChildAt(index), x.toInt(), y.toInt())
            }
        } else {
            layoutInRow()
        }
    }

    companion object {
        const val UNSET = -1
    }
}
