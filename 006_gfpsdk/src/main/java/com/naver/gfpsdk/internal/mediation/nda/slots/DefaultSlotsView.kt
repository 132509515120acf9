/*
 * Inflates a fixed slots layout and returns its recycler and grid children through the two
 * overridden properties, so the base class can place slots in either container. The nested factory
 * builds one of these views from just a context and a theme.
 */
package com.naver.gfpsdk.internal.mediation.nda.slots

import android.content.Context
import android.util.AttributeSet
import android.widget.GridLayout
import com.naver.gfpsdk.ResolvedTheme
import com.naver.gfpsdk.mediation.nda.R

internal class DefaultSlotsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    resolvedTheme: ResolvedTheme = ResolvedTheme.SYSTEM
) : BaseSlotsView(context, attrs, defStyleAttr, resolvedTheme) {

    private val recyclerView: SlotRecyclerView
    private val gridView: GridLayout

    init {
        // Inflation has to run before the lookups below, because both child views come from this
        // layout and the vals can be assigned only here.
        inflate(context, R.layout.gfp__ad__slots_view, this)
        recyclerView = findViewById(R.id.recycler_view)
        gridView = findViewById(R.id.gfp_ad__ad_slot_grid_view)
    }

    override val slotsGridLayout: GridLayout
        get() = gridView

    override val slotsRecyclerView: SlotRecyclerView
        get() = recyclerView

    class DefaultSlotsViewFactory : BaseSlotsView.SlotsViewFactory {

        override fun create(
            context: Context,
            resolvedTheme: ResolvedTheme
        ): BaseSlotsView {
            return DefaultSlotsView(context, resolvedTheme = resolvedTheme)
        }
    }
}
