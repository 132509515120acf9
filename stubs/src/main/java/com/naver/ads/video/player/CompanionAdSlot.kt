// Stand-in for the base library's CompanionAdSlot (com.naver.ads.video.player): written from the callers in this project.
package com.naver.ads.video.player

import android.view.ViewGroup
import java.util.concurrent.CopyOnWriteArrayList

/** A place for a companion: its size (px, or a LayoutParams constant), its container and what it accepts. */
class CompanionAdSlot private constructor(
    val width: Int,
    val height: Int,
    val container: ViewGroup,
    val renderingType: RenderingType,
) {
    enum class RenderingType {
        ALLOW_ONLY_END_CARD,
    }

    fun interface ClickListener {
        fun onCompanionAdClick()
    }

    private val clickListeners = CopyOnWriteArrayList<ClickListener>()

    /** True once the ads manager shows a companion in this slot. */
    var isFilled: Boolean = false
        internal set

    fun addClickListener(listener: ClickListener) {
        clickListeners.add(listener)
    }

    internal fun notifyClicked() {
        clickListeners.forEach { it.onCompanionAdClick() }
    }

    companion object {
        @JvmStatic
        fun create(width: Int, height: Int, container: ViewGroup, renderingType: RenderingType): CompanionAdSlot =
            CompanionAdSlot(width, height, container, renderingType)
    }
}
