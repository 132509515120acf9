/*
 * Builds the ad debugger's tabbed screen. It inflates a pager layout and fills a
 * FactoryPagerAdapter with four titled pages: overview, logs, mediation and params. It then
 * attaches the adapter to the ViewPager and passes the tab strip and pager to
 * DebugTabController.bindTabs. Each page is a BaseEventListFragment subclass given the same
 * eventId.
 */
package com.naver.gfpsdk.internal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.naver.gfpsdk.R

internal class AdDebuggerPagerFragment(val eventId: String? = null) : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.gfp__ad__debugger_pager_host_fragment, container, false)
        val viewPager: ViewPager = view.findViewById(R.id.gfp__ad__debugger_view_pager)
        // Each page is a title resource plus a lambda that builds its fragment, and the order of
        // the addPage calls sets the tab order.
        val adapter = FactoryPagerAdapter(this).apply {
            addPage(R.string.gfp__ad__debugger_ad_logs_tab_overview) { createOverviewFragment() }
            addPage(R.string.gfp__ad__debugger_ad_logs_tab_logs) { createLogsFragment() }
            addPage(R.string.gfp__ad__debugger_ad_logs_tab_mediation) { createMediationFragment() }
            addPage(R.string.gfp__ad__debugger_ad_logs_tab_params) { createParamsFragment() }
        }
        viewPager.adapter = adapter

        val tabStrip: LinearLayout = view.findViewById(R.id.gfp__ad__debugger_segmented_tab_strip)
        // The adapter is set before binding, so the tab strip is bound to a pager that already
        // holds its four pages.
        DebugTabController.bindTabs(tabStrip, viewPager)
        return view
    }

    private fun createOverviewFragment(): Fragment = BaseEventListFragment.AdViewDebuggerFragment(
        eventId
    )

    private fun createLogsFragment(): Fragment = BaseEventListFragment.TextEventListFragment(eventId)

    private fun createMediationFragment(): Fragment = BaseEventListFragment.ProtocolEventListFragment(eventId)

    private fun createParamsFragment(): Fragment = BaseEventListFragment.SdkPropertiesEventListFragment(eventId)
}
