/*
 * Stacks a rounded-corner frame holding an ad's image or video above a slots view, in a vertical
 * column. addView places a BaseSlotsView below the frame with a top margin. Any other child goes
 * into the frame, and its width-to-height ratio is recorded in scale. For a single horizontal row
 * of slots, onMeasure picks one width so that the media and the row together fill an exact height;
 * otherwise normal LinearLayout measuring applies.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.naver.ads.ui.NasFrameLayout
import com.naver.ads.util.MeasureUtils
import com.naver.gfpsdk.internal.DensityConverter
import com.naver.gfpsdk.internal.SlotsType
import com.naver.gfpsdk.internal.mediation.nda.slots.BaseSlotsView

internal class SlotsContainerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr), DensityConverter, BlurCallback {

    /**
     * Gap above the slots view, in pixels; it also counts toward the total height in onMeasure.
     */
    private val marginPx = dpToPx(marginDp)
    val frameLayout: NasFrameLayout
    /**
     * The last BaseSlotsView added; onMeasure reads its grid and recycler padding.
     */
    var slotsView: BaseSlotsView? = null
    /**
     * Media width divided by height; stays 1 until media is added.
     */
    var scale = 1f

    init {
        frameLayout = NasFrameLayout(context).apply {
            cornerRadius = dpToPxAsFloat(cornerRadiusDp)
        }
        orientation = VERTICAL
        frameLayout.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        }
        // The two-argument addView doesn't reach the one-argument override below, so the frame
        // becomes a direct child rather than being added into itself.
        addView(frameLayout, -1)
    }

    override fun addView(child: View?) {
        if (child is BaseSlotsView) {
            val params = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                // Only the top margin is set; the other margins keep the new params' defaults.
                setMargins(leftMargin, marginPx, rightMargin, bottomMargin)
            }
            slotsView = child
            child.layoutParams = params
            super.addView(child)
        } else {
            // For example, a 1200x600 image gives 2.0, and a video without a positive aspect ratio
            // falls back to 1.
            scale = when (child) {
                is ResolvedImageView -> child.imageWidth.toFloat() / child.imageHeight
                is AutoPlayVideoView -> if (child.aspectRatio > 0f) child.aspectRatio else 1f
                else -> 1f
            }
            frameLayout.addView(child)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val slotsView = slotsView
        val slotsContainer = slotsView?.slotGrid
        if (slotsView != null && slotsContainer != null &&
            slotsContainer.slotsType == SlotsType.SLIDE_HORIZONTAL_ONE_LINE && slotsContainer.itemCount > 0
        ) {
            // Size the media and a single horizontal row of slots to fit the available height
            val slotsPerPage = slotsContainer.itemCount
            val slotShape = slotsView.slotsRecyclerView
            val widthPadding = slotShape.paddingLeft + slotShape.paddingRight
            val targetWidthPadding = slotShape.paddingTop + slotShape.paddingBottom
            val itemAspectRatio = slotsContainer.getItemAspectRatio(0)
            val paddingStart: Int
            val spacingMultiplier: Float
            val horizontalSpacing = slotsContainer.horizontalSpacing
            // With more than three items, 3.5 slot widths and three spacings fill the row and only
            // the left padding is counted. Otherwise three slots, two spacings and both paddings
            // fill it.
            val playableRatio = if (slotsPerPage > 3) {
                paddingStart = slotShape.paddingLeft
                spacingMultiplier = 3f
                3.5f
            } else {
                paddingStart = widthPadding
                spacingMultiplier = 2f
                3f
            }
            val totalSpacing = horizontalSpacing * spacingMultiplier
            // Without an exact height above 1 px there is nothing to fit, so the full offered
            // width is used.
            val targetWidth = if (heightSize <= 1 || heightMode != MeasureSpec.EXACTLY) {
                widthSize
            } else {
                val targetHeight = heightSize - marginPx - targetWidthPadding
                // Solves media + slots + marginPx = heightSize for width W, where media = (W -
                // widthPadding) / scale and slots = (W - paddingStart - totalSpacing) /
                // (playableRatio * itemAspectRatio) + targetWidthPadding. Example: scale 1, ratio
                // 1, three items, no padding or spacing, marginPx 10, heightSize 410. Then
                // targetHeight is 400 and W = 1200 / 4 = 300, giving 300 + 100 + 10.
                val numerator = targetHeight * scale * playableRatio * itemAspectRatio +
                        widthPadding * playableRatio * itemAspectRatio +
                        paddingStart * scale + totalSpacing * scale
                (numerator / (playableRatio * itemAspectRatio + scale)).toInt()
            }
            // Never wider than offered; when clamped, the total height comes out below heightSize.
            val adjustedWidth = minOf(targetWidth, widthSize)
            val frameLayoutParams = frameLayout.layoutParams as LayoutParams
            // The frame is inset by the recycler's left and right padding so the media lines up
            // with the slots.
            frameLayoutParams.setMargins(
                slotShape.paddingLeft, frameLayoutParams.topMargin,
                slotShape.paddingRight, frameLayoutParams.bottomMargin
            )
            // Media height follows from its width through scale; for example, width 300 at scale 2
            // gives 150.
            MeasureUtils.measureExactly(frameLayout, adjustedWidth - widthPadding, ((adjustedWidth - widthPadding) / scale).toInt())
            // Slot height is rounded with Math.rint, and the same rounded value is reused below so
            // the column's height matches its children.
            MeasureUtils.measureExactly(
                slotsView,
                adjustedWidth, (
                        Math.rint(
                            (
                                    (adjustedWidth - paddingStart - totalSpacing) / playableRatio / itemAspectRatio
                            ).toDouble()
                        ).toFloat() + targetWidthPadding
                ).toInt()
            )
            // Total height is the frame, plus the slots view, plus the top margin between them.
            setMeasuredDimension(
                adjustedWidth,
                ((adjustedWidth - widthPadding) / scale + (Math.rint(
                    (
                            (adjustedWidth - paddingStart - totalSpacing) / playableRatio / itemAspectRatio
                    ).toDouble()
                ).toFloat() + targetWidthPadding + marginPx)).toInt()
            )
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onBlurred(blurDrawable: Drawable) {
    }

    override fun onBlurFailed() {
    }

    companion object {
        const val marginDp = 10f
        const val cornerRadiusDp = 16f
    }
}
