/*
 * Builds a tabbed debugger screen from four child fragments, all created with this fragment and
 * added together to one nested container in onCreate. Switching tabs never replaces a child;
 * selectTab hides every child and shows one, so hidden children keep their state. Tab TextViews
 * and fragments are paired purely by list index. The selected index lives in selectedTab, which
 * onCreateView reads to color the tabs, so selectTab must run before the view is built.
 */
package com.naver.gfpsdk.internal

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import com.naver.gfpsdk.R

internal class DebuggerMainFragment(
    initialEventId: String? = null
) : Fragment(), ViewResourceHelper {

    /**
     * The event id goes only to the logs fragment, which is index 0 and the first one shown.
     */
    private val logsFragment = DebuggerAdLogsFragment(initialEventId)
    private val sdkFragment = AdDebuggerFragment()
    private val deviceFragment = AdDebuggerListFragment()
    private val cachedAdsFragment = AdCacheDebugFragment2()

    /**
     * Order defines tab indexes and must match the tabs list in onCreateView; for example, index 2
     * is deviceFragment and the Device tab.
     */
    private val fragments = listOf<Fragment>(
        logsFragment,
        sdkFragment,
        deviceFragment,
        cachedAdsFragment,
    )

    /**
     * Kept as a field so a rebuilt view highlights the last chosen tab, not always the first.
     */
    private var selectedTab = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Every child is added up front in a single transaction; visibility is toggled later
        // rather than fragments being replaced.
        childFragmentManager.commit {
            for (frag in fragments) {
                add(
                    R.id.gfp__ad__debugger_fragment_container_nested,
                    frag
                )
            }
        }

        // Runs before onCreateView, so the first layout already colors the logs tab as selected.
        selectTab(0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Nested FragmentManager 내 자식 Fragment에도 결과를 전파합니다.
        for (fragment in childFragmentManager.fragments) {
            // Every child receives the result, hidden ones included, so each must check
            // requestCode itself.
            fragment.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(
            R.layout.gfp__ad__debugger_main_fragment,
            container,
            false
        )

        val tabAdLogs = rootView.findViewById<TextView>(R.id.gfp__ad__debugger_tab_ad_logs)
        val tabSdk = rootView.findViewById<TextView>(R.id.gfp__ad__debugger_tab_sdk)
        val tabDevice = rootView.findViewById<TextView>(R.id.gfp__ad__debugger_tab_device)
        val tabCachedAds = rootView.findViewById<TextView>(R.id.gfp__ad__debugger_tab_cached_ads)

        val tabs = listOf(tabAdLogs, tabSdk, tabDevice, tabCachedAds)

        for ((index, tab) in tabs.withIndex()) {
            tab.setOnClickListener {
                onTabClicked(index, tabs, it)
            }
        }

        val colorSelected = getColorFromRes(
            rootView,
            R.color.gfp__ad__debugger_color_tab_selected
        )
        val colorUnselected = getColorFromRes(
            rootView,
            R.color.gfp__ad__debugger_color_tab_unselected
        )

        // Colors come from selectedTab, so after the view is recreated the last selected tab stays
        // highlighted.
        for ((index, tab) in tabs.withIndex()) {
            val color = if (index == selectedTab) colorSelected else colorUnselected
            tab.setTextColor(color)
            TextViewCompat.setCompoundDrawableTintList(tab, ColorStateList.valueOf(color))
        }

        return rootView
    }

    private fun onTabClicked(index: Int, tabs: List<TextView>, clickedView: View) {
        selectTab(index)

        val colorUnselected = getColorFromRes(
            clickedView,
            R.color.gfp__ad__debugger_color_tab_unselected
        )
        val colorSelected = getColorFromRes(
            clickedView,
            R.color.gfp__ad__debugger_color_tab_selected
        )

        // 탭 서식 변경 처리
        tabs.forEach {
            it.setTextColor(colorUnselected)
            TextViewCompat.setCompoundDrawableTintList(it, ColorStateList.valueOf(colorUnselected))
        }
        // An out-of-range index leaves every tab in the unselected color.
        tabs.getOrNull(index)?.apply {
            this.setTextColor(colorSelected)
            TextViewCompat.setCompoundDrawableTintList(this, ColorStateList.valueOf(colorSelected))
        }
    }

    private fun selectTab(position: Int) {
        // An out-of-range position changes neither selectedTab nor visibility.
        val fragment = fragments.getOrNull(position) ?: return
        selectedTab = position
        // Hide-all then show happens in one transaction, so exactly one child is visible
        // afterwards.
        childFragmentManager.commit {
            fragments.forEach {
                hide(it)
            }

            show(fragment)
        }
    }
}
