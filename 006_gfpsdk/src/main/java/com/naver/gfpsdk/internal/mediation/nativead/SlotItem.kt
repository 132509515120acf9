package com.naver.gfpsdk.internal.mediation.nativead

import android.graphics.RectF
import android.os.Bundle
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * One part that a RecyclerAdHandler decoration draws over the slots list, which screen readers
 * see as a virtual view of that list (see SlotRecyclerView): its bounds in the list, the node it
 * fills in (including its bounds in parent) and the accessibility actions it performs.
 */
internal interface SlotItem {
    val bounds: RectF

    fun populateNode(node: AccessibilityNodeInfoCompat)

    fun performAction(action: Int, arguments: Bundle?): Boolean
}
