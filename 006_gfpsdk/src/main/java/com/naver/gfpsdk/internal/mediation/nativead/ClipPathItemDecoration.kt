/*
 * Before items are drawn, the first template slot of the adapter's slot grid writes its outline
 * for the padded content area into a shared path, and the canvas is clipped to that path.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.graphics.Canvas
import android.graphics.Path
import android.graphics.Rect
import androidx.recyclerview.widget.RecyclerView

internal class ClipPathItemDecoration : RecyclerView.ItemDecoration(), RecyclerAdHandler {

    val path: Path = Path()

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // The path is reset on every pass, so an empty adapter or missing slot leaves no stale
        // outline and no clip.
        path.reset()

        val adapter = parent.adapter as? SlotAdapter
        val aspectRatioCase = adapter?.takeIf { it.itemCount > 0 }
            ?.slotGrid
            ?.getTemplateSlot(0)

        val parentRect = Rect().apply {
            top = parent.paddingTop
            left = parent.paddingLeft
            right = parent.width - parent.paddingRight
            bottom = parent.height - parent.paddingBottom
        }
        aspectRatioCase?.applyOutline(path, parentRect)
        if (!path.isEmpty) {
            c.clipPath(path)
        }
    }
}
