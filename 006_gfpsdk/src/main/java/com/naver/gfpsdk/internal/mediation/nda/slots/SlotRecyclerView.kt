/*
 * Exposes the items that this RecyclerView's item decorations draw as virtual accessibility views,
 * so screen readers can find and act on them. Hover, key and focus events go first to the inner
 * ExploreByTouchHelper subclass. Each of its callbacks rebuilds the id-to-item list from the
 * current decorations, which keeps it in step with them. Only decorations that are
 * RecyclerAdHandler instances contribute items.
 */
package com.naver.gfpsdk.internal.mediation.nda.slots

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.annotation.VisibleForTesting
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.customview.widget.ExploreByTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.naver.gfpsdk.internal.mediation.nativead.RecyclerAdHandler
import com.naver.gfpsdk.internal.mediation.nativead.SlotItem

internal class SlotRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    @VisibleForTesting
    val accessibilityHelper = SlotAccessibilityHelper()

    init {
        // Setting the helper as delegate makes the framework ask it for the virtual node tree.
        ViewCompat.setAccessibilityDelegate(this, accessibilityHelper)
    }

    override fun dispatchHoverEvent(event: MotionEvent): Boolean {
        // While touch exploration is on, the helper consumes hovers over a slot item; otherwise
        // normal hover handling runs.
        return accessibilityHelper.dispatchHoverEvent(event) || super.dispatchHoverEvent(event)
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        // Runs after super so the helper can update or clear its keyboard-focused virtual view.
        accessibilityHelper.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return accessibilityHelper.dispatchKeyEvent(event) || super.dispatchKeyEvent(event)
    }

    // Virtual view id = decoration index * ITEM_ID_STRIDE + item index within that decoration.
    private fun collectSlotItems(): List<Pair<Int, SlotItem>> {
        // A decoration that is not a RecyclerAdHandler still takes an index but adds no items, so
        // ids stay tied to decoration position; item 2 of decoration 1 gets 1 * 10000 + 2 = 10002.
        return (0 until itemDecorationCount).map { getItemDecorationAt(it) as? RecyclerAdHandler }
            .flatMapIndexed { i, handler ->
                (handler?.getItems() ?: emptyList()).mapIndexed { j, item ->
                    i * ITEM_ID_STRIDE + j to item
                }
            }
    }

    @VisibleForTesting
    inner class SlotAccessibilityHelper : ExploreByTouchHelper(this@SlotRecyclerView) {

        override fun getVirtualViewAt(x: Float, y: Float): Int {
            // If bounds overlap, the first item in decoration order wins.
            return collectSlotItems()
                .find { it.second.bounds.contains(x, y) }?.first ?: INVALID_ID
        }

        override fun getVisibleVirtualViews(virtualViewIds: MutableList<Int>) {
            virtualViewIds.addAll(collectSlotItems().map(Pair<Int, SlotItem>::first))
        }

        override fun onPopulateNodeForVirtualView(
            virtualViewId: Int,
            node: AccessibilityNodeInfoCompat
        ) {
            val item = collectSlotItems().toMap()[virtualViewId]
            if (item == null) {
                // An id with no current item, such as after the decorations change, still gets the
                // bounds and description the helper requires.
                node.contentDescription = ""
                node.setBoundsInParent(Rect())
                return
            }
            item.populateNode(node)
        }

        override fun onPerformActionForVirtualView(
            virtualViewId: Int,
            action: Int,
            arguments: Bundle?
        ): Boolean {
            // Returns false when no current item has this id.
            return collectSlotItems()
                .toMap()[virtualViewId]?.performAction(action, arguments) == true
        }
    }

    internal companion object {
        const val ITEM_ID_STRIDE = 10000
    }
}
