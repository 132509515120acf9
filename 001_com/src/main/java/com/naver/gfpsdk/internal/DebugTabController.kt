/*
 * Builds a row of text tabs for a ViewPager and keeps their look in step with the selected page.
 * bindTabs clears the strip and adds one equally weighted TextView per adapter page, each labeled
 * with its page title and switching to its page on click. It styles the tabs once for the current
 * page, then again from a page-change listener whenever a page is selected. The listener captures
 * the list of tabs created in that call, and updateTabStyles restyles every tab from that list.
 */
package com.naver.gfpsdk.internal

import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.naver.gfpsdk.R

internal object DebugTabController {

    fun bindTabs(
        tabStrip: LinearLayout,
        viewPager: ViewPager
    ) {
        // Without an adapter there is nothing to bind, and the strip keeps any views it already
        // had because the return comes before removeAllViews.
        val adapter = viewPager.adapter ?: return
        val tabCount = adapter.count
        tabStrip.removeAllViews()

        val tabViews = ArrayList<TextView>()

        for (i in 0 until tabCount) {
            // A null page title gives the tab empty text rather than failing.
            val tabView = createTabView(tabStrip, adapter.getPageTitle(i)?.toString().orEmpty())
            tabViews += tabView
            tabView.setOnClickListener { 
                viewPager.currentItem = i 
            }
            tabStrip.addView(tabView)
        }

        // Applies the selected style before any page change, so a pager opened on item 1 shows the
        // second tab highlighted at once.
        updateTabStyles(tabViews, viewPager.currentItem)

        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                updateTabStyles(tabViews, position)
            }
        })
    }

    private fun createTabView(parent: LinearLayout, title: String): TextView {
        return TextView(parent.context).apply {
            // Zero width with weight 1 splits the strip's width equally, so four tabs each take a
            // quarter.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            text = title
            gravity = Gravity.CENTER
            textSize = 13f
            setTypeface(typeface, Typeface.NORMAL)
        }
    }

    private fun updateTabStyles(tabViews: List<TextView>, selectedIndex: Int) {
        // An empty tab list returns early; otherwise both colors are resolved once from the first
        // tab's context and reused for every tab.
        val context = tabViews.firstOrNull()?.context ?: return
        val selectedTextColor = ContextCompat.getColor(context, R.color.gfp__ad__debugger_color_tab_selected)
        val unselectedTextColor = ContextCompat.getColor(context, R.color.gfp__ad__debugger_color_on_surface_variant)

        tabViews.forEachIndexed { index, tabView ->
            if (index == selectedIndex) {
                tabView.setBackgroundResource(R.drawable.gfp__ad__debugger_tab_pill_selected)
                tabView.setTextColor(selectedTextColor)
                tabView.setTypeface(tabView.typeface, Typeface.BOLD)
                tabView.elevation = 2f
            } else {
                tabView.background = null
                tabView.setTextColor(unselectedTextColor)
                // Creates a NORMAL variant of the current face so that a tab that was bold while
                // selected loses its bold style.
                tabView.setTypeface(Typeface.create(tabView.typeface, Typeface.NORMAL))
                tabView.elevation = 0f
            }
        }
    }
}
