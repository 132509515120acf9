/*
 * Shows the cached ads of one ad unit as swipeable pages, one page per entry, labelled "#1", "#2"
 * and so on. Once the view exists, it loads the entries off the main thread, fills a pager adapter
 * and links the segmented tab strip to the pager. It can then move to the page whose file name
 * matches targetFileName.
 */
package com.naver.gfpsdk.internal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.naver.ads.deferred.Deferrer
import com.naver.ads.deferred.SuccessCallback
import com.naver.gfpsdk.InternalGfpAdCacheManager
import com.naver.gfpsdk.R

class DebugCacheFragment(
    val adUnitId: String? = null,
    private val targetFileName: String? = null,
) : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.gfp__ad__debugger_pager_host_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no ad unit id or no attached context, nothing is loaded and the pager stays without
        // an adapter.
        val safeAdUnitId = adUnitId ?: return
        val safeContext = context ?: return

        Deferrer.callInBackground {
            InternalGfpAdCacheManager.getDebugCacheInfo(safeContext, safeAdUnitId)
        }.addSuccessCallback(SuccessCallback {
            // The load can finish after the fragment has been removed, so binding is skipped
            // unless the fragment is still added.
            if (isAdded) {
                this@DebugCacheFragment.bindEntries(view, it)
            }
        })
    }

    private fun bindEntries(view: View, entries: List<InternalGfpAdCacheManager.DebugCacheEntry>) {
        val viewPager = view.findViewById<ViewPager>(R.id.gfp__ad__debugger_view_pager)

        val adapter = FactoryPagerAdapter(this)
        entries.forEachIndexed { index, entry ->
            adapter.addPage("#${index + 1}") { AdCacheDebugFragment(entry) }
        }
        viewPager.adapter = adapter

        val segmentedTabStrip = view.findViewById<LinearLayout>(R.id.gfp__ad__debugger_segmented_tab_strip)
        DebugTabController.bindTabs(segmentedTabStrip, viewPager)

        // Jump to the page of the requested cache file, if it is not already the first one.
        if (targetFileName != null && entries.size > 1) {
            val targetIndex = entries.indexOfFirst { it.fileName == targetFileName }
            // indexOfFirst gives -1 when no entry matches, and 0 is the page already shown. For
            // entries named a, b, c with target c, the pager moves to index 2.
            if (targetIndex > 0) {
                viewPager.currentItem = targetIndex
            }
        }
    }
}
