package com.naver.gfpsdk.internal.mediation.nativead

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.naver.gfpsdk.internal.Orientation

/**
 * Spaces the slots of a RecyclerView by the spacing of the slots type: horizontalSpacing between
 * columns and verticalSpacing between rows. The slot sizes of slotGrid already leave room for
 * these gaps: inside a span group the gap is shared out over the spans (as a GridLayoutManager
 * cell holds 1 / spanCount of the space), and each later group starts one gap after the previous.
 */
internal class SlotGridItemDecoration(private val slotGrid: SlotLayoutAdapter) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION || position >= slotGrid.itemCount) return

        val spanCount = slotGrid.spanCount
        val spanIndex = slotGrid.getSpanIndex(position)
        val spanEnd = spanIndex + slotGrid.getSpanSize(position)
        val isFirstGroup = slotGrid.getSpanGroupIndex(position) == 0

        if (slotGrid.orientation == Orientation.VERTICAL) {
            // Groups are rows and spans are columns.
            val spacing = slotGrid.horizontalSpacing
            outRect.left = spanIndex * spacing / spanCount
            outRect.right = spacing - spanEnd * spacing / spanCount
            outRect.top = if (isFirstGroup) 0 else slotGrid.verticalSpacing
        } else {
            // Groups are columns and spans are rows.
            val spacing = slotGrid.verticalSpacing
            outRect.top = spanIndex * spacing / spanCount
            outRect.bottom = spacing - spanEnd * spacing / spanCount
            outRect.left = if (isFirstGroup) 0 else slotGrid.horizontalSpacing
        }
    }
}
